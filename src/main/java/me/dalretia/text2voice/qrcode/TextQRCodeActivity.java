package me.dalretia.text2voice.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.QCode;
import me.dalretia.text2voice.utils.Utils;

/**
 * 文本二维码: the typed text becomes a code on QRCodeShowActivity and a row of the made-code
 * history. UrlQRCodeActivity and TelQRCodeActivity are the same screen with their own check.
 */
public class TextQRCodeActivity extends BaseActivity {

    /**
     * scanType of the codes made here; QRCodeActivity keeps scans under "scanHistory".
     */
    public static final String MAKE_HISTORY = "makeHistory";
    /**
     * Longer text goes into the code as a link to it (QRCodeShowActivity's "more").
     */
    private static final int MORE_LENGTH = 150;

    protected TextView tv_tip;
    protected EditText et_content;
    protected String type = "text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_qrcode);
        if (getIntent().getStringExtra("type") != null) {
            type = getIntent().getStringExtra("type");
        }
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle(Utils.getCodeType(type));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        tv_tip = find(R.id.tv_tip);
        et_content = find(R.id.et_content);
        initInput();
        find(R.id.tv_ok).setOnClickListener(v -> {
            String content = makeContent(et_content.getText().toString().trim());
            if (content != null) {
                keep(this, type, content);
                show(content, "text".equals(type) && content.length() > MORE_LENGTH);
            }
        });
    }

    protected void initInput() {
        tv_tip.setText("输入文字，生成二维码");
        et_content.setHint("请输入文字内容");
    }

    /**
     * What goes into the code, or null (after a toast) when the input is refused.
     */
    protected String makeContent(String input) {
        if (input.isEmpty()) {
            showToast("请输入内容");
            return null;
        }
        return input;
    }

    protected void show(String content, boolean more) {
        Intent intent = new Intent(this, QRCodeShowActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("content", content);
        intent.putExtra("more", more);
        startActivity(intent);
    }

    /**
     * Adds a made code to the history that QRCodeHistoryActivity lists.
     */
    public static void keep(Context context, String type, String content) {
        QCode qCode = new QCode();
        qCode.setTime(System.currentTimeMillis());
        qCode.setContent(content);
        qCode.setType(type);
        qCode.setTitle(Utils.getCodeType(type));
        qCode.setScanType(MAKE_HISTORY);
        DBManager dbManager = new DBManager(context);
        dbManager.addQRCode(qCode);
        dbManager.closeDB();
    }
}
