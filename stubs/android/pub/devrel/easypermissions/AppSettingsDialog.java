// Stand-in for EasyPermissions' AppSettingsDialog (PolicyLib's copy): explains the missing permissions and opens the app's system settings page.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.util.List;

public class AppSettingsDialog {
    private final Activity activity;
    private final Fragment fragment;
    private final String title;
    private final String rationale;
    private final String positive;
    private final String negative;

    private AppSettingsDialog(Builder b) {
        activity = b.activity;
        fragment = b.fragment;
        title = TextUtils.isEmpty(b.title) ? "需要权限" : b.title;
        rationale = TextUtils.isEmpty(b.rationale) ? "此功能需要以下权限，请在设置中开启。" : b.rationale;
        positive = TextUtils.isEmpty(b.positive) ? "去设置" : b.positive;
        negative = TextUtils.isEmpty(b.negative) ? "取消" : b.negative;
    }

    /** OK opens the settings page for a result with requestCode; cancel calls policyCancelClick(requestCode). */
    public void show(final int requestCode, List<PermissionPolicy> policies, final Policy.PolicyClick click) {
        final Activity host = activity != null ? activity : fragment.requireActivity();
        float dp = host.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding((int) (20 * dp), (int) (10 * dp), (int) (20 * dp), 0);
        TextView text = new TextView(host);
        text.setText(rationale);
        list.addView(text);
        if (policies != null) {
            for (PermissionPolicy p : policies) {
                list.addView(EasyPermissions.policyRow(host, p, dp));
            }
        }
        new AlertDialog.Builder(host)
                .setTitle(title)
                .setView(list)
                .setCancelable(false)
                .setPositiveButton(positive, (d, w) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", host.getPackageName(), null));
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        host.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(negative, (d, w) -> {
                    if (click != null) {
                        click.policyCancelClick(requestCode);
                    }
                })
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private final Fragment fragment;
        private String title;
        private String rationale;
        private String positive;
        private String negative;

        public Builder(Activity activity) {
            this.activity = activity;
            this.fragment = null;
        }

        public Builder(Fragment fragment) {
            this.activity = null;
            this.fragment = fragment;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positive = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.negative = text;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
