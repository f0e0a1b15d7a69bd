/*
 * Shows the current user's invite code and earnings, lets them bind another user's invite code
 * once, and offers copy, poster and text-share actions. On every open it also reports this
 * device's ANDROID_ID to the server for the current user. Binding is a chain of server calls. The
 * entered code is looked up as a user id and refused if that user has this device's id. Otherwise
 * it is saved through modifyUserInviteCode, and on success both users are rewarded through
 * AddQDPoints. All user state is read from and written back to the shared Conf.user, which must be
 * set before this activity starts.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.IOException;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.utils.Tools;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener{

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.tv_invite)
    TextView tv_invite;

    @BindView(R.id.et_content)
    EditText et_content;

    @BindView(R.id.tv_ok)
    TextView tv_ok;

    @BindView(R.id.tv_haibao)
    TextView tv_haibao;

    @BindView(R.id.tv_textshare)
    TextView tv_textshare;

    @BindView(R.id.tv_shouyi)
    TextView tv_shouyi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        Tools.setStatusBar(this,R.color.invite_bg);
        // Binding must come before initView, because initView uses every bound view.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {

        toolbar.setTitle("邀请好友领奖励");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_invite.setOnClickListener(this);
        // The code shown and copied is getId, while every server call below identifies the current
        // user by getUserId.
        tv_invite.setText("我的邀请码："+ Conf.user.getId());
        tv_shouyi.setText("我的收益："+Conf.user.getMakeMoney()+"元");
        tv_ok.setOnClickListener(this);
        tv_haibao.setOnClickListener(this);
        tv_textshare.setOnClickListener(this);
        // An already bound code is shown read-only, and both the input and the OK button are
        // disabled, so binding can only happen once.
        if(!TextUtils.isEmpty(Conf.user.getInviteCode())){
            et_content.setText(Conf.user.getInviteCode());
            et_content.setEnabled(false);
            tv_ok.setEnabled(false);
        }
        // Runs on every open, whether or not a code is ever bound.
        setDeviceId();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.tv_invite:
                copy(""+Conf.user.getId());
                break;
            case R.id.tv_ok:
                // Empty input is checked first, then the local already-bound flag, and only then
                // the server lookup.
                if(TextUtils.isEmpty(et_content.getText())){
                    showToast("邀请码不能为空");
                }else{
                    if(!TextUtils.isEmpty(Conf.user.getInviteCode())){
                        showToast("已经绑定过邀请码");
                    }else{
                        // addInviteCode is only reached from the callbacks of this lookup.
                        getUserById();
                    }
                }
                break;
            case R.id.tv_haibao:
                intent = new Intent(this, ImageInviteActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_textshare:
                Intent shareIntent = new Intent();

                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                File file = new File(Tools.STORE_EWM_POSITION+"icon_share.png");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音APP");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "文字转语音APP，最好的文字转语音工具！我的邀请码："+Conf.user.getId()+"！下载地址：https://download.example/app/downAppText2voice.html");
                // NEW_TASK is set on the share intent before it is wrapped in the chooser.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, getTitle()));
                break;
        }
    }

    private void copy( String text){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", text+""));
        showToast("邀请码已经复制到剪贴板");
    }




    private void addInviteCode() {
        // The trimmed input text is sent as the invite code.
        ApiServerClient.getInstance(this).modifyUserInviteCode(Conf.user.getUserId(), et_content.getText().toString().trim(), new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException, JSONException {
                if (body != null) {
                    // Only a JSON code of 0 counts as success; a null body or any other code
                    // changes nothing and shows no message.
                    if (new JSONObject(body.string()).optInt("code") == 0) {
                        showToast("绑定邀请码成功");
                         et_content.setEnabled(false);
                         tv_ok.setEnabled(false);
                        // Saving the code locally makes later taps on tv_ok stop at the
                        // already-bound check.
                        Conf.user.setInviteCode(et_content.getText().toString().trim());
                        // Two independent reward calls of 20 points each are made; the entered
                        // code itself is used as the inviter's user id.
                        AddQDPoints(Conf.user.getUserId(),20);  //自己
                        AddQDPoints(et_content.getText().toString().trim(),20); //邀请人
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
               System.out.println(e.getLocalizedMessage());
            }
        }));
    }


    private void AddQDPoints(String userId, int addPoint) {
        // Computed once, so that only the current user's own local score is raised after the
        // reply.
        final boolean self = userId.equals(Conf.user.getUserId());
        // The current user's score is passed for both the self and the inviter call.
        ApiServerClient.getInstance(this).modifyUserQianDao(userId, Conf.user.getScore(), addPoint, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException {
                try {
                    // Any exception from reading or parsing the body is caught and shown as a
                    // failure message instead of propagating.
                    if (new JSONObject(body.string()).optInt("code") == 0) {
                        showToast("奖励积分成功");
                        if (self) {
                            // For example, a local score of 100 becomes 120 after a successful
                            // self reward of 20.
                            Conf.user.setScore(Conf.user.getScore() + addPoint);
                        }
                    }
                }catch (Exception e){
                    showToast("奖励积分失败："+e.getLocalizedMessage());
                }
            }
            @Override
            public void onError(Throwable e) {
                showToast("奖励积分失败："+e.getLocalizedMessage());
            }
        }));
    }



    private void setDeviceId() {
        final String deviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ApiServerClient.getInstance(this).modifyUserDeviceId(Conf.user.getUserId(),deviceId, new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException, JSONException {
                if (body != null) {
                    if (new JSONObject(body.string()).optInt("code") == 0) {
                        // The device id is cached in Conf.user only after the server confirms with
                        // code 0.
                        Conf.user.setDeviceId(deviceId);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                System.out.println(e.getLocalizedMessage());
            }
        }));
    }


    private void getUserById(){
        final String deviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The entered invite code is looked up as a user id.
        ApiServerClient.getInstance(this).findUserById(et_content.getText().toString().trim(), new ResultObserver<>(new ResultListener<User>() {
            @Override
            public void complete(User user) throws IOException, JSONException {
             // A null user ends the flow with no message and no binding.
             if(user!=null){
                 // A match means both accounts report the same ANDROID_ID, so binding is refused.
                 if(user.getDeviceId()!=null && user.getDeviceId().equals(deviceId)){
                     showToast("相同设备无法进行绑定");
                 }else{
                     addInviteCode();
                 }
             }
            }

            @Override
            public void onError(Throwable e) {
                System.out.println(e.getLocalizedMessage());
                // When the lookup fails, binding still goes ahead without the device comparison.
                addInviteCode();
            }
        }));
    }

}
