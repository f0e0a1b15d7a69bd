/*
 * Sets the gesture password in two rounds. The first drawing that links at least MIN_CELLS cells
 * is kept in firstPattern. The second must equal it by List.equals, meaning the same cells in the
 * same order; then it is saved through the application's lock pattern utilities and the screen
 * closes. A mismatch drops the first drawing, so the user starts again from round one.
 */
package me.dalretia.text2voice.lock;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.view.LockPatternView;

/**
 * Sets the gesture password: the pattern is drawn twice and saved when both match.
 */
public class GuideGesturePasswordActivity extends BaseActivity implements LockPatternView.OnPatternListener {

    /** Fewest cells a pattern may link. */
    static final int MIN_CELLS = 4;

    private LockPatternView lockView;
    private TextView tv_tip;
    /**
     * Null until a valid first drawing exists; it decides which round the next drawing counts as.
     */
    private List<Integer> firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("设置手势密码");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_tip = findViewById(R.id.tv_tip);
        lockView = findViewById(R.id.lock_view);
        lockView.setOnPatternListener(this);
        tv_tip.setText("请绘制手势密码");
    }

    @Override
    public void onPatternDetected(List<Integer> pattern) {
        // Cleared before any branch runs, so every outcome leaves an empty grid.
        lockView.clearPattern();
        if (firstPattern == null) {
            // Only the first round checks the length. A short second drawing cannot equal the
            // stored one, so it fails as a mismatch.
            if (pattern.size() < MIN_CELLS) {
                tv_tip.setText("至少连接" + MIN_CELLS + "个点，请重新绘制");
                return;
            }
            firstPattern = pattern;
            tv_tip.setText("请再次绘制手势密码");
        } else if (firstPattern.equals(pattern)) {
            BaseApplication.getInstance().getLockPatternUtils().saveLockPattern(pattern);
            showToast("手势密码设置成功");
            finish();
        } else {
            firstPattern = null;
            tv_tip.setText("两次绘制不一致，请重新绘制");
        }
    }
}
