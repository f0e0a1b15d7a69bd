// Stand-in for Bmob SDK's ResetPasswordByEmailListener (old API): the outcome of a password-reset request, on the main thread.
package cn.bmob.v3.listener;

public abstract class ResetPasswordByEmailListener {
    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
