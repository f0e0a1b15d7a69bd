/*
 * Lets the user pick the dictation language and stores the choice under "iat_language_preference"
 * in the "me.dalretia.text2voice.setting" preferences. initView reads the saved value and checks
 * the matching radio button, and each button's click writes its own code at once.
 */
package me.dalretia.text2voice.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class LanguageActivity extends BaseActivity implements View.OnClickListener{

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rg)
    RadioGroup rg;
    @BindView(R.id.rb_putonghua)
    RadioButton rb_putonghua;
    @BindView(R.id.rb_yueyu)
    RadioButton rb_yueyu;
    @BindView(R.id.rb_henanhua)
    RadioButton rb_henanhua;
    @BindView(R.id.rb_yingyu)
    RadioButton rb_yingyu;
    private SharedPreferences mSharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("听写语言选择");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSharedPreferences = getSharedPreferences(
                "me.dalretia.text2voice.setting", MODE_PRIVATE);
        // Defaults to "mandarin" when nothing is saved yet.
        String lag = mSharedPreferences.getString("iat_language_preference",
                "mandarin");
        // Any other stored value leaves no button checked.
        if(lag.equals("mandarin")){
            rb_putonghua.setChecked(true);
        }else if(lag.equals("cantonese")){
            rb_yueyu.setChecked(true);
        }else if(lag.equals("henanese")){
            rb_henanhua.setChecked(true);
        }else if(lag.equals("en_us")){
            rb_yingyu.setChecked(true);
        }

        // These are click listeners, not check-change listeners, so the restore above writes
        // nothing back.
        rb_putonghua.setOnClickListener(this);
        rb_yueyu.setOnClickListener(this);
        rb_henanhua.setOnClickListener(this);
        rb_yingyu.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is handled here as well as by the toolbar's navigation listener.
        if (item.getItemId()  == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rb_putonghua:
                // commit() writes synchronously. This screen only ever writes the four codes
                // mandarin, cantonese, henanese and en_us.
                mSharedPreferences.edit().putString("iat_language_preference", "mandarin").commit();
                showToast("已保存听写语言~");
                break;
            case R.id.rb_yueyu:
                mSharedPreferences.edit().putString("iat_language_preference", "cantonese").commit();
                showToast("已保存听写语言~");
                break;
            case R.id.rb_henanhua:
                mSharedPreferences.edit().putString("iat_language_preference", "henanese").commit();
                showToast("已保存听写语言~");
                break;
            case R.id.rb_yingyu:
                mSharedPreferences.edit().putString("iat_language_preference", "en_us").commit();
                showToast("已保存听写语言~");
                break;
        }
    }
}
