/*
 * Reads text aloud, or stores it as a Read record, from a floating dialog or from a direct call.
 * The text goes to xunfeiTts or baiduTts, chosen by BaseVoiceInfo.fayinren. Text starting with
 * "http" is loaded in an off-screen WebView. After loading, the page HTML is fetched, the <p>
 * contents are pulled out, and then they are either spoken or saved, depending on the static
 * canRead flag set by the button pressed. The static content field keeps the last text or URL, and
 * the stored record uses it as its url. Both engine listener interfaces are implemented with empty
 * bodies.
 */
package me.dalretia.voiceread.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechError;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.OnlineTts;
import me.dalretia.text2voice.utils.XunfeiTts;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.ui.SetActivity;

public class ReadBackTts implements XunfeiTts.XunfeiTtsListener , OnlineTts.Listener {


    private Context context;
    //讯飞声音
    private XunfeiTts xunfeiTts;
    //百度声音
    private OnlineTts baiduTts;
    private DBManager dbManager;
    private SharedPreferences sp;
    /**
     * Turns the creation time into the file name given to xunfeiTts.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd-hh_mm_ss");
    /**
     * Static, so it is shared by all instances; getSource reads it as the URL of the page being
     * saved.
     */
    private static String content = "";

    /**
     * Chooses what getSource does with the page text: true speaks it, false stores it.
     */
    private static boolean canRead = false;

    public ReadBackTts(Context context){
        this.context = context;
        sp = context.getSharedPreferences("voiceread",Context.MODE_PRIVATE);
        BaseVoiceInfo.speaker = sp.getString("speaker","xiaoqi");
        String fileName = simpleDateFormat.format(new Date());
        xunfeiTts = new XunfeiTts(context, fileName, this);
        // The voice settings are strings parsed to int; a non-numeric value throws
        // NumberFormatException in the constructor.
        baiduTts = new OnlineTts(context, this, BaseVoiceInfo.voicer, Integer.parseInt(BaseVoiceInfo.yindiao), Integer.parseInt(BaseVoiceInfo.yusu), Integer.parseInt(BaseVoiceInfo.yinliang));
        xunfeiTts.setVoiceRead();

    }
    /**
     * 朗读方法
     */
    private void SpeakTts(String content) {
        // Keeps the text in the static field before sending it to one of the two engines.
        ReadBackTts.content = content;
        if (isBaiduVoiceSpeeker()) {

            readBaidu(content);
        } else {

            readXunfei(content);
        }
    }

    //讯飞
    private void readXunfei(String content){
        xunfeiTts.speak(content,false,true);
    }

    /**判断是否为百度的声音**/
    private boolean isBaiduVoiceSpeeker() {
        // Only "0" to "4" choose baiduTts; any other value, null included, falls through to
        // xunfeiTts.
        String fayinren = BaseVoiceInfo.fayinren;
        if ("0".equals(fayinren) || "1".equals(fayinren) || "2".equals(fayinren) || "3".equals(fayinren) || "4".equals(fayinren)
                ) {
            return true;
        }
        return false;
    }

    //百度
    private void readBaidu(String content){
        baiduTts.speak(content,false,true,"");
    }

