// Stand-in for Bmob SDK's BmobFile (old Context-taking API): a file uploaded to the app-server stand-in (bmob/file/upload), served from its URL.
package cn.bmob.v3.datatype;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.Serializable;

import cn.bmob.v3.listener.UploadFileListener;
import standin.BmobClient;

public class BmobFile implements Serializable {

    private String filename;
    private String url;
    private transient File file;

    public BmobFile(File file) {
        this.file = file;
        this.filename = file.getName();
    }

    public String getFilename() {
        return filename;
    }

    /** The file's URL once uploaded, else null. */
    public String getUrl() {
        return url;
    }

    public void uploadblock(Context context, final UploadFileListener listener) {
        if (file == null || !file.isFile()) {
            listener.onFailure(BmobClient.NETWORK_ERROR, "文件不存在: " + filename);
            return;
        }
        BmobClient.upload(context, file, listener::onProgress, new BmobClient.Callback() {
            @Override
            public void done(JsonElement data) {
                JsonObject o = data.getAsJsonObject();
                url = o.get("url").getAsString();
                filename = o.get("filename").getAsString();
                listener.onProgress(100);
                listener.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }
}
