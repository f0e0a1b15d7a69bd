/*
 * Plays a text-to-speech audio item and offers ways to share it. onCreate binds the views, sets up
 * the toolbar, the loading dialog and the database helper, then calls initView. initView reads the
 * launching intent's extras, hands the playlist and first URL to AudioPlayView and shows the
 * item's text. The toolbar share action opens a bottom sheet. Five of its six buttons parse the
 * current list entry's mark into a share id and an audio URL for sharedToPlatform, while the
 * "other apps" button sends a file or link directly. Long-pressing the text copies it to the
 * clipboard.
 */
package me.dalretia.text2voice.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.QRCode;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.AudioPlayView;
import me.dalretia.text2voice.view.SmartDialog;

public class PlayActivity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener {

    @BindView(R.id.apv)
    AudioPlayView audioPlayView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private TextView tv_progress;

    private Intent intent;
    /**
     * Filled from the intent extras in initView; url is the first track handed to the player and
     * content is rendered as HTML in the player's text view.
     */
    private String url = "", content = "", time = "", fayinren = "";

    /**
     * Playlist shared with AudioPlayView. It stays empty unless the intent carries a "list" extra.
     * Every share handler indexes it with the player's current index, so sharing expects an entry
     * at that index.
     */
    private ArrayList<Text2Voice> list = new ArrayList<>();

    private NotificationManager notifManager;

    private Notification notif;

    private Menu menu;
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    private DBManager dbManager;
    private SmartDialog smartDialog;