    /**
     * 创建Toast悬浮窗
     */
    public void toastWindow(String content) {

        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.layout_dialog);
        ImageView iv_set = dialog.findViewById(R.id.iv_set);
        ImageView iv_close = dialog.findViewById(R.id.iv_close);
        TextView tv_read = dialog.findViewById(R.id.tv_read);
        TextView tv_list = dialog.findViewById(R.id.tv_list);
        // The type is set before the permission check, so every path has a window type. Without
        // overlay permission, the settings screen opens and the dialog is not shown.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // From API 23 the overlay permission is checked, and from API 26 TYPE_APPLICATION_OVERLAY
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        Constant.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Dividing first rounds down: a width of 1080 gives 360 * 2 = 720, and 1000 gives 333 * 2
        // = 666.
        p.width = (Constant.screenWidth / 3) * 2;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);

        iv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                dialog.dismiss();
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Stores the text instead of reading it. canRead is set to false first, so a URL's page
        // text is saved by getSource.
        tv_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canRead = false;
                if(content.startsWith("http")){
                    dialog.dismiss();
                    // Sets the URL that getSource later stores as the record's url.
                    ReadBackTts.content = content;
                    parseText(context,content);
                }else {
                    DBManager db = new DBManager(context);
                    Read read = new Read();
                    read.setFileUrl("");
                    read.setContent(content);
                    read.setUrl("");
                    read.setTime(System.currentTimeMillis());
                    read.setVoice("");
                    read.setTime(System.currentTimeMillis());
                    read.setVoice("");
                    read.setType("wav");
                    read.setDuration("");
                    read.setMark("");
                    // The title is the first 10 characters, or the whole text if it is shorter.
                    read.setTitle(content.length()>10? content.substring(0,10) : content);
                    db.add(read);
                    db.closeDB();


                    dialog.dismiss();
                }

            }
        });

        // canRead is set before parseText, so the page text is spoken rather than stored.
        tv_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canRead = true;
                dialog.dismiss();

                if(content.startsWith("http")){
                    parseText(context,content);
                }else {
                    SpeakTts(content);
                }
            }
        });

    }

    /**
     * 直接朗读
     * */
    public void readDirect(String content){
        // Same routing as the read button, but with no dialog.
        canRead = true;
            if(content.startsWith("http")){
                parseText(context,content);
            }else {
                SpeakTts(content);
            }
    }

    /**
     * 获取网页内容
     * */
    private void parseText(Context context,String url){
        // Creates a new WebView on each call; it is destroyed once the HTML has been read.
        WebView mWebview = new WebView(context);
        mWebview.getSettings().setJavaScriptEnabled(true);  // 设置支持javascript脚本
        mWebview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                // evaluateJavascript returns the result encoded as JSON, so readJsString removes
                // the quoting before the HTML is parsed.
                view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // getSource is called directly from Java here, not through a JavaScript
                        // bridge.
                        new InJavaScriptLocalObj().getSource(readJsString(value));
                        view.destroy();
                    }
                });
                super.onPageFinished(view, url);
            }
        });

        mWebview.loadUrl(url);
    }

    /**
     * Lenient parsing of the JSON value. A null input, or a value that is not a JSON string (such
     * as null), gives "".
     */
    private static String readJsString(String value) {
        if (value == null) {
            return "";
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(value));
            reader.setLenient(true);
            if (reader.peek() == JsonToken.STRING) {
                return reader.nextString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void getSource(String html) {
            //html内容

            Pattern p = Pattern.compile("<p.*?>(.*?)</p>");//正则表达式
            Matcher m = p.matcher(html);                //读取<p></p>标签里的内容
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // Each paragraph is prefixed with <br>, which Html.fromHtml turns into a line
                // break.
                sb.append("<br>" + m.group(1));   //将所有<p></p>标签里的内容读取到一起
            }

            //sb 是<p></p>标签里的全部内容
            if(!canRead){
                DBManager db = new DBManager(context);
                Read read = new Read();
                read.setFileUrl("");
                read.setContent(sb.toString());
                read.setUrl(content);
                read.setTime(System.currentTimeMillis());
                read.setVoice("");
                read.setType("wav");
                read.setDuration("");
                read.setMark("");
                read.setTitle( Html.fromHtml(sb.toString()).toString().length()>10? Html.fromHtml(sb.toString()).toString().substring(0,10) : Html.fromHtml(sb.toString()).toString());
                db.add(read);
                db.closeDB();
            }else {
                // Turns the HTML into plain text; SpeakTts then stores it back into content.
                content = Html.fromHtml(sb.toString()).toString();
                SpeakTts(content);
            }

        }

    }

    /**
     * All the engine listener callbacks below are empty, so progress, completion and errors are
     * not handled in this class.
     */
    @Override
    public void onSpeakBegin() {
    }

    @Override
    public void onSpeakProgress(int i, int i1, int i2) {

    }

    @Override
    public void onSpeakPaused() {
    }

    @Override
    public void onSpeakResumed() {
    }

    @Override
    public void onBufferProgress(int i, int i1, int i2, String s) {

    }

    @Override
    public void onCompleted(SpeechError speechError) {
    }

    @Override
    public void onSpeechStart(String s) {

    }

    @Override
    public void onSpeechProgressChanged(String s, int i) {

    }

    @Override
    public void onSpeechFinish(String s) {

    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    @Override
    public void onSynthesizerBegin() {

    }

    @Override
    public void onSynthesizeStart(String s) {

    }

    @Override
    public void onSynthesizeDataArrived(String s, byte[] bytes, int i) {

    }

    @Override
    public void onSynthesizeFinish(String s) {

    }

    @Override
    public void onError(String s, String s1) {

    }

    /**
     * Releases both engines; call it when the instance is no longer used.
     */
    public void realease(){
        xunfeiTts.release();
        baiduTts.release();
    }
}
