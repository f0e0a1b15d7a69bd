/*
 * Shows the title and intro of one share-community post, read from a static field that the caller
 * fills before it starts this screen.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.News;

/**
 * One post of the share community, handed over in the static news field by NewsActivity.
 */
public class NewsDetailActivity extends BaseActivity {

    /**
     * Set by the caller before startActivity. A static field doesn't survive the process being
     * recreated, which is why onCreate checks it.
     */
    public static News news;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("分享社区");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without a post there is nothing to show, so the screen closes.
        if (news == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_title)).setText(news.getTitle());
        ((TextView) findViewById(R.id.tv_info)).setText(news.getIntro());
    }
}
