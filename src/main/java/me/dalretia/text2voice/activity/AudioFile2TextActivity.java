/*
 * Shows a toolbar and three tappable rows. Tapping a row opens AudioFileListActivity with a "type"
 * extra naming that row, and the toolbar's navigation icon closes this screen. Views must be bound
 * in onCreate before initView attaches listeners. onActivityResult handles request code 2 only: it
 * reads the returned URI's DATA column through the content resolver and logs the path with the
 * URI, or shows a toast when no data came back.
 */
package me.dalretia.text2voice.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class AudioFile2TextActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_xunfei)
    LinearLayoutCompat ll_xunfei;
    @BindView(R.id.ll_ali)
    LinearLayoutCompat ll_ali;
    @BindView(R.id.ll_baidu)
    LinearLayoutCompat ll_baidu;
    /**
     * onActivityResult matches this code; results with any other request code only reach super.
     */
    private final int REQ_CODE_PICK_SOUNDFILE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_file2_text);
        // Must run before initView, which uses toolbar and the three rows; they are null until
        // bound.
        ButterKnife.bind(this);
        initView();


    }

    private void initView() {


        toolbar.setTitle("音频文件转写");
        // Zero start inset keeps the title right next to the navigation icon instead of leaving
        // the default gap.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);


        //左上角返回
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This activity handles all three rows itself, and onClick tells them apart by view id.
        ll_xunfei.setOnClickListener(this);
        ll_ali.setOnClickListener(this);
        ll_baidu.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Any other id matches no case and does nothing.
        switch (v.getId()) {
            case R.id.ll_xunfei:  //讯飞
                getIntentFile("xunfei");

                break;

            case R.id.ll_baidu: //百度
                getIntentFile("baidu");
                break;

            case R.id.ll_ali: //阿里


                getIntentFile("ali");

                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Cancelled results and other request codes fall through silently, with no toast.
        if (requestCode == REQ_CODE_PICK_SOUNDFILE && resultCode == Activity.RESULT_OK) {
            if (resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                // Resolve the picked content URI to its file path and log it
                String[] proj = {MediaStore.Audio.Media.DATA};
                Cursor actualaudiocursor = getContentResolver().query(uri, proj, null, null, null);
                // Throws IllegalArgumentException if the DATA column is absent from the returned
                // cursor.
                int actual_audio_column_index = actualaudiocursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                // The path is read from the first row, which holds the single picked item.
                actualaudiocursor.moveToFirst();
                String audioPath = actualaudiocursor.getString(actual_audio_column_index);
                actualaudiocursor.close();

                Log.i("info", "地址：" + audioPath + "  " + uri);


            } else {
                showToast("导入文件为空");
            }
        }
    }

    /**
     * Passes type as the only extra; for example, tapping ll_baidu sends "baidu". This screen
     * stays on the back stack under the list.
     */
    private void getIntentFile(String type) {
        Intent intent = new Intent(this, AudioFileListActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);

    }
}
