/*
 * Serves as the entry screen for making and scanning QR codes. Each tile opens a generator screen,
 * tagged with a "type" extra, or one of the two history lists. The toolbar action opens the camera
 * scanner once camera permission is held, asking for it, re-asking or showing a settings dialog
 * otherwise. Scan results arrive as an in-app "ACTION_QRCODE" broadcast, which opens a detail
 * screen and saves the scan through DBManager. The database and the receiver are both created in
 * onCreate and released in onDestroy.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.QCode;
import me.dalretia.text2voice.qrcode.AudioQRCodeActivity;
import me.dalretia.text2voice.qrcode.ImageQRCodeActivity;
import me.dalretia.text2voice.qrcode.QRCodeDetailActivity;
import me.dalretia.text2voice.qrcode.QRCodeHistoryActivity;
import me.dalretia.text2voice.qrcode.ScanHistoryActivity;
import me.dalretia.text2voice.qrcode.TelQRCodeActivity;
import me.dalretia.text2voice.qrcode.TextQRCodeActivity;
import me.dalretia.text2voice.qrcode.UrlQRCodeActivity;
import me.dalretia.text2voice.qrcode.WifiQRCodeActivity;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, Policy.PolicyClick {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_text)
    LinearLayout ll_text;
    @BindView(R.id.ll_tel)
    LinearLayout ll_tel;
    @BindView(R.id.ll_wifi)
    LinearLayout ll_wifi;
    @BindView(R.id.ll_url)
    LinearLayout ll_url;
    @BindView(R.id.ll_image)
    LinearLayout ll_image;
    @BindView(R.id.ll_audio)
    LinearLayout ll_audio;
    @BindView(R.id.ll_history)
    LinearLayout ll_history;
    @BindView(R.id.ll_make)
    LinearLayout ll_make;
    private QRCodeReceiver qrCodeReceiver;    //扫描广播
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        ButterKnife.bind(this);
        //设置toolbar
        toolbar.setTitle("二维码生成器");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ll_text.setOnClickListener(this);
        ll_tel.setOnClickListener(this);
        ll_image.setOnClickListener(this);
        ll_wifi.setOnClickListener(this);
        ll_url.setOnClickListener(this);
        ll_audio.setOnClickListener(this);
        ll_history.setOnClickListener(this);
        ll_make.setOnClickListener(this);
        // The database is opened here and used by QRCodeReceiver, so it must stay open until
        // onDestroy closes it.
        dbManager = new DBManager(this);
        // Describes the camera permission with a title, description and icon, and is passed to
        // both the permission request and the settings dialog.
        cameraList = new ArrayList<PermissionPolicy>();
        PermissionPolicy policy0 = new PermissionPolicy();
        policy0.setPermission(Manifest.permission.CAMERA);
        policy0.setTitle("相机权限");
        policy0.setDes("用于图片拍摄、视频录制和导入。");
        policy0.setIcon(R.mipmap.icon_camera_permission);
        policy0.setRequest(true);
        cameraList.add(policy0);
        qrCodeReceiver = new QRCodeReceiver();
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, so only "ACTION_QRCODE" sent
        // from inside this app reaches the receiver.
        ContextCompat.registerReceiver(this, qrCodeReceiver, new IntentFilter("ACTION_QRCODE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    /**
     * The same request code ties together the permission request, the denial handling and the
     * result returned from the settings dialog.
     */
    public static final int CAMERA_PERM = 126;
    private String[] camearperms = {Manifest.permission.CAMERA};
    /**
     * EasyPermissions calls this annotated method again once every permission for CAMERA_PERM is
     * granted, so the scanner opens without a separate handler.
     */
    @AfterPermissionGranted(CAMERA_PERM)
    public void getCameraPermission() {
        if (EasyPermissions.hasPermissions(this, camearperms)) {
            Intent intent = new Intent(this, CaptureActivity.class);
            // CLEAR_TOP reuses an existing scanner in the task, clearing the activities above it
            // instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            EasyPermissions.requestPermissions(this, "文字", CAMERA_PERM, cameraList, camearperms);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the results lets EasyPermissions dispatch onPermissionsGranted,
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // Nothing is done here, because the annotated getCameraPermission already runs once
            // the permission is granted.
            case CAMERA_PERM:

                break;
        }
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case CAMERA_PERM:
                // If the user chose not to be asked again, a settings dialog is shown; otherwise
                // the permission is requested again straight away.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    new AppSettingsDialog.Builder(this).build().show(requestCode, cameraList, this);
                } else {
                    getCameraPermission();
                }
                break;
        }
    }
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_PERM:
                // After returning from the settings dialog, the permission is checked again: if
                // granted the scanner opens, otherwise the request repeats.
                if (EasyPermissions.hasPermissions(this, camearperms)) {
                    Intent intent = new Intent(this, CaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    getCameraPermission();
                }
                break;
        }
    }
    @Override
    public void policyCancelClick(int requestCode) {

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan, menu);
        // Returning true makes the scan menu visible.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.action_add){
            getCameraPermission();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each generator tile sets a "type" extra naming its kind, for example "wifi" for ll_wifi,
        // while the two history tiles send no extras.
        switch (v.getId()){
            case R.id.ll_text:
                Intent intent = new Intent(QRCodeActivity.this, TextQRCodeActivity.class);
                intent.putExtra("type","text");
                startActivity(intent);
                break;
            case R.id.ll_tel:
                Intent telIntent = new Intent(QRCodeActivity.this, TelQRCodeActivity.class);
                telIntent.putExtra("type","tel");
                startActivity(telIntent);
                break;
            case R.id.ll_wifi:
                Intent wifiIntent = new Intent(QRCodeActivity.this, WifiQRCodeActivity.class);
                wifiIntent.putExtra("type","wifi");
                startActivity(wifiIntent);
                break;
            case R.id.ll_url:
                Intent urlIntent = new Intent(QRCodeActivity.this, UrlQRCodeActivity.class);
                urlIntent.putExtra("type","url");
                startActivity(urlIntent);
                break;
            case R.id.ll_audio:
                Intent audio = new Intent(QRCodeActivity.this, AudioQRCodeActivity.class);
                audio.putExtra("type","audio");
                startActivity(audio);
                break;
            case R.id.ll_image:
                Intent img = new Intent(QRCodeActivity.this, ImageQRCodeActivity.class);
                img.putExtra("type","image");
                startActivity(img);
                break;
            // ll_make opens QRCodeHistoryActivity and ll_history opens ScanHistoryActivity.
            case R.id.ll_make:
                startActivity(new Intent(QRCodeActivity.this, QRCodeHistoryActivity.class));
                break;
            case R.id.ll_history:
                startActivity(new Intent(QRCodeActivity.this, ScanHistoryActivity.class));
                break;
        }
    }
    private ArrayList<PermissionPolicy> cameraList;//相机权限
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; after this the receiver must not save any more
        // scans.
        if (dbManager!=null){
            dbManager.closeDB();
        }
        if (qrCodeReceiver!=null){
            unregisterReceiver(qrCodeReceiver);
        }
    }

    /**
     * Receives scan results while the activity exists, between its registration in onCreate and
     * its removal in onDestroy.
     */
    class QRCodeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_QRCODE")){
                // A single timestamp is used for both the detail screen and the saved record, so
                // the two show the same time.
                long time = System.currentTimeMillis();
                String content = intent.getStringExtra("content");
                Intent detailIntent = new Intent(context, QRCodeDetailActivity.class);
                detailIntent.putExtra("scanType","scanHistory");
                detailIntent.putExtra("type","");
                detailIntent.putExtra("time",time);
                detailIntent.putExtra("content",content);
                // The detail screen starts before the record is saved; both carry scanType
                // "scanHistory" and an empty type.
                startActivity(detailIntent);

                QCode qCode = new QCode();
                qCode.setTime(time);
                qCode.setContent(content);
                qCode.setType("");
                qCode.setTitle("");
                qCode.setScanType("scanHistory");
                dbManager.addQRCode(qCode);

            }
        }
    }
    private DBManager dbManager;
}
