/*
 * Shows a QR code built from the type and content passed in the starting Intent, lets the user
 * restyle it in a bottom sheet, and saves it to the device's image store. onCreate picks a title
 * from the type and encodes either the raw content or, for long text, a web link that carries it.
 * The fields code, content, size, the two colors, forg and logo are then shared by every listener,
 * and each change rebuilds code from them. Saving goes through a storage permission check: with
 * permission the bitmap is stored at once, otherwise EasyPermissions asks, and a later grant or a
 * return from the settings screen retries the save. Picking a photo for the logo leaves through
 * startActivityForResult and comes back in onActivityResult, which redraws the sheet's preview
 * held in iv_qrcode.
 */
package me.dalretia.text2voice.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.QRCode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the click listener for the two bound text views and the EasyPermissions and policy
 * callbacks. Among those callbacks, only onPermissionsDenied does any work.
 */
public class QRCodeShowActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks,EasyPermissions.RationaleCallbacks, Policy.PolicyClick {

    /**
     * These views are injected by ButterKnife.bind in onCreate and stay null until that call, so
     * nothing may touch them earlier.
     */
    @BindView(R.id.iv_code)
    ImageView iv_code;
    @BindView(R.id.tv_save)
    TextView tv_save;
    @BindView(R.id.tv_change)
    TextView tv_change;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Replaced in onCreate by the Intent extra and compared with "text", "wifi", "url" and "tel"
     * to choose the title.
     */
    private String type = "text";
    /**
     * Holds what gets encoded. For long text, onCreate overwrites it with the link, so every later
     * rebuild in the sheet encodes the link too, not the raw text.
     */
    private String content = "";
    /**
     * Read from the "more" extra, and false if that extra is absent. It only has an effect
     * together with type "text".
     */
    private boolean morethan = false;
    /**
     * The current bitmap, which the page, the sheet preview and every save show or store. Each
     * recolor or logo change replaces it.
     */
    private Bitmap code;
    /**
     * Used as the toolbar title and as the prefix of the saved image's title and description. It
     * keeps this value if the type matches none of the four cases.
     */
    private String title = "文本二维码";

    /**
     * Colors passed to each rebuild. changeQRCode resets both to black and white every time the
     * sheet opens.
     */
    private int forground = Color.BLACK;
    private int background = Color.WHITE;
    /**
     * Chooses which color a swatch sets: true for forground, false for background. It is not reset
     * when the sheet reopens, so a new sheet keeps the side chosen last time.
     */
    private boolean forg = true;
    /**
     * Passed unchanged as the size argument of every QRCode call.
     */
    private int size = 500;
    /**
     * Logo drawn into the code, or null for a code with colors only. Every rebuild checks it to
     * choose between the two QRCode methods, and it outlives the sheet, so reopening keeps it.
     */
    private Bitmap logo;

    /**
     * Permission descriptions handed to EasyPermissions when asking and to the settings dialog.
     * onCreate builds it with one entry, for READ_EXTERNAL_STORAGE, while perms holds two
     * permissions.
     */
    private ArrayList<PermissionPolicy> list;

    /**
     * Preview inside the bottom sheet. It is a field rather than a local so that onActivityResult
     * can draw the code built from a picked image. It is only set once changeQRCode has run.
     */
    private ImageView iv_qrcode;

    /**
     * Request code for the gallery pick. It differs from STORAGE_PERM (126), so onActivityResult
     * can tell the two results apart.
     */
    public static int REQUEST_CODE_PICK_IMAGE = 1900;

