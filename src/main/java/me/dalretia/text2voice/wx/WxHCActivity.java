/*
 * Lets the user order the selected voice files and join them into one MP3. The intent's list backs
 * the adapter directly, so drag swaps change the order that merge reads. merge snapshots that
 * list, then decodes and appends each file on a worker thread. It then posts the PCM path to
 * encode on the UI thread, which runs FFmpeg through RxFFmpeg and opens HCActivity when the run
 * finishes. Both stages share one loading dialog, and dismissLoading closes it at the end of
 * either stage.
 */
package me.dalretia.text2voice.wx;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.reinhard.wcvcodec.WcvCodec;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.WxHCAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

/**
 * 合成: the checked voice files (extra "list"), reordered by dragging, joined one after the other
 * into Conf.baseFileShareUrl + "wx_hc.mp3", which HCActivity then plays, changes and shares.
 */
public class WxHCActivity extends BaseActivity {

    /**
     * The same list object the adapter shows, so a swap in onMove reorders both.
     */
    private ArrayList<WxFile> lists;
    private WxHCAdapter adapter;
    /**
     * Created anew by each merge call; both stages and the FFmpeg callbacks use it.
     */
    private SmartDialog loadingDialog;
    /**
     * Kept so onDestroy can dispose a running encode.
     */
    private RxFFmpegSubscriber subscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, R.color.white);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_wx_hc);
        lists = getIntent().getParcelableArrayListExtra("list");
        // A missing extra gives an empty list, so the title shows 0 and merge stops at its empty
        // check.
        if (lists == null) {
            lists = new ArrayList<>();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("合成语音（" + lists.size() + "条）");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new WxHCAdapter(this, R.layout.item_wxhc, lists);
        recyclerView.setAdapter(adapter);
        // The files join in list order; a long press and drag moves one.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                // Swapping the list and calling notifyItemMoved together keeps the data and the
                // rows in the same order as the drag passes each row.
                Collections.swap(lists, from.getAdapterPosition(), to.getAdapterPosition());
                adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                // Returning true tells the helper the move took place, so it keeps dragging from
                // the new position.
                return true;
            }

            // Swipe directions are 0, so the helper does not call this.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);

        findViewById(R.id.tv_hc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merge();
            }
        });
    }

    /**
     * Decodes each file to 16 kHz mono PCM (WcvCodec), appends the pieces into wx_hc.pcm, then
     * encodes that to wx_hc.mp3 and opens HCActivity.
     */
    private void merge() {
        // Returns before the dialog is shown, so nothing needs closing.
        if (lists.isEmpty()) {
            showToast("没有要合成的语音");
            return;
        }
        loadingDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        ((TextView) loadingDialog.findViewById(R.id.tv_progress)).setText("合成中...");
        // A snapshot, so a drag made during the background work cannot reorder the files being
        // written.
        final ArrayList<WxFile> files = new ArrayList<>(lists);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The folder must exist before the output stream can be opened in it.
                Utils.createDir(Conf.baseFileShareUrl);
                final String pcm = Conf.baseFileShareUrl + "wx_hc.pcm";
                // null means success, a title names the file that failed to decode, and "" means
                // an exception with no file to name.
                String failed = null;
                // The stream closes when the try ends, before encode is posted, so FFmpeg reads a
                // complete file.
                try (OutputStream out = new FileOutputStream(pcm)) {
                    for (WxFile wxFile : files) {
                        String src = wxFile.getPath();
                        // Files of the granted folder are copied out first.
                        if (!TextUtils.isEmpty(wxFile.getCopyDir())) {
                            // Decoding then reads the copy placed in the share folder under the
                            // file's own name.
                            src = Conf.baseFileShareUrl + wxFile.getName();
                            Utils.copyToSdcard(WxHCActivity.this, wxFile.getCopyDir(), wxFile.getName(), src);
                        }
                        String part = Conf.baseFileShareUrl + "wx_temp.pcm";
                        // Cleared before each decode so that the piece read below comes from this
                        // file.
                        new File(part).delete();
                        // A non-zero result stops the loop; pieces already appended stay in
                        // wx_hc.pcm, but the file is not encoded.
                        if (WcvCodec.decode(src, part, Conf.baseFileShareUrl + "wx_temp.mp3") != 0) {
                            failed = wxFile.getTitle();
                            break;
                        }
                        // The pieces carry no headers, so appending bytes joins the audio: at 16
                        // kHz mono 16-bit, 64000 bytes then 96000 bytes play 2 s followed by 3 s.
                        try (InputStream in = new FileInputStream(part)) {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = "";
                }
                // A final copy for the UI runnable.
                final String failedTitle = failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failedTitle != null) {
                            dismissLoading();
                            // A title "A" gives 转码失败：A; "" gives just 转码失败.
                            showToast("转码失败" + (failedTitle.isEmpty() ? "" : "：" + failedTitle));
                        } else {
                            encode(pcm);
                        }
                    }
                });
            }
        }).start();
    }

    private void encode(String pcm) {
        String mp3 = Conf.baseFileShareUrl + "wx_hc.mp3";
        // Raw PCM has no header, so the input format must be given and must match the decoded
        // pieces: signed 16-bit little-endian, 16000 Hz, one channel. -y overwrites the previous
        // wx_hc.mp3.
        String[] cmd = {"ffmpeg", "-y", "-f", "s16le", "-ar", "16000", "-ac", "1", "-i", pcm, "-codec:a", "libmp3lame", "-q:a", "4", mp3};
        subscriber = new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                dismissLoading();
                // No extra is passed here.
                startActivity(new Intent(WxHCActivity.this, HCActivity.class));
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                // Skips updates once the dialog has already been dismissed.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    ((TextView) loadingDialog.findViewById(R.id.tv_progress)).setText("合成中 " + progress + "%");
                }
            }

            @Override
            public void onCancel() {
                // A cancelled run closes the dialog with no message.
                dismissLoading();
            }

            @Override
            public void onError(String message) {
                dismissLoading();
                showToast("合成失败");
            }
        };
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd).subscribe(subscriber);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscriber != null) {
            // Disposing ends the callbacks, so a late onFinish cannot open HCActivity from this
            // finished screen.
            subscriber.dispose();
        }
        adapter.release();
    }
}
