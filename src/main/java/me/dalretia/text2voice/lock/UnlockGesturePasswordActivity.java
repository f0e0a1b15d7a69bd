package me.dalretia.text2voice.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.HomeActivity;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.view.LockPatternView;

/**
 * Asks for the saved gesture password. At app start (set false) the right pattern opens the home
 * screen; from the settings (set true) it opens the guide to draw a new one.
 */
public class UnlockGesturePasswordActivity extends BaseActivity implements LockPatternView.OnPatternListener {

    /** True when opened from the settings to change the pattern. */
    public static boolean set = false;

    private LockPatternView lockView;
    private TextView tv_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(set ? "修改手势密码" : "解锁");
        if (set) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        tv_tip = findViewById(R.id.tv_tip);
        lockView = findViewById(R.id.lock_view);
        lockView.setOnPatternListener(this);
        tv_tip.setText(set ? "请绘制原手势密码" : "请绘制手势密码");
    }

    @Override
    public void onPatternDetected(List<Integer> pattern) {
        lockView.clearPattern();
        if (!BaseApplication.getInstance().getLockPatternUtils().checkPattern(pattern)) {
            tv_tip.setText("手势密码错误，请重新绘制");
            tv_tip.setTextColor(0xFFEE0A24);
            return;
        }
        if (set) {
            startActivity(new Intent(this, GuideGesturePasswordActivity.class));
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }
}
