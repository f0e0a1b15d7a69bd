/*
 * Shows one editable text taken from the intent and returns the trimmed text on save. The extra
 * "type" picks the toolbar title and is also the key of the returned extra. Save runs a Form with
 * a NotEmptyVerifior on the field; only when that check passes does it set the result and close.
 */
package me.dalretia.text2voice.uc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.veldevex.sa.verifi.Form;
import com.veldevex.sa.verifi.NotEmptyVerifior;
import com.veldevex.sa.verifi.Verifi;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

/**
 * Edits one profile text: extra "type" names it ("nick"), "value" is the current one. Save hands
 * the new text back under the same name with result code 1; the caller sends it to the server.
 */
public class EditInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This differs from Activity.RESULT_OK, which is -1, so callers must compare against this
     * value.
     */
    public static final int RESULT_SAVED = 1;

    private EditText et_value;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        type = getIntent().getStringExtra("type");
        if (type == null) {
            // Without a type the screen acts as the nickname editor, and the result comes back
            // under "nick".
            type = "nick";
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("nick".equals(type) ? "修改昵称" : "编辑资料");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_value = findViewById(R.id.et_value);
        String value = getIntent().getStringExtra("value");
        if (value != null) {
            et_value.setText(value);
            // Puts the cursor after the existing text.
            et_value.setSelection(et_value.getText().length());
        }
        TextView tv_save = findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_save) {
            Form form = new Form();
            Verifi valueVerifi = new Verifi(et_value);
            valueVerifi.addValidator(new NotEmptyVerifior(this));
            form.addValidates(valueVerifi);
            if (form.validate()) {
                Intent data = new Intent();
                // Example: type "nick" and input " Tom " return the extra nick = "Tom".
                data.putExtra(type, et_value.getText().toString().trim());
                setResult(RESULT_SAVED, data);
                finish();
            }
        }
    }
}
