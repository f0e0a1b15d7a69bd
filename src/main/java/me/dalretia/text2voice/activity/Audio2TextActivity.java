/*
 * Menu screen that sends the user to one of several audio-to-text screens. File upload and the
 * second timed option both check login and then VIP status, and show a toast when a check fails.
 * The recording list, short-voice and Baidu timed screens open without any checks. Views are bound
 * through ButterKnife before click listeners are attached.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.Utils;

public class Audio2TextActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * These fields are filled by ButterKnife.bind in onCreate and stay null until then.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.ll_short)
    LinearLayoutCompat ll_short;

    @BindView(R.id.ll_timing)
    LinearLayoutCompat ll_timing;

    @BindView(R.id.ll_timing2)
    LinearLayoutCompat ll_timing2;

    @BindView(R.id.ll_file)
    LinearLayoutCompat ll_file;

    @BindView(R.id.ll_list)
    LinearLayoutCompat ll_list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio2_text);
        // Must run after setContentView and before initView, because initView dereferences the
        // bound fields.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("音频转写");
        toolbar.setContentInsetStartWithNavigation(0);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ll_short.setOnClickListener(this);
        ll_timing.setOnClickListener(this);
        ll_timing2.setOnClickListener(this);
        ll_file.setOnClickListener(this);
        ll_list.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_file:
                // The login check comes first: a user who is not logged in is sent to the login
                // screen and the VIP check is skipped.
                if(!Conf.login){
                    showToast("请登录");
                    startActivity(new Intent(Audio2TextActivity.this, Login2Activity.class));
                    break;
                }

                if(Utils.isVIP()){
                    Intent intent = new Intent(Audio2TextActivity.this, AudioFileListActivity.class);
                    // The "ali" type extra tells the file list which service the chosen file is
                    // meant for.
                    intent.putExtra("type", "ali");
                    startActivity(intent);
                }else{
                    showToast("非VIP用户请开通VIP");
                }
                break;
            case R.id.ll_list:
                startActivity(new Intent(Audio2TextActivity.this, VoiceFileListActivity.class));
                break;

            case R.id.ll_short:
                startActivity(new Intent(Audio2TextActivity.this, Voice2TextActivity.class));
                break;

            case R.id.ll_timing:
                startActivity(new Intent(Audio2TextActivity.this, Voice2TextActivityBaidu.class));
                break;

            case R.id.ll_timing2:
                if(!Conf.login){
                    showToast("请登录");
                    startActivity(new Intent(Audio2TextActivity.this, Login2Activity.class));
                    break;
                }

                if(Utils.isVIP()){
                    startActivity(new Intent(Audio2TextActivity.this, Voice2TextActivityAli.class));
                }else{
                    showToast("非VIP用户请开通VIP");
                }

                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true for every view, which consumes the long press even when no case matches.
        switch (v.getId()){
            case R.id.ll_timing:
                startActivity(new Intent(Audio2TextActivity.this, Voice2TextActivityAli.class));
                break;

        }
        return true;
    }
}
