// Stand-in for ZXing's CaptureActivity: the camera scanner is a device that is not here, so it says so and closes without a result.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "相机扫码不可用：此设备没有相机扫码器", Toast.LENGTH_LONG).show();
        finish();
    }
}
