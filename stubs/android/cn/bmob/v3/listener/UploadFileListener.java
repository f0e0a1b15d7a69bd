// Stand-in for Bmob SDK's UploadFileListener (old API): the progress and outcome of a file upload, on the main thread.
package cn.bmob.v3.listener;

public abstract class UploadFileListener {
    public abstract void onSuccess();

    /** Percent sent; 100 once the server has the file, just before onSuccess. */
    public void onProgress(Integer value) {
    }

    public abstract void onFailure(int code, String msg);
}
