/*
 * Plays a single audio file, whose path is held in the path field, and offers several actions on
 * it: playback with an animated speaker icon, a sound-change screen, a bottom-sheet menu for
 * sharing, saving or deleting, and a forward through a floating window. ButterKnife binds the
 * views in onCreate, and initView then routes five of them to onClick. The sound-change, share and
 * forward actions all pass the same gate. They are allowed when Conf.version reports free read as
 * 1, otherwise only for a VIP user, and anyone else gets a toast. The state these parts share is
 * the path field, the current MediaPlayer and the icon's AnimationDrawable, and onDestroy releases
 * the player.
 */
package me.dalretia.text2voice.wx;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.utils.WxFloatUtils;
import me.dalretia.text2voice.view.SmartDialog;

public class HCActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_voice2)
    LinearLayout ll_voice2;
    @BindView(R.id.iv_voice)
    ImageView iv_voice;
    @BindView(R.id.tv_duration)
    TextView tv_duration;
    @BindView(R.id.iv_toText)
    ImageView iv_toText;
    @BindView(R.id.tv_share)
    TextView tv_share;
    @BindView(R.id.tv_zhuanfa)
    TextView tv_zhuanfa;
    @BindView(R.id.tv_biansheng)
    TextView tv_biansheng;

    /**
     * The current player. Each tap on ll_voice2 replaces it with a new instance, and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The frame animation taken from iv_voice's background. It is rewound to frame 0 when playback
     * ends or is restarted.
     */
    private AnimationDrawable animationDrawable;
    /**
     * The one file every action uses. Playback hands it to MediaPlayer, while sharing, saving and
     * deleting open it as a local File.
     */
    private String path = Conf.baseFileShareUrl + "wx_hc.mp3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(HCActivity.this, R.color.white);
        // The light status-bar icon flag exists only from API 23, so older versions skip this
        // call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_hcactivity);
        // Binding must follow setContentView so that the annotated views exist, because initView
        // dereferences them right away.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("合成语音");
        // A zero inset places the title directly beside the navigation icon instead of leaving the
        // default gap.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All five views share this activity as their listener, and onClick branches on the view
        // id.
        ll_voice2.setOnClickListener(this);
        iv_toText.setOnClickListener(this);
        tv_share.setOnClickListener(this);
        tv_zhuanfa.setOnClickListener(this);
        tv_biansheng.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_voice2:
                // An animation left over from an earlier tap is rewound and stopped, so a restart
                // does not begin mid-frame.
                if (animationDrawable != null) {
                    animationDrawable.selectDrawable(0);
                    animationDrawable.stop();
                    animationDrawable = null;
                }
                // The cast assumes iv_voice's background is an AnimationDrawable; any other
                // drawable would throw ClassCastException here.
                animationDrawable = (AnimationDrawable) iv_voice.getBackground();
                try {
                    // A new player is built on each tap, and the previous one is stopped and
                    // released first, so only one player ever holds audio resources.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    } else {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = new MediaPlayer();
                    }
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // Preparation runs asynchronously, so starting playback, the animation and the
                    // duration text all wait for onPrepared.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            // The listener uses the mediaPlayer field rather than the player
                            // argument, which works because the field is only replaced by a later
                            // tap. getDuration returns milliseconds and is valid only once the
                            // player is prepared.
                            mediaPlayer.start();
                            if (animationDrawable != null) {
                                animationDrawable.start();
                            }
                            tv_duration.setText(Utils.generateTime(mediaPlayer.getDuration()));
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // When playback finishes, the icon goes back to its first frame and
                            // stops.
                            if (animationDrawable != null) {
                                animationDrawable.selectDrawable(0);
                                animationDrawable.stop();
                            }
                        }
                    });

                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            showToast("播放错误");
                            // Returning false makes MediaPlayer also call the completion listener,
                            // which rewinds the icon after an error.
                            return false;
                        }
                    });

                } catch (IOException e) {
                    // setDataSource throws IOException for a path it cannot open; the exception is
                    // only printed, and nothing plays or animates.
                    e.printStackTrace();
                }
                break;

            case R.id.tv_biansheng:
                // getFreeRead is null-checked before the == 1 comparison because that comparison
                // unboxes it. If version or the flag is null, the VIP check decides instead.
                if (Conf.version != null && Conf.version.getFreeRead() != null && Conf.version.getFreeRead() == 1) {
                    WxFile wxFlie = new WxFile();
                    wxFlie.setPath(path);
                    wxFlie.setTitle("合成的微信语音");
                    wxFlie.setName("合成的微信语音");
                    Intent intent = new Intent(HCActivity.this, SoundChange2Activity.class);
                    // WxFile travels as an Intent extra, so it has to be Serializable or
                    // Parcelable for this putExtra call to compile.
                    intent.putExtra("wxfile", wxFlie);
                    startActivity(intent);
                } else {
                    if (Utils.isVIP()) {
                        WxFile wxFlie = new WxFile();
                        wxFlie.setPath(path);
                        wxFlie.setTitle("合成的微信语音");
                        wxFlie.setName("合成的微信语音");
                        Intent intent = new Intent(HCActivity.this, SoundChange2Activity.class);
                        intent.putExtra("wxfile", wxFlie);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "请开通VIP", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.tv_share:
                // The same gate as the sound-change case; when it passes, the bottom-sheet menu
                // opens for the file.
                if (Conf.version != null && Conf.version.getFreeRead() != null && Conf.version.getFreeRead() == 1) {
                    WxFile wxFlie = new WxFile();
                    wxFlie.setPath(path);
                    wxFlie.setTitle("合成的微信语音");
                    wxFlie.setName("合成的微信语音");
                    showMenu(wxFlie);
                } else {
                    if (Utils.isVIP()) {
                        WxFile wxFlie = new WxFile();
                        wxFlie.setPath(path);
                        wxFlie.setTitle("合成的微信语音");
                        wxFlie.setName("合成的微信语音");
                        showMenu(wxFlie);
                    } else {
                        Toast.makeText(this, "请开通VIP", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.tv_zhuanfa:
                if (Conf.version != null && Conf.version.getFreeRead() != null && Conf.version.getFreeRead() == 1) {
                    WxFile wxFlie = new WxFile();
                    wxFlie.setPath(path);
                    wxFlie.setTitle("合成的微信语音");
                    wxFlie.setName("合成的微信语音");
                    // The list is cleared so that it holds only this file, and the float view is
                    // removed before it is shown again.
                    Conf.wxFileList.clear();
                    Conf.wxFileList.add(wxFlie);
                    WxFloatUtils.removeFloatView(HCActivity.this);
                    WxFloatUtils.showFloatWindow(HCActivity.this);
                } else {
                    if (Utils.isVIP()) {
                        WxFile wxFlie = new WxFile();
                        wxFlie.setPath(path);
                        wxFlie.setTitle("合成的微信语音");
                        wxFlie.setName("合成的微信语音");
                        Conf.wxFileList.clear();
                        Conf.wxFileList.add(wxFlie);
                        WxFloatUtils.removeFloatView(HCActivity.this);
                        WxFloatUtils.showFloatWindow(HCActivity.this);
                    } else {
                        Toast.makeText(this, "请开通VIP", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Opens a bottom sheet whose five entries all act on the path field: WeChat, QQ, save to the
     * phone, system share and delete. Every entry dismisses the sheet first.
     */
    private void showMenu(WxFile wxFlie) {
        BottomSheetDialog dialog = new BottomSheetDialog(HCActivity.this);
        dialog.setContentView(R.layout.dialog_info3);
        // The sheet's container is reached through the dialog delegate so its default background
        // can be made transparent, which lets the layout's own background show through.
        View parent = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();

        LinearLayout llDel = dialog.findViewById(R.id.ll_del);
        LinearLayout llSend = dialog.findViewById(R.id.ll_send);
        LinearLayout llWx = dialog.findViewById(R.id.ll_wx);
        LinearLayout llQq = dialog.findViewById(R.id.ll_qq);
        LinearLayout llDownload = dialog.findViewById(R.id.ll_download);

        llWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareFileToWx(path);
            }
        });

        llQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareFileToQQ(path);
            }
        });

        llDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showToast("保存到手机成功");
                // The path is handed to Utils.insertAudio with the flag true, and a dialog then
                // shows that same path as the saved location.
                Utils.insertAudio(HCActivity.this, path, true);
                showPath(path);
            }
        });

        llSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                //由文件得到uri
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                Uri audioUri = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    audioUri = Uri.fromFile(new File(path));
                } else {
                    audioUri = FileProvider.getUriForFile(HCActivity.this, "me.dalretia.text2voice.fileProvider", new File(path));
                }
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, "微信语音分享"));
            }
        });

        llDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The file is deleted only if it exists, and the activity then closes in either
                // case.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                finish();
            }
        });
    }

    /**
     * 分享到微信
     * <p>
     * filePath 要分享的录音文件的路径
     */
    private void shareFileToWx(String filePath) {
        // Returns without any message unless the WeChat app reports a supported API at or above
        // the threshold in checkVersionValid and the device runs API 24 or higher.
        if (!(checkVersionValid(this) && checkAndroidNotBelowN())) {
            return;
        }
        //由文件得到uri
        Uri audioUri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", new File(filePath));
        // The com.tencent.mm package gets read access to the content Uri, because the Uri reaches
        // it only as a string in fileObject.filePath.
        grantUriPermission("com.tencent.mm", audioUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        IWXAPI api = WXAPIFactory.createWXAPI(this, getString(R.string.APP_ID));
        WXFileObject fileObject = new WXFileObject();
        fileObject.filePath = audioUri.toString();
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = fileObject;
        // The title is the text after the last slash, so a path ending in /wx_hc.mp3 gives
        // wx_hc.mp3. With no slash, lastIndexOf returns -1 and the whole path is kept.
        mediaMessage.title = filePath.substring(filePath.lastIndexOf("/") + 1);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = Utils.buildTransaction("music");
        req.message = mediaMessage;
        // WXSceneSession sends the file to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        req.userOpenId = getString(R.string.APP_ID);
        api.sendReq(req);
    }

    private void showPath(String msg) {
        // The dialog cannot be cancelled by back or by an outside touch, so only a click on
        // tv_update closes it.
        final SmartDialog smartDialog = new SmartDialog(this, R.style.POLICY_DIALOG, R.layout.dialog_duoyinzi);
        smartDialog.setCancelable(false);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();
        TextView tv_update = smartDialog.findViewById(R.id.tv_update);
        TextView tv_title = smartDialog.findViewById(R.id.tv_title);
        TextView tv_text = smartDialog.findViewById(R.id.tv_text);
        TextView tv_path = smartDialog.findViewById(R.id.tv_path);
        // tv_path is hidden and the message goes into tv_text instead, which scrolls when the path
        // is long.
        tv_path.setVisibility(View.GONE);
        tv_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_title.setText("下载成功");
        tv_text.setText("文件保存在：" + msg);
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartDialog.dismiss();
            }
        });
    }

    public boolean checkVersionValid(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, context.getString(R.string.APP_ID));
        // Returns true only when getWXAppSupportAPI reports a value at or above the fixed
        // threshold.
        int wxSdkVersion = api.getWXAppSupportAPI();
        boolean result = false;
        if (wxSdkVersion >= 654314752) {
            result = true;
        }
        return result;
    }

    public boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * 分享到QQ
     */
    private void shareFileToQQ(String filePath) {
        //分享操作
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");//分享的类型
        Uri audioUri = null;
        File file = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
            audioUri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            audioUri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);//添加文件流  audioUri
        shareIntent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent targets com.tencent.mobileqq's JumpActivity directly, with no chooser, and
        // startActivity throws ActivityNotFoundException when that activity is absent.
        shareIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        startActivity(shareIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the native player, and nulling the field keeps any later code from
        // touching a released instance.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
