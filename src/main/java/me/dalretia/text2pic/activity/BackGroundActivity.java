/*
 * Lets the user pick a background for the preview screen, either one of fourteen bundled drawables
 * or an image chosen from storage. Tapping a built-in tile decodes that drawable into
 * BasePicInfo.bitmap, records its resource id in BasePicInfo.bitmap_id, sets it as the background
 * of the static YulanActivity.sv view and closes this screen. Tapping tv_plus first checks both
 * storage permissions through EasyPermissions, then opens ImageGridActivity set up for one cropped
 * image. onActivityResult takes that image's path, shrinks it with getSmallBitmap and applies it
 * to BasePicInfo.bitmap and YulanActivity.sv the same way. Both paths write shared static state,
 * so YulanActivity.sv must already be set before this screen opens.
 */
package me.dalretia.text2pic.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.luck.picture.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.picker.ImagePicker;
import me.dalretia.picker.bean.ImageItem;
import me.dalretia.picker.ui.image.ImageGridActivity;
import me.dalretia.text2pic.BasePicInfo;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.utils.GlideImageLoader;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own click listener for all fifteen tiles and the callback target for
 * EasyPermissions results, rationale outcomes and the policy dialog.
 */
public class BackGroundActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks, Policy.PolicyClick {
    /**
     * Filled in by BackGroundActivity_ViewBinding when ButterKnife.bind runs; the id comes from
     * the com.luck.picture.lib R class, while every other id here uses me.dalretia.text2voice.R.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private ImageView iv_img1, iv_img2, iv_img3, iv_img4, iv_img5, iv_img6, iv_img7, iv_img8, iv_img9, iv_img10, iv_img11, iv_img12, iv_img13, iv_img14;
    private TextView tv_plus;
    /**
     * Request code that tells the picker's result apart from the STORAGE_PERM result in
     * onActivityResult.
     */
    private static final int REQUEST_IMAGEPICKER = 4;
    /**
     * Used both as the permission request code and as the request code of the app-settings dialog,
     * so it comes back in onActivityResult as well.
     */
    public static final int STORAGE_PERM = 126;
    private int myPointBalance = 0;
    /**
     * Handed unchanged to the permission request and to the settings dialog; no code in this class
     * assigns it.
     */
    private ArrayList<PermissionPolicy> list;
    /**
     * hasPermissions passes only when every entry is granted, so a missing read or write
     * permission sends the user down the request path.
     */
    private String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before ButterKnife.bind, because the binding looks up the
        // toolbar inside the window's decor view.
        setContentView(me.dalretia.text2voice.R.layout.activity_beijingtupian);
        ButterKnife.bind(this);
        toolbar.setTitle("设置背景图片");
        // Removes the extra start inset between the navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        // Going back this way closes the screen without touching BasePicInfo or YulanActivity.sv.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs after setContentView, because findViewById can only find views once the layout is
        // inflated.
        initView();
    }

    /**
     * Looks up the fourteen background tiles and the add button and routes all of their clicks to
     * onClick.
     */
    private void initView() {
        iv_img1 = findViewById(me.dalretia.text2voice.R.id.iv_img1);
        iv_img2 = findViewById(me.dalretia.text2voice.R.id.iv_img2);
        iv_img3 = findViewById(me.dalretia.text2voice.R.id.iv_img3);
        iv_img4 = findViewById(me.dalretia.text2voice.R.id.iv_img4);
        iv_img5 = findViewById(me.dalretia.text2voice.R.id.iv_img5);
        iv_img6 = findViewById(me.dalretia.text2voice.R.id.iv_img6);
        iv_img7 = findViewById(me.dalretia.text2voice.R.id.iv_img7);
        iv_img8 = findViewById(me.dalretia.text2voice.R.id.iv_img8);
        iv_img9 = findViewById(me.dalretia.text2voice.R.id.iv_img9);
        iv_img10 = findViewById(me.dalretia.text2voice.R.id.iv_img10);
        iv_img11 = findViewById(me.dalretia.text2voice.R.id.iv_img11);
        iv_img12 = findViewById(me.dalretia.text2voice.R.id.iv_img12);
        iv_img13 = findViewById(me.dalretia.text2voice.R.id.iv_img13);
        iv_img14 = findViewById(me.dalretia.text2voice.R.id.iv_img14);
        tv_plus = findViewById(me.dalretia.text2voice.R.id.tv_plus);
        iv_img1.setOnClickListener(this);
        iv_img2.setOnClickListener(this);
        iv_img3.setOnClickListener(this);
        iv_img4.setOnClickListener(this);
        iv_img5.setOnClickListener(this);
        iv_img6.setOnClickListener(this);
        iv_img7.setOnClickListener(this);
        iv_img8.setOnClickListener(this);
        iv_img9.setOnClickListener(this);
        iv_img10.setOnClickListener(this);
        iv_img11.setOnClickListener(this);
        iv_img12.setOnClickListener(this);
        iv_img13.setOnClickListener(this);
        iv_img14.setOnClickListener(this);
        tv_plus.setOnClickListener(this);
    }

    /**
     * 检测是否获得权限
     */
    @AfterPermissionGranted(STORAGE_PERM)
    public void getStoragePermission() {
        // EasyPermissions reruns this method after a grant only for the matching request code.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // These settings are reapplied to the instance from getInstance before every launch,
            // so the picker always opens in single-select mode with one cropped image.
            ImagePicker imagePicker = ImagePicker.getInstance();
            imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
            imagePicker.setShowCamera(true);  //显示拍照按钮
            imagePicker.setCrop(true);        //允许裁剪（单选才有效）
            imagePicker.setSaveRectangle(true); //是否按矩形区域保存
            imagePicker.setSelectLimit(1);    //选中数量限制
            imagePicker.setMultiMode(false);//是否单选

            // The chosen image comes back to onActivityResult under REQUEST_IMAGEPICKER.
            Intent intent = new Intent(this, ImageGridActivity.class);   //回调Activity需要执行
            startActivityForResult(intent, REQUEST_IMAGEPICKER);
        } else {
            // The second argument is the rationale text. The list field goes along with the call,
            // and a later grant is reported under STORAGE_PERM.
            EasyPermissions.requestPermissions(this, "文字", STORAGE_PERM, list, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and rerun the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onClick(View v) {
        // Each tile case follows the same steps: decode the drawable, record its id, set sv's
        // background from the same resource, then finish.
        switch (v.getId()) {
            case me.dalretia.text2voice.R.id.iv_img1:
                // The full-size decoded bitmap stays in BasePicInfo.bitmap for other screens to
                // read. The view background at the next step is set from the resource id, not from
                // this bitmap.
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.muwen);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.muwen;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.muwen);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img2:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.yangpizhi);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.yangpizhi;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.yangpizhi);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img3:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.jinshu);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.jinshu;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.jinshu);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img4:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.shuidi);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.shuidi;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.shuidi);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img5:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.xinxinxianglian);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.xinxinxianglian;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.xinxinxianglian);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img6:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.lvyiangran);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.lvyiangran;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.lvyiangran);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img7:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.menghuanxuehua);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.menghuanxuehua;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.menghuanxuehua);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img8:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.jiangyuechuju);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.jiangyuechuju;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.jiangyuechuju);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img9:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.bodiankatong);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.bodiankatong;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.bodiankatong);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img10:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.lantianbaiyun);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.lantianbaiyun;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.lantianbaiyun);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img11:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.yezhimei);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.yezhimei;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.yezhimei);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img12:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.danyaxuehua);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.danyaxuehua;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.danyaxuehua);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img13:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.huaijiuxiantiao);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.huaijiuxiantiao;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.huaijiuxiantiao);
                finish();
                break;
            case me.dalretia.text2voice.R.id.iv_img14:
                BasePicInfo.bitmap = BitmapFactory.decodeResource(this.getResources(), me.dalretia.text2voice.R.drawable.moshayanshi);
                BasePicInfo.bitmap_id = me.dalretia.text2voice.R.drawable.moshayanshi;
                YulanActivity.sv.setBackgroundResource(me.dalretia.text2voice.R.drawable.moshayanshi);
                finish();
                break;
            // The add button is the only case that leaves the screen open, since the picker's
            // result decides what happens next.
            case me.dalretia.text2voice.R.id.tv_plus:
                getStoragePermission();
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }

    /**
     * Subtracts i from the current user's score, so a negative i raises it; Conf.user must be
     * non-null.
     */
    private void changePoints(int i) {
        Conf.user.setScore(Conf.user.getScore()-i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // STORAGE_PERM arrives here after the user returns from the app-settings dialog. If the
        // permissions are now granted the picker opens directly; if not, getStoragePermission asks
        // again.
        if (requestCode == STORAGE_PERM) {
            if (EasyPermissions.hasPermissions(this, perms)) {
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
                imagePicker.setShowCamera(true);  //显示拍照按钮
                imagePicker.setCrop(true);        //允许裁剪（单选才有效）
                imagePicker.setSaveRectangle(true); //是否按矩形区域保存
                imagePicker.setSelectLimit(1);    //选中数量限制
                imagePicker.setMultiMode(false);//是否单选

                Intent intent = new Intent(this, ImageGridActivity.class);   //回调Activity需要执行
                startActivityForResult(intent, REQUEST_IMAGEPICKER);
            } else {
                getStoragePermission();
            }
        }
        // The picker result is handled only when an Intent came back; resultCode is not consulted.
        if (requestCode == REQUEST_IMAGEPICKER && data != null) {
            // The select limit is 1, so the first item is the only image read.
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            // At scale 0.8 a 1000x800 photo becomes 800x640; if the file cannot be decoded,
            // getSmallBitmap returns null.
            Bitmap bitmap = getSmallBitmap(images.get(0).path, 0.8);
            BasePicInfo.bitmap = bitmap;
            // The drawable wraps the scaled bitmap, which is the same object stored in
            // BasePicInfo.bitmap one line above.
            BitmapDrawable bd = new BitmapDrawable(bitmap);
            YulanActivity.sv.setBackgroundDrawable(bd);
            finish();
        }
    }

    /**
     * 读取一个缩放后的图片，限定图片大小，节省内存，得到小bitmap
     *
     * @param filePath
     * @return
     */
    public static Bitmap getSmallBitmap(String filePath, double scale) {

        // decodeFile returns null when the path is unreadable or not an image, and that null is
        // passed straight back to the caller.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        // Scales both axes by the same factor, which keeps the aspect ratio; values above 1
        // enlarge the image.
        bitmap = getBitmapZoom(bitmap, scale);
        if (bitmap == null) {
            return null;
        }
        // The quality-30 JPEG encoding goes only to an in-memory stream. The value returned is the
        // scaled bitmap from the step above.
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 压缩图片（缩放）
     *
     * @param bitmapSrc
     * @return
     */
    public static Bitmap getBitmapZoom(Bitmap bitmapSrc, double scale) {
        //得到图片的宽，高
        int width = bitmapSrc.getWidth();
        // Width and height cover the whole source, so the full image is scaled rather than a crop
        // of it.
        int height = bitmapSrc.getHeight();
        Matrix matrix = new Matrix();
        // A uniform factor gives, for example, 0.8 × 1000 = 800 and 0.8 × 800 = 640.
        matrix.postScale((float) scale, (float) scale); //长和宽放大缩小的比例
        // With filter set to true, pixels are smoothed while resampling instead of being picked by
        // nearest neighbour.
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmapSrc, 0, 0, width,
                height, matrix, true);
        // Prints the resulting size to standard output.
        System.out.println("新图片的尺寸：" + resizeBitmap.getWidth() + "," + resizeBitmap.getHeight());
        return resizeBitmap;
    }


    /**
     * Looks up the MediaStore DATA column for the given Uri and returns the first row's value. The
     * Uri must match at least one row, or reading an empty cursor after moveToFirst fails.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        //从cursor中获得正确的列索引值
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        //最后根据索引值获取图片路径
        return cursor.getString(column_index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action closes the screen, and the call still passes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Only when a permission was denied permanently does the settings dialog open; its result
        // comes back under STORAGE_PERM. A plain denial does nothing more.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show(STORAGE_PERM,this.list,this);
        }
    }

    /**
     * Cancelling the policy dialog needs no action here.
     */
    @Override
    public void policyCancelClick(int i) {

    }

    /**
     * Rationale outcomes need no handling; a later grant still reaches getStoragePermission
     * through the annotation.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }


}