    /**
     * Set from the "cloud" extra. When true, the "other apps" share sends a web link built from
     * the entry's author id instead of attaching a local file.
     */
    private boolean cloud = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // Binding must happen before the toolbar is used below, because the annotated fields are
        // null until then.
        ButterKnife.bind(this);
        toolbar.setTitle("播放");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        smartDialog = new SmartDialog(PlayActivity.this, R.style.loadingDialog, R.layout.layout_loading);
        // The loading dialog can't be dismissed by tapping outside it.
        smartDialog.setCanceledOnTouchOutside(false);
        dbManager = new DBManager(PlayActivity.this);
        // Runs last, so the views bound above exist when the player is configured.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        this.menu = menu;
        return true;
    }

    private void initView() {
        intent = getIntent();
        // getExtras() is dereferenced directly, so the activity must be launched with extras. A
        // missing "url", "content" or "fayinren" key gives null rather than an exception.
        url = intent.getExtras().getString("url");
        content = intent.getExtras().getString("content");
        fayinren = intent.getExtras().getString("fayinren");
        if (intent.hasExtra("list"))
            list = (ArrayList<Text2Voice>) intent.getExtras().getSerializable("list");
        if (intent.hasExtra("cloud")) cloud = intent.getExtras().getBoolean("cloud");
        audioPlayView.setAutoPlay(true);
        // The list is set before play(url) starts the first URL, with index 0 as the start.
        audioPlayView.setList(0, list);
        audioPlayView.play(url);
        // Applied after play(url) starts. The share handlers later read this index to pick the
        // list entry.
        if (intent.hasExtra("position")) audioPlayView.setCurrentIndex(intent.getIntExtra("position", 0));
        audioPlayView.setLocalStyle();
        audioPlayView.getTextView().setOnLongClickListener(this);
        // content is parsed as HTML, so its tags are rendered rather than shown.
        audioPlayView.getTextView().setText(Html.fromHtml(content));
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the share item is handled here; every item still reaches the superclass.
        if (id == R.id.action_share) {
            shareVoice("", "");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each handler first dismisses the sheet and then reads the list entry at the player's current
     * index at the moment of the tap. It therefore shares whatever is current then, not what was
     * current when the sheet opened.
     */
    private void shareVoice(String url, String title) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_share);
        View bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Clears the Material bottom-sheet container's background so only the dialog_share
        // layout's own background is drawn.
        bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();
        LinearLayout wx = dialog.findViewById(R.id.ll_wx);
        LinearLayout wxcircle = dialog.findViewById(R.id.ll_wx_circle);
        LinearLayout qq = dialog.findViewById(R.id.ll_qq);
        LinearLayout qzone = dialog.findViewById(R.id.ll_qzone);
        LinearLayout other = dialog.findViewById(R.id.ll_other);
        LinearLayout llcode = dialog.findViewById(R.id.ll_code);

        // QQ
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A mark such as "A[]B" splits into ["A", "B"]: B becomes the audio URL and A the
                // share id. There must be text after the first "[]", because split drops a
                // trailing empty piece and index 1 would then be out of range. If there are more
                // markers, only the first two pieces are used. Blank marks and marks without "[]"
                // never reach sharedToPlatform.
                if (list.get(audioPlayView.getCurrentIndex()).getMark().trim().length() > 0) {
                    if (list.get(audioPlayView.getCurrentIndex()).getMark().contains("[]")) {
                        sharedToPlatform("qq", list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[1], list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[0]);
                    } else {
                        list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                    }
                } else {
                    list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                }
            }
        });

        // QQ空间
        qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same mark parsing as the QQ button, sent with the "qzone" key.
                if (list.get(audioPlayView.getCurrentIndex()).getMark().trim().length() > 0) {
                    if (list.get(audioPlayView.getCurrentIndex()).getMark().contains("[]")) {
                        sharedToPlatform("qzone", list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[1], list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[0]);
                    } else {
                        list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                    }
                } else {
                    list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                }
            }
        });
        // 微信
        wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same mark parsing, sent with the "wx" key for a chat share.
                if (list.get(audioPlayView.getCurrentIndex()).getMark().trim().length() > 0) {
                    if (list.get(audioPlayView.getCurrentIndex()).getMark().contains("[]")) {
                        sharedToPlatform("wx", list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[1], list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[0]);
                    } else {
                        list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                    }
                } else {
                    list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                }
            }
        });
        // 微信朋友圈
        wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same mark parsing, sent with the "wx_circle" key for a timeline share.
                if (list.get(audioPlayView.getCurrentIndex()).getMark().trim().length() > 0) {
                    if (list.get(audioPlayView.getCurrentIndex()).getMark().contains("[]")) {
                        sharedToPlatform("wx_circle", list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[1], list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[0]);
                    } else {
                        list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                    }
                } else {
                    list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                }
            }
        });
        // 其他应用
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                File f;
                // Prefers the MP3 path and falls back to getFileUrl when the MP3 path is empty.
                if (list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length() > 0) {
                    f = new File(list.get(audioPlayView.getCurrentIndex()).getFileMp3Url());
                } else {
                    f = new File(list.get(audioPlayView.getCurrentIndex()).getFileUrl());
                }
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !cloud) {
                    uri = FileProvider.getUriForFile(PlayActivity.this, "me.dalretia.text2voice.fileProvider", f);
                    //授予临时权限
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(f);
                }
                i.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                // Cloud items are shared as text only: a link carrying the entry's author id.
                // Local items attach the file as EXTRA_STREAM along with the content text.
                if (cloud) {
                    i.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP# " + " https://share" +
                            ".example/audio/index.html?id=" + list.get(audioPlayView.getCurrentIndex())
                            .getAuthorId());
                } else {
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    i.putExtra(Intent.EXTRA_TEXT, content + "    #By文字转语音APP#");
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser is titled with the activity's title.
                PlayActivity.this.startActivity(Intent.createChooser(i, getTitle()));
            }
        });
        llcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same mark parsing, sent with the "code" key to share a QR image of the link.
                if (list.get(audioPlayView.getCurrentIndex()).getMark().trim().length() > 0) {
                    if (list.get(audioPlayView.getCurrentIndex()).getMark().contains("[]")) {
                        sharedToPlatform("code", list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[1], list.get(audioPlayView.getCurrentIndex())
                                .getMark().split("\\[\\]")[0]);
                    } else {
                        list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                    }
                } else {
                    list.get(audioPlayView.getCurrentIndex()).getFileMp3Url().length();
                }
            }
        });
    }

    /**
     * @param platform      platform
     * @param musicDataUrl  语音URL
     * @param qrCodeContent 二维码内容
     */
    private void sharedToPlatform(String platform, String musicDataUrl, String qrCodeContent) {
        // Dispatches on the platform key; any other key does nothing. Titles are the current
        // entry's content, cut to 21 characters when it is longer than 20. For example, a
        // 30-character text gives its first 21 characters, and a 20-character text is used whole.
        // qrCodeContent becomes the id query value of the share page link.
        if (platform.equals("qq")) {
            Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), PlayActivity.this);
            final Bundle params = new Bundle();
            // Audio-type QQ share: the card links to targetUrl and carries audio_url as its sound.
            // cflag asks QQ to hide its QZone item.
            params.putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_AUDIO);
            params.putString("title", list.get(audioPlayView.getCurrentIndex())
                    .getContent().length() > 20 ? list.get(audioPlayView.getCurrentIndex()).getContent()
                    .substring(0, 21) : list.get(audioPlayView.getCurrentIndex()).getContent());
            params.putString("summary", "点击查看分享内容");
            params.putString("targetUrl", "https://share.example/audio/index.html?id=" + qrCodeContent);
            params.putString("imageUrl", "https://share.example/images/icon_share_bg.png");
            params.putString("audio_url", musicDataUrl);
            params.putString("appName", "文字转语音");
            params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
            mTencent.shareToQQ(PlayActivity.this, params, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else if (platform.equals("qzone")) {
            Tencent mTencent = Tencent.createInstance(getString(R.string.QQ_APP_ID), PlayActivity.this);
            final Bundle params = new Bundle();
            // QZone takes imageUrl as a list of strings rather than a single string.
            params.putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_NO_TYPE);
            String title;
            if (list.get(audioPlayView.getCurrentIndex()).getContent().length() > 20)
                title = list.get(audioPlayView.getCurrentIndex()).getContent().substring(0, 21);
            else
                title = list.get(audioPlayView.getCurrentIndex()).getContent();
            params.putString("title", title);
            params.putString("summary", "点击查看分享内容");
            params.putString("targetUrl", "https://share.example/audio/index.html?id=" + qrCodeContent);
            ArrayList<String> pics = new ArrayList<>();
            pics.add("https://share.example/images/icon_share_bg.png");
            params.putStringArrayList("imageUrl", pics);
            params.putString("audio_url", musicDataUrl);
            params.putString("appName", "文字转语音");
            mTencent.shareToQzone(PlayActivity.this, params, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else if (platform.equals("wx")) {
            // Sent as a webpage card linking to the share page, with the bundled icon decoded into
            // thumbData as its thumbnail.
            IWXAPI api = WXAPIFactory.createWXAPI(PlayActivity.this, getString(R.string.APP_ID));
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://share.example/audio/index.html?id=" + qrCodeContent;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = list.get(audioPlayView.getCurrentIndex()).getContent()
                    .length() > 20 ? list.get(audioPlayView.getCurrentIndex()).getContent()
                    .substring(0, 21) : list.get(audioPlayView.getCurrentIndex()).getContent();
            msg.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            msg.thumbData = Utils.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("webpage");
            req.message = msg;
            // WXSceneSession sends to a chat; the wx_circle branch below uses WXSceneTimeline
            // instead.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        } else if (platform.equals("wx_circle")) {
            IWXAPI api = WXAPIFactory.createWXAPI(PlayActivity.this, getString(R.string.APP_ID));
            // The timeline share uses a music object: musicUrl opens the share page and
            // musicDataUrl is the audio stream.
            WXMusicObject object = new WXMusicObject();
            object.musicUrl = "https://share.example/audio/index.html?id=" + qrCodeContent;
            object.musicDataUrl = musicDataUrl;
            WXMediaMessage media = new WXMediaMessage();
            media.mediaObject = object;
            media.title = list.get(audioPlayView.getCurrentIndex())
                    .getContent().length() > 20 ? list.get(audioPlayView.getCurrentIndex()).getContent()
                    .substring(0, 21) : list.get(audioPlayView.getCurrentIndex()).getContent();
            media.description = "点击查看分享内容";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_bg);
            media.thumbData = Utils.bmpToByteArray(thumb, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Utils.buildTransaction("music");
            req.message = media;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.userOpenId = getString(R.string.APP_ID);
            api.sendReq(req);
        } else if (platform.equals("code")) {
            // Encodes the share link as a QR bitmap, saves it to the gallery and uses the returned
            // path as the file to share as an image/jpg stream.
            String imgurl = Tools.saveImageToGallery(PlayActivity.this, QRCode
                    .createQRCode("https://share.example/audio/index.html?id=" + qrCodeContent, 260));
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("image/jpg");
            Uri uri;
            File f = new File(imgurl);
            // Same content-Uri rule as the "other apps" share, but applied whatever the cloud
            // flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(PlayActivity.this, "me.dalretia.text2voice.fileProvider", f);
                //授予临时权限
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(f);
            }
            i.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PlayActivity.this.startActivity(Intent.createChooser(i, getTitle()));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback when the screen goes away, then closes the database helper created in
        // onCreate.
        audioPlayView.stop();
        if (dbManager != null) dbManager.closeDB();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the displayed text as plain text, so tags from the HTML content aren't included.
        clipData = ClipData.newPlainText("text", audioPlayView.getTextView().getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        showToast("文字已经复制到剪贴板~");
        // Returning false leaves the long click unconsumed, so other long-click handling can still
        // run.
        return false;
    }
}