    /**
     * Reads the extras, builds the first code and wires the save and restyle buttons. The
     * permission list is built last, which is still before any click can read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_show);
        // Must follow setContentView, because the bound views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        toolbar.setTitle("文本二维码");
        toolbar.setContentInsetStartWithNavigation(0);
        // The toolbar becomes the action bar here, and its title is set again below once the type
        // is known.
        setSupportActionBar(toolbar);
        // The navigation arrow closes the page without saving anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both extras are required: type is dereferenced by equals just below, and content by
        // replace when the link is built.
        type = getIntent().getStringExtra("type");
        content = getIntent().getStringExtra("content");
        morethan = getIntent().getBooleanExtra("more",false);
        // Each known type sets the same string as both the toolbar title and title. An unknown
        // type keeps the defaults from the field and from the earlier setTitle.
        if(type.equals("text")){
            toolbar.setTitle("文本二维码");
            title = "文本二维码";

        }else if(type.equals("wifi")){
            toolbar.setTitle("WIFI二维码");
            title = "WIFI二维码";
        }else if(type.equals("url")){
            toolbar.setTitle("网址二维码");
            title = "网址二维码";
        }else if(type.equals("tel")){
            toolbar.setTitle("电话二维码");
            title = "电话二维码";
        }
        // The link is built for every type but used only for long text. Only the characters that
        // end or alter a query value are escaped: encoding each Chinese character as 9 bytes would
        // overflow the code (level H holds 1273 bytes) for Chinese text longer than 150 characters.
        String Url = "https://qrcode.example/qrcode/?qrcode="+content.replace("%", "%25").replace("&", "%26")
                .replace("#", "%23").replace("+", "%2B").replace(" ", "%20").replace("\n", "%0A");

        // Long text is encoded as a link to a web page rather than as the raw text
        if(morethan && type.equals("text")) {
            // Example: type "text", more true and content "a b" yield the link with "a%20b" as its
            // query value. That link becomes content for every later rebuild.
            content = Url;
            code = QRCode.createQRCode(Url, size);
        }else{
            // Every other case encodes content exactly as given, including long content of a type
            // other than "text".
            code = QRCode.createQRCode(content, size);
        }
        // The first code comes from createQRCode, which takes no colors or logo. Colors and logos
        // apply only through the sheet.
        iv_code.setImageBitmap(code);
        tv_save.setOnClickListener(this);
        tv_change.setOnClickListener(this);
        // Built here, but read only when a save asks for permission or when the settings dialog
        // opens.
        list = new ArrayList<>();
        PermissionPolicy policy1 = new PermissionPolicy();
        policy1.setPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        policy1.setTitle("存储权限");
        policy1.setDes("用于保存生成的二维码图片文件。");
        policy1.setIcon(R.mipmap.icon_storage);
        policy1.setRequest(true);
        list.add(policy1);

    }
    /**
     * The two storage permissions a save checks. hasPermissions is true only when both are
     * granted.
     */
    private String[] perms = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code shared by the permission request, the annotated retry and the settings dialog's
     * result.
     */
    public static final int STORAGE_PERM = 126;

