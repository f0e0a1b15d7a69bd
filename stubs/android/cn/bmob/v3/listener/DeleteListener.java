// Stand-in for Bmob SDK's DeleteListener (old API): the outcome of a delete, on the main thread.
package cn.bmob.v3.listener;

public abstract class DeleteListener {
    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
