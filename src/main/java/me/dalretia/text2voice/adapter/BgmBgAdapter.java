/*
 * Lists background music entries in a RecyclerView and lets each row play a track or download its
 * WAV file into the Conf.VOICE_PATH directory. On every bind, scanWav looks for the entry's file
 * in that directory, then hides the download icon and marks the entry selected when the file is
 * there. A download click shows a new loading dialog and stores it and its progress label in
 * adapter fields. It then starts a DownloadTask, whose callbacks write progress into those fields
 * and dismiss the dialog. After a successful download the entry is marked selected and the whole
 * list is rebound.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.PlayActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

public class BgmBgAdapter extends RecyclerView.Adapter<BgmBgAdapter.ViewHolder> {
    private Context context;
    private ArrayList<BgmMusic> list;
    /**
     * Loading dialog; the constructor builds one, and each download click replaces it with a new,
     * shown instance that DownloadTask later dismisses.
     */
    private SmartDialog smartDialog;
    /**
     * Directory handle for Conf.VOICE_PATH, listed by scanWav on each bind.
     */
    private File file;
    /**
     * Progress label inside the dialog of the latest download click; DownloadTask callbacks write
     * to it, so it must be set before execute() is called.
     */
    private TextView tv_progress;

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    msg.obj.toString();
                    break;
            }
            return false;
        }
    });

    public BgmBgAdapter(Context context, ArrayList<BgmMusic> list) {
        this.context = context;
        this.list = list;
        smartDialog = new SmartDialog(this.context, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        file = new File(Conf.VOICE_PATH);
    }

    /**
     * Each ViewHolder copies these listeners when it is created, so set them before rows are
     * created; later changes reach only holders built afterwards.
     */
    public OnRecyclerViewItemClickListener mOnItemClickListener;
    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_music_bg, viewGroup, false);
        return new BgmBgAdapter.ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    @Override
    public void onBindViewHolder(final BgmBgAdapter.ViewHolder holder, final int position) {
        final BgmMusic music = list.get(position);
        holder.tv_name.setText(music.getName());

        // Icon and selection flag are recomputed from disk on every bind, so they follow files
        // added or removed outside this adapter; INVISIBLE keeps the icon's space so the row
        // layout does not shift.
        if (scanWav(music.getEn_name())) {
            holder.iv_download.setVisibility(View.INVISIBLE);
            music.setSelect(true);
        } else {
            holder.iv_download.setVisibility(View.VISIBLE);
            music.setSelect(false);
        }

        holder.iv_listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts PlayActivity with the audio URL, the name and info joined by a newline, a
                // fixed time of "0" and a fixed speaker label.
                Intent intent = new Intent(context, PlayActivity.class);
                intent.putExtra("url", music.getAudioUrl());
                intent.putExtra("content", music.getName() + "\n" + music.getInfo());
                intent.putExtra("time", "0");
                intent.putExtra("fayinren", "百度");
                context.startActivity(intent);
            }
        });

        holder.iv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog per click; its progress label is looked up before the task starts
                // because onPreExecute writes to it at once.
                smartDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
                smartDialog.setCanceledOnTouchOutside(false);
                smartDialog.show();
                tv_progress = smartDialog.findViewById(R.id.tv_progress);
                // The target path joins VOICE_PATH, en_name and ".wav" with no separator added,
                // which is the name scanWav later looks for.
                new DownloadTask(position, music, music.getWavUrl(), Conf.VOICE_PATH + music.getEn_name() + ".wav").execute();
            }
        });
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener listener) {
        this.onRecyclerViewItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Forwards whole-row taps and long presses to the listeners captured at construction;
     * getAdapterPosition can return RecyclerView.NO_POSITION while a row is being removed, and
     * that value is passed on as is.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public TextView tv_name;
        public ImageView iv_download;
        public ImageView iv_listen;

        public ViewHolder(View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener, OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_download = itemView.findViewById(R.id.iv_download);
            iv_listen = itemView.findViewById(R.id.iv_listen);

            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onRecyclerViewItemClickListener != null) {
                onRecyclerViewItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true even with no listener, so a long press never also fires the row's
            // click.
            if (this.onRecyclerViewItemLongClickListener != null) {
                this.onRecyclerViewItemLongClickListener.onItemLongClick(view, getAdapterPosition());
            }
            //返回true表示长按事件已被消费
            return true;
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Downloads one URL to savePath on a background thread; the varargs given to execute() are
     * ignored because the URL and path come from the constructor. position indexes list in
     * onPostExecute, so the list must keep its order and size while a download runs.
     */
    class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private String musicUrl;
        private String savePath;
        private BgmMusic music;
        private int position;

        public DownloadTask(int position, BgmMusic music, String url, String targetPath) {
            this.music = music;
            this.musicUrl = url;
            this.savePath = targetPath;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_progress.setText("下载中");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            tv_progress.setText("下载中：" + values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                tv_progress.setText("下载完成");
                if (smartDialog != null) {
                    smartDialog.dismiss();
                }
                ToastUtil.showToast(context, "下载完成");
                // Marks the captured entry selected; notifyDataSetChanged then rebinds every row,
                // and each rebind rescans the directory to set the icon and flag from the new
                // file.
                list.get(position).setSelect(true);
                notifyDataSetChanged();
                // Hands the saved path to Utils.insertAudio only after the UI has been updated.
                Utils.insertAudio(context, savePath, false);
            } else {
                if (smartDialog != null) {
                    smartDialog.dismiss();
                }
                ToastUtil.showToast(context, "下载失败");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                URL url = new URL(musicUrl);
                URLConnection connection = url.openConnection();
                File file = new File(savePath);
                if (file.exists()) {
                    file.delete();
                }
                // getContentLength returns -1 when no length is sent; then no progress is
                // published and the label keeps its onPreExecute text.
                int fileLength = connection.getContentLength();
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(savePath)) {
                    byte[] buff = new byte[1024 * 1];
                    int index = 0;
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((len = inputStream.read(buff)) > -1) {
                        outputStream.write(buff, 0, len);
                        index += len;
                        if (fileLength > 0) {
                            // index is widened to long before multiplying, because 30,000,000
                            // bytes times 100 exceeds Integer.MAX_VALUE. Example: 512 of 2048
                            // bytes gives 51200 / 2048 = 25.
                            publishProgress((int) ((long) index * 100 / fileLength));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any IOException, whether from the URL, the connection or mid-copy, removes the
                // partial file so scanWav won't count it, and false makes onPostExecute show the
                // failure toast.
                new File(savePath).delete();
                return false;
            }
            return true;
        }
    }

    /**
     * Looks for an exact, case-sensitive match of the trimmed name plus ".wav"; listFiles returns
     * null when the path is not a readable directory, which counts as not found. Example: "rain "
     * matches rain.wav.
     */
    private boolean scanWav(String name) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().equals(name.trim() + ".wav")) {
                    return true;
                }
            }
        }
        return false;
    }
}
