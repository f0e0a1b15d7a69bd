package me.dalretia.text2pic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.dalretia.text2pic.BasePicInfo;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.Tools;

/**
 * 文字转图片的入口：输入文字，进入预览（YulanActivity）排版并生成图片。
 * 生成的图片与字体放在 Tools.STORE_TYPEFACE_POSITION。
 */
public class MainActivity extends BaseActivity {

    /** The font file that YulanActivity loads from the picture folder, copied there from the assets. */
    private static final String FONT_FILE = "fzjhjt.otf";

    private EditText etContent;
    private TextView tvCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tp_main);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        etContent = find(R.id.et_content);
        tvCount = find(R.id.tv_count);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tvCount.setText(s.length() + " 字");
            }
        });
        find(R.id.tv_clear).setOnClickListener(v -> etContent.setText(""));
        find(R.id.tv_next).setOnClickListener(v -> next());
    }

    private void next() {
        String text = etContent.getText().toString();
        if (text.trim().isEmpty()) {
            showToast("请输入文字");
            return;
        }
        File dir = new File(Tools.STORE_TYPEFACE_POSITION);
        if (!dir.exists() && !dir.mkdirs()) {
            showToast("无法创建图片目录");
            return;
        }
        copyFont(dir);
        // Before the first picture the text area takes the screen's width.
        if (BasePicInfo.width <= 0) {
            BasePicInfo.width = Tools.getWidth(this);
        }
        YulanActivity.content = text;
        startActivity(new Intent(this, YulanActivity.class));
    }

    /** Copies the font from the assets once; without that asset the folder stays as it is. */
    private void copyFont(File dir) {
        File font = new File(dir, FONT_FILE);
        if (font.exists()) return;
        try (InputStream in = getAssets().open(FONT_FILE); FileOutputStream out = new FileOutputStream(font)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } catch (IOException e) {
            font.delete();
        }
    }
}
