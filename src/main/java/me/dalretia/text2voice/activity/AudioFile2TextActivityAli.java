/*
 * Builds a screen like AudioFile2TextActivity but with its own layout and title. It binds the
 * toolbar and three rows, makes the navigation icon finish the activity, and routes each row's
 * clicks to onClick. Views must be bound before initView runs.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class AudioFile2TextActivityAli extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_xunfei)
    LinearLayoutCompat ll_xunfei;
    @BindView(R.id.ll_ali)
    LinearLayoutCompat ll_ali;
    @BindView(R.id.ll_baidu)
    LinearLayoutCompat ll_baidu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_file2_text_ali);
        // Binding fills toolbar and the rows, which initView then uses; before this they are null.
        ButterKnife.bind(this);
        initView();


    }

    private void initView() {


        toolbar.setTitle("音频文件转写（A引擎）");
        // With a zero inset the title sits directly beside the back icon.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);


        //左上角返回
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each row reports to this activity's onClick, which can tell them apart by view id.
        ll_xunfei.setOnClickListener(this);
        ll_ali.setOnClickListener(this);
        ll_baidu.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {


        }
    }


}
