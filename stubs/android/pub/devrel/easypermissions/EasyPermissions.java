// Stand-in for EasyPermissions as bundled in PolicyLib: real checks and requests through ContextCompat/ActivityCompat, with a dialog that explains each permission first.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.db.policylib.PermissionPolicy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // Unlike EasyPermissions, which answers true below Android M and throws on a null context,
        // this stub checks every permission on any version.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Already granted: the result is delivered to host at once. Otherwise a dialog lists the
     * policies of the missing permissions; its OK asks the system, its cancel tells host.
     */
    public static void requestPermissions(final Activity host, String rationale, final int requestCode,
                                          List<PermissionPolicy> policies, final String... perms) {
        if (hasPermissions(host, perms)) {
            int[] results = new int[perms.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(requestCode, perms, results, host);
            return;
        }
        float dp = host.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding((int) (20 * dp), (int) (10 * dp), (int) (20 * dp), 0);
        if (policies != null) {
            for (PermissionPolicy p : policies) {
                if (p.getPermission() != null && hasPermissions(host, p.getPermission())) {
                    continue;
                }
                list.addView(policyRow(host, p, dp));
            }
        }
        if (list.getChildCount() == 0) {
            TextView tv = new TextView(host);
            tv.setText(rationale);
            list.addView(tv);
        }
        new AlertDialog.Builder(host)
                .setTitle("权限使用说明")
                .setView(list)
                .setCancelable(false)
                .setPositiveButton("确定", (d, w) -> {
                    if (host instanceof RationaleCallbacks) {
                        ((RationaleCallbacks) host).onRationaleAccepted(requestCode);
                    }
                    ActivityCompat.requestPermissions(host, perms, requestCode);
                })
                .setNegativeButton("取消", (d, w) -> {
                    if (host instanceof RationaleCallbacks) {
                        ((RationaleCallbacks) host).onRationaleDenied(requestCode);
                    }
                })
                .show();
    }

    static LinearLayout policyRow(Context context, PermissionPolicy p, float dp) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, (int) (6 * dp), 0, (int) (6 * dp));
        if (p.getIcon() != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(p.getIcon());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp));
            lp.rightMargin = (int) (12 * dp);
            row.addView(icon, lp);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(p.getTitle());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView des = new TextView(context);
        des.setText(p.getDes());
        texts.addView(title);
        texts.addView(des);
        row.addView(texts);
        return row;
    }

    /** Tells each receiver what was granted and denied; when all were granted, runs its @AfterPermissionGranted(requestCode) methods. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching result counts as denied here, where EasyPermissions
            // would index past the end of grantResults.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /** True when a denied permission may no longer be asked for (the system shows no rationale). */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> deniedPerms) {
        for (String perm : deniedPerms) {
            // A permission granted by now is skipped here; EasyPermissions tests only the
            // rationale flag, so it would count such a one as permanently denied.
            if (!hasPermissions(host, perm) && !ActivityCompat.shouldShowRequestPermissionRationale(host, perm)) {
                return true;
            }
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Class<?> c = receiver.getClass(); c != null && !c.getName().startsWith("android"); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                AfterPermissionGranted ann = m.getAnnotation(AfterPermissionGranted.class);
                if (ann == null || ann.value() != requestCode) {
                    continue;
                }
                if (m.getParameterTypes().length > 0) {
                    throw new RuntimeException("@AfterPermissionGranted method " + m.getName() + " must take no arguments");
                }
                try {
                    m.setAccessible(true);
                    m.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    // EasyPermissions logs and swallows failures of the annotated method; this
                    // stub rethrows them, unwrapping the method's own exception.
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                }
            }
        }
    }
}