    /**
     * Once EasyPermissions reports every permission of request STORAGE_PERM granted, it calls this
     * method again through the annotation. The save then completes without a second tap.
     */
    @AfterPermissionGranted(STORAGE_PERM)
    public void getStoragePermission(){
        if (EasyPermissions.hasPermissions(this,perms)) {
            // The image title is title, an underscore and the current time in milliseconds, so
            // repeated saves of one code get distinct titles. The description is title followed by
            // a fixed suffix.
            MediaStore.Images.Media.insertImage(getContentResolver(),code,title + "_" + System.currentTimeMillis(), title+"-文字转语音APP");
            // Asks the media scanner to scan the public DCIM folder so gallery apps list the new
            // image.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()))));
            showToast("保存成功");
        } else {
            // Shows the request together with the policy list. The result arrives through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this,"文字",STORAGE_PERM,list,perms);
        }
    }
    /**
     * Forwards the system result to EasyPermissions. It then calls onPermissionsGranted or
     * onPermissionsDenied, and the annotated getStoragePermission once everything is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
    }
    /**
     * Only the two bound text views are handled. Any other id falls through the switch and does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_change:
                changeQRCode();
                break;
            case R.id.tv_save:
                // These are the same steps as getStoragePermission: with permission present the
                // save happens here, otherwise the call below starts the request.
                if (EasyPermissions.hasPermissions(this,perms)) {
                    MediaStore.Images.Media.insertImage(getContentResolver(),code,title + "_" + System.currentTimeMillis(), title+"-文字转语音APP");
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()))));
                    showToast("保存成功");
                } else {
                    getStoragePermission();
                }
                break;
        }
    }

    /**
     * Opens a bottom sheet to restyle the code. Every swatch, logo choice or image pick rebuilds
     * code at once and shows it in the sheet's preview. The page image is replaced only when the
     * sheet closes.
     */
    private void changeQRCode() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_change_qrcode);
        // Clears the background of the sheet's container view so only the layout's own background
        // shows.
        dialog.getDelegate().findViewById(R.id.design_bottom_sheet).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Runs on any dismissal, whether from the close or OK button, back, or a touch outside the
        // sheet. It rebuilds code from the current colors and logo and puts it on the page.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(logo == null){
                    code = QRCode.createQRCodeWithColor(content,size,forground,background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_code.setImageBitmap(code);

            }
        });
        // Colors are reset after show, but code is not rebuilt here, so the preview first shows
        // the existing code. If the sheet closes with no swatch chosen, the dismiss rebuild uses
        // black and white.
        dialog.show();
        forground = Color.BLACK;
        background = Color.WHITE;
        final ImageView ivCancel = dialog.findViewById(R.id.iv_close);
        ImageView ivOK = dialog.findViewById(R.id.iv_ok);
        // Kept in the field so that onActivityResult can update this preview after an image pick.
        iv_qrcode = dialog.findViewById(R.id.iv_qrcode);
        ImageView iv_none = dialog.findViewById(R.id.iv_none);
        ImageView iv_image = dialog.findViewById(R.id.iv_image);
        ImageView iv_weixin = dialog.findViewById(R.id.iv_weixin);
        ImageView iv_zhifubao = dialog.findViewById(R.id.iv_zhifubao);

        TextView tv_forground = dialog.findViewById(R.id.tv_forground);
        TextView tv_background = dialog.findViewById(R.id.tv_background);
        final View view_line1 = dialog.findViewById(R.id.view_line1);
        final View view_line2 = dialog.findViewById(R.id.view_line2);

        // Eighteen swatches. Each listener below writes one fixed ARGB value to the side forg
        // selects, then rebuilds code with the current logo, if any.
        RadioButton rb1 = dialog.findViewById(R.id.rb_1);
        RadioButton rb2 = dialog.findViewById(R.id.rb_2);
        RadioButton rb3 = dialog.findViewById(R.id.rb_3);
        RadioButton rb4 = dialog.findViewById(R.id.rb_4);
        RadioButton rb5 = dialog.findViewById(R.id.rb_5);
        RadioButton rb6 = dialog.findViewById(R.id.rb_6);
        RadioButton rb7 = dialog.findViewById(R.id.rb_7);
        RadioButton rb8 = dialog.findViewById(R.id.rb_8);
        RadioButton rb9 = dialog.findViewById(R.id.rb_9);
        RadioButton rb10 = dialog.findViewById(R.id.rb_10);
        RadioButton rb11 = dialog.findViewById(R.id.rb_11);
        RadioButton rb12 = dialog.findViewById(R.id.rb_12);
        RadioButton rb13 = dialog.findViewById(R.id.rb_13);
        RadioButton rb14 = dialog.findViewById(R.id.rb_14);
        RadioButton rb15 = dialog.findViewById(R.id.rb_15);
        RadioButton rb16 = dialog.findViewById(R.id.rb_16);
        RadioButton rb17 = dialog.findViewById(R.id.rb_17);
        RadioButton rb18 = dialog.findViewById(R.id.rb_18);

        // The preview starts with the page's current code.
        iv_qrcode.setImageBitmap(code);
        // Example: with forg false and a logo set, rb1 sets background to Color.WHITE, keeps
        // forground, and rebuilds through createQRCodeWithLogo5Color.
        rb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = Color.WHITE;
                }else{
                    background = Color.WHITE;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        // Same pattern as rb1 with its own color value. The logo check keeps a chosen logo across
        // color changes.
        rb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xff7f7f7f;
                }else{
                    background = 0xff7f7f7f;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        // Color.BLACK here matches the value the reset gives forground, so choosing it with forg
        // true restores the default foreground.
        rb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = Color.BLACK;
                }else{
                    background = Color.BLACK;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffffb3b3;
                }else{
                    background = 0xffffb3b3;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffff5959;
                }else{
                    background = 0xffff5959;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        // Only the side chosen by forg changes, so foreground and background can be given the same
        // value, and nothing here compares them.
        rb6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffca0000;
                }else{
                    background = 0xffca0000;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xfffee2b3;
                }else{
                    background = 0xfffee2b3;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffffbf5b;
                }else{
                    background = 0xffffbf5b;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffca7903;
                }else{
                    background = 0xffca7903;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffb4ffc6;
                }else{
                    background = 0xffb4ffc6;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xff5aff7d;
                }else{
                    background = 0xff5aff7d;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xff00c828;
                }else{
                    background = 0xff00c828;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffb6d6ff;
                }else{
                    background = 0xffb6d6ff;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xff5aa5ff;
                }else{
                    background = 0xff5aa5ff;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xff0059c9;
                }else{
                    background = 0xff0059c9;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xfffcb4ff;
                }else{
                    background = 0xfffcb4ff;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        rb17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xfff65afb;
                }else{
                    background = 0xfff65afb;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        // The last swatch follows the same steps as the others. Adding a swatch means repeating
        // this block with a new view id and color.
        rb18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forg){
                    forground = 0xffc100c9;
                }else{
                    background = 0xffc100c9;
                }
                if(logo == null) {
                    code = QRCode.createQRCodeWithColor(content, size, forground, background);
                }else{
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                }
                iv_qrcode.setImageBitmap(code);
            }
        });
        // Switches the swatches to the foreground: underline 1 shown, underline 2 hidden, forg
        // true. Nothing is rebuilt because no color changes.
        tv_forground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_line1.setVisibility(View.VISIBLE);
                view_line2.setVisibility(View.INVISIBLE);
                forg = true;
            }
        });
        // Mirror of the foreground tab, so later swatches set background instead.
        tv_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_line1.setVisibility(View.INVISIBLE);
                view_line2.setVisibility(View.VISIBLE);
                forg = false;
            }
        });
        // The close button only dismisses the sheet, and the dismiss listener still applies the
        // current colors and logo to the page.
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Acts exactly like the close button, since dismissal alone is what carries the result to
        // the page.
        ivOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        iv_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Rebuilds without a logo before clearing it. With logo null, later swatches and the
        // dismiss rebuild also take the colors-only method.
        iv_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = QRCode.createQRCodeWithColor(content, size, forground, background);
                iv_qrcode.setImageBitmap(code);
                logo = null;
            }
        });
        // Asks for any image through ACTION_PICK. The resolveActivity check avoids the exception
        // startActivityForResult throws when no app can handle the Intent.
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Intent.ACTION_PICK);
                intent.setType("image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                } else {
                    showToast("未找到图片查看器");
                }

            }
        });
        // Loads a bundled drawable as the logo and rebuilds with it at once. It stays the logo for
        // later swatches until iv_none, iv_zhifubao or a picked image replaces it.
        iv_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logo = BitmapFactory.decodeResource(getResources(),R.drawable.icon_weixin);
                code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                iv_qrcode.setImageBitmap(code);
            }
        });
        // Same as iv_weixin, using another bundled drawable.
        iv_zhifubao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logo = BitmapFactory.decodeResource(getResources(),R.drawable.icon_zhifubao);
                code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                iv_qrcode.setImageBitmap(code);
            }
        });

    }
    /**
     * Handles two separate results: the return from the settings screen and the gallery pick.
     * Their request codes differ, so at most one of the two blocks runs per call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // STORAGE_PERM is the code handed to the settings dialog in onPermissionsDenied.
        // Coming back from that dialog retries the save, or asks again if the permissions are
        // still missing.
        if (requestCode == STORAGE_PERM) {
            if (EasyPermissions.hasPermissions(this, perms)) {
                MediaStore.Images.Media.insertImage(getContentResolver(), code, title + "_" + System.currentTimeMillis(), title+"-文字转语音APP");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()))));
                showToast("保存成功");
            } else {
                getStoragePermission();
            }
        }

        // Only a successful pick that carries data is used. A cancelled pick leaves logo and code
        // as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (data != null) {
                Uri uri = data.getData();
                // try-with-resources closes the stream after decoding. If opening the stream
                // throws an IOException, the trace is printed and logo and code keep their earlier
                // values.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    logo = BitmapFactory.decodeStream(in);
                    // Rebuilt with the current colors and shown in the sheet only. The page image
                    // follows when the sheet is dismissed.
                    code = QRCode.createQRCodeWithLogo5Color(content,size,forground,background,logo);
                    iv_qrcode.setImageBitmap(code);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Nothing is needed here, because the annotated getStoragePermission runs the save after a
     * grant.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Only a permanent denial leads anywhere: the settings dialog is shown with STORAGE_PERM, and
     * onActivityResult uses that result to retry. A plain denial just ends the attempt until the
     * next tap on save.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show(STORAGE_PERM,list,this);
        }
    }

    /**
     * Required by Policy.PolicyClick. Cancelling the policy dialog triggers nothing further.
     */
    @Override
    public void policyCancelClick(int id) {

    }

    /**
     * Accepting the rationale needs no action here, since EasyPermissions goes on with the request
     * itself.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
}
