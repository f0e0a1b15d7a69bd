/*
 * Lists background music tracks and marks each one as downloaded when a file named bg_ plus its
 * en_name plus .wav exists in Conf.VOICE_PATH. Each row can preview its track in PlayActivity or
 * download it. A download shows a modal loading dialog and runs DownloadTask, which streams the
 * URL to that same path while updating the dialog's progress text. On success the task marks the
 * item, refreshes the list and passes the file to Utils.insertAudio. The dialog and its progress
 * TextView are adapter fields shared with the task, and each download click replaces them.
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
import me.dalretia.text2voice.entity.Music;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

public class MusicBgAdapter extends RecyclerView.Adapter<MusicBgAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Music> list;
    private SmartDialog smartDialog;
    public MusicBgAdapter(Context context , ArrayList<Music> list) {

        this.context = context;
        this.list = list;
        // Tapping outside cannot dismiss the dialog. Each download click builds a new dialog in
        // place of this one.
        smartDialog = new SmartDialog(this.context, R.style.loadingDialog,R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        // Directory that scanWav lists on every bind to decide which tracks are already
        // downloaded.
        file = new File(Conf.VOICE_PATH);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_bg, parent, false);
        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Music item = list.get(position);
        holder.tv_name.setText(item.getName());
        // Selection follows the disk at bind time: it is set when the wav exists and cleared when
        // it does not, so a deleted file brings the download icon back on the next bind. INVISIBLE
        // keeps the icon's layout space, so the row does not shift.
        if (scanWav(item.getEn_name())){
            holder.iv_download.setVisibility(View.INVISIBLE);
            item.setSelect(true);
        }else{
            holder.iv_download.setVisibility(View.VISIBLE);
            item.setSelect(false);
        }

        holder.iv_listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview sends the remote URL, a two-line string of name and info, the time and a
                // fixed speaker label to PlayActivity. Nothing is read from the local copy.
                Intent intent=new Intent(context,PlayActivity.class);
                intent.putExtra("url",item.getUrl());
                intent.putExtra("content",item.getName()+"\n"+item.getInfo());
                intent.putExtra("time",item.getTime());
                intent.putExtra("fayinren","百度");
                context.startActivity(intent);
            }
        });

        holder.iv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown and tv_progress is pointed at its progress view before the
                // task starts, because onPreExecute writes to tv_progress straight away.
                smartDialog = new SmartDialog(context, R.style.loadingDialog,R.layout.layout_loading);
                smartDialog.setCanceledOnTouchOutside(false);
                smartDialog.show();
                tv_progress=smartDialog.findViewById(R.id.tv_progress);
                // The save path has to match the name scanWav looks for (bg_ plus en_name plus
                // .wav under Conf.VOICE_PATH), or a finished download would still show its
                // download icon. The position captured at bind time is what onPostExecute later
                // uses to mark the item.
                new DownloadTask(position,item,item.getUrl(),"" +
                        Conf.VOICE_PATH+"bg_"+item.getEn_name()+".wav").execute();
            }
        });
    }

    private TextView tv_progress;
    Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what==1){
                msg.obj.toString();
            }
            return false;
        }
    });

    // 声明一个自定义item点击接口的变量
    public OnRecyclerViewItemClickListener mOnItemClickListener;
    // 设置item点击监听器
    public void setOnItemClickListener(OnRecyclerViewItemClickListener clickListener) {
        this.mOnItemClickListener = clickListener;
    }

    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    // 设置item长按监听器
    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener longListener) {
        this.onRecyclerViewItemLongClickListener = longListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    // 定义一个自定义的item点击接口
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    // 定义一个自定义的item长按点击接口
    public interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Holds the row views and the click and long-click listeners the adapter had when the holder
     * was created. A later call to a setter on the adapter changes only the adapter field, not
     * holders that already exist.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_name;
        public ImageView iv_download,iv_listen;
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener , OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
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
        public void onClick(View v) {
            if (onRecyclerViewItemClickListener != null) {
                // The listener gets the holder's current adapter position, which can be
                // RecyclerView.NO_POSITION while the row is being removed.
                onRecyclerViewItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // The long press is consumed even without a listener, so it never also fires a click.
            return true;
        }
    }

    /**
     * Downloads one track. doInBackground runs off the main thread and returns true only when the
     * whole stream was copied. onPreExecute, onProgressUpdate and onPostExecute run on the main
     * thread and write to the shared dialog and tv_progress.
     */
    class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private Music music;
        private String musicUrl;
        private String savePath;
        private int position;
        public DownloadTask(int i,Music music,String musicUrl, String savePath){
            this.music=music;
            this.musicUrl = musicUrl;
            this.savePath = savePath;
            this.position = i;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            tv_progress.setText("下载中");
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is a whole percentage computed in doInBackground.
            tv_progress.setText("下载中："+progress[0]+"%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The row is only marked on a true result; the dialog is dismissed either way.
            if (!result) {
                if (smartDialog!=null)
                    smartDialog.dismiss();
            } else {
                tv_progress.setText("下载完成");
                if (smartDialog!=null)
                    smartDialog.dismiss();
                ToastUtil.showToast(context,"下载完成");
                // The item is marked at the position captured when the row was bound, then all
                // rows are redrawn. The redraw recomputes selection from the disk anyway.
                list.get(position).setSelect(true);
                notifyDataSetChanged();

                // The path is rebuilt in the same form as the save path, so it names the file just
                // written.
                Utils.insertAudio(context,Conf.VOICE_PATH+"bg_"+music.getEn_name()+".wav",false);
            }
        }

        protected Boolean doInBackground(String... params) {
            try {
                URL url = new URL(musicUrl);
                URLConnection connection = url.openConnection();
                // Any existing file at the path is deleted before the new copy is written.
                File file=new File(savePath);
                if (file.exists())
                    file.delete();

                // getContentLength returns -1 when the server sends no length. Progress is then
                // never published, and the dialog keeps showing 下载中 until the download ends.
                int contentLen =  connection.getContentLength();
                InputStream is = connection.getInputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int len;
                    int total = 0;
                    OutputStream os = new FileOutputStream(savePath);
                    try {
                        // read returns -1 only at end of stream. Each chunk of up to 1024 bytes is
                        // written before the running total is updated.
                        while((len = is.read(buffer)) > -1){
                            os.write(buffer, 0, len);
                            total += len;
                            // Example: with contentLen 2048000 and total 1024000, 1024000 * 100 /
                            // 2048000 gives 50.
                            if (contentLen > 0)
                                publishProgress(total * 100 / contentLen);
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            }catch (IOException e){
                e.printStackTrace();
                new File(savePath).delete();
                return false;
            }
            return true;
        }
    }


    private File file;
    /**
     * Returns true when the directory holds a file named exactly bg_ plus en_id plus .wav.
     * listFiles returns null for a missing or unreadable directory, and that counts as not
     * downloaded.
     */
    private boolean scanWav(String en_id){
        boolean res=false;
        File[] files=file.listFiles();
        if (files==null) return res;
        for (File i:files){
            if (i.getName().equals("bg_"+en_id+".wav")) {
                res = true;
                break;
            }
        }
        return res;
    }
}
