/*
 * Shows a preview of the text in content, lets the user style it, then renders the styled text to
 * an image and saves it. onCreate binds the toolbar, looks up views in initView, and wires colour
 * pickers and seek bars that write each choice into static BasePicInfo fields while applying it to
 * tv_content at once. onClick opens or closes one settings panel at a time, using a single show
 * flag shared by every panel button. The 生成 menu item checks text length against login and VIP
 * state, draws a bitmap through Tools and writes it as a PNG. It then hands text, bitmap, path and
 * name to ShengChengActivity through that class's static fields before starting it.
 */
package me.dalretia.text2pic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.dalretia.text2pic.BasePicInfo;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.utils.AESUtils;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Tools;

import org.json.JSONObject;

public class YulanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Formats the save time into the PNG file name. The pattern uses underscores instead of
     * colons, and two saves in the same second get the same name, so the later write replaces the
     * earlier file.
     */
    private SimpleDateFormat sdf = new
            SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    /**
     * Static text to preview. It must be set before this activity is created, because onCreate
     * copies it into tv_content only once, and the 50-character check in onOptionsItemSelected
     * reads this field rather than tv_content.
     */
    public static String content = "";
    private Date date;
    private String img_name;
    private Date date2;
    /**
     * Filled in by YulanActivity_ViewBinding when ButterKnife.bind runs, using the toolbar id from
     * the picture library's R class.
     */
    @BindView(com.luck.picture.lib.R.id.toolbar)
    Toolbar toolbar;

    /**
     * Static, so the preview view is reachable without an instance; initView reassigns it every
     * time an instance is created.
     */
    public static TextView tv_content;
    private TextView tv_textSize;
    private TextView tv_textColor;
    private TextView tv_background;
    private ColorPicker picker;
    public static ScrollView sv;
    private ColorPicker picker2;
    private SVBar svBar;
    private OpacityBar opacityBar;
    private SVBar svBar2;
    private OpacityBar opacityBar2;
    private LinearLayout ll_bj;
    private TextView tv_background_img;
    private SeekBar sb;
    private SeekBar sb2;
    private TextView tv_line;
    private LinearLayout ll_ztdx;
    private LinearLayout ll_ztys;
    private TextView tv_size;
    private TextView tv_font;
    private LinearLayout ll_ziti;
    private LinearLayout ll_jiacu;
    private LinearLayout ll_moren;
    private LinearLayout ll_fzjhjt;
    private LinearLayout rl;
    private TextView tv_erweima;
    private Tools tools;
    private String ewm_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tp_yulan);
        // Must come before the toolbar calls below, since toolbar stays null until the binding
        // fills it.
        ButterKnife.bind(this);
        toolbar.setTitle("预览");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initView has to run first: every picker, bar and text view used below is null until it
        // looks them up.
        initView();
        date2 = new Date();

        // Resets the shared font state to the default typeface each time the preview opens, the
        // same values the ll_moren choice sets.
        BasePicInfo.tf = null;
        BasePicInfo.font = "默认";
        Typeface tf = Typeface.createFromFile(Tools.STORE_TYPEFACE_POSITION + "fzjhjt.otf");
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker2.addSVBar(svBar2);
        picker2.addOpacityBar(opacityBar2);
        // Each font colour change is stored in BasePicInfo.fontColor and shown at once on
        // tv_content and in the title.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                BasePicInfo.fontColor = color;
                getSupportActionBar().setTitle("字体颜色：" + color);
                tv_content.setTextColor(color);
            }
        });
        // The background colour goes to both the text view and the scroll view, and
        // BasePicInfo.bitmap is set to null so the shared state keeps the colour without a bitmap.
        picker2.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                BasePicInfo.backgroundColor = color;
                getSupportActionBar().setTitle("背景颜色：" + color);
                tv_content.setBackgroundColor(color);
                sv.setBackgroundColor(color);
                BasePicInfo.bitmap = null;
            }
        });
        // Progress maps to size by adding 15, so progress 0 gives 15 and progress 10 gives 25; the
        // tv_daxiao case undoes the same offset.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                getSupportActionBar().setTitle("字体大小：" + (i + 15));
                BasePicInfo.fontSize = i + 15;
                tv_content.setTextSize(i + 15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Progress is used directly as extra line spacing with a multiplier of 1, so progress 8
        // adds 8 pixels to the normal line height.
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                getSupportActionBar().setTitle("行间距：" + i);
                BasePicInfo.fontLineSize = i;
                tv_content.setLineSpacing(i, 1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        tv_textSize.setOnClickListener(this);
        tv_textColor.setOnClickListener(this);
        tv_background.setOnClickListener(this);
        tv_content.setText(content);
        tools = new Tools(this);
    }


    /**
     * Looks up the views by id, registers this activity as their click listener, then sizes the
     * preview from the shared BasePicInfo width and height.
     */
    private void initView() {
        WindowManager wm = (WindowManager) this.getSystemService(Context
                .WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        BasePicInfo.bitmap = null;
        tv_content = findViewById(R.id.tv_neirong);
        rl = findViewById(R.id.rl);
        tv_textSize = findViewById(R.id.tv_daxiao);
        tv_textColor = findViewById(R.id.tv_yanse);
        tv_background = findViewById(R.id.tv_beijing);
        tv_size = findViewById(R.id.tv_chicun);
        tv_font = findViewById(R.id.tv_ziti);
        tv_line = findViewById(R.id.tv_jianju);
        sb = findViewById(R.id.rangebar1);
        sb2 = findViewById(R.id.rangebar2);
        ll_ztdx = findViewById(R.id.ll_ztdx);
        ll_jiacu = findViewById(R.id.ll_jiacu);
        ll_ztys = findViewById(R.id.ll_ztys);
        picker = findViewById(R.id.picker);
        svBar = findViewById(R.id.svbar);
        opacityBar = findViewById(R.id.opacitybar);
        picker2 = findViewById(R.id.picker2);
        svBar2 = findViewById(R.id.svbar2);
        opacityBar2 = findViewById(R.id.opacitybar2);
        ll_bj = findViewById(R.id.ll_bj);
        tv_background_img = findViewById(R.id.tv_bjt);
        tv_background_img.setOnClickListener(this);
        sv = findViewById(R.id.sv);
        tv_line.setOnClickListener(this);
        tv_size.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        // Width always comes from BasePicInfo. Height is applied only when positive, so a height
        // of 0 leaves the layout's own height. After a save, onOptionsItemSelected writes the
        // measured size back, so the next preview reuses it.
        tv_content.setWidth(BasePicInfo.width);
        if (BasePicInfo.height > 0) {
            tv_content.setHeight(BasePicInfo.height);
        }

        tv_font.setOnClickListener(this);
        ll_ziti = findViewById(R.id.ll_ziti);
        ll_moren = findViewById(R.id.ll_moren);
        ll_fzjhjt = findViewById(R.id.ll_fzjhjt);
        ll_moren.setOnClickListener(this);
        ll_jiacu.setOnClickListener(this);
        ll_fzjhjt.setOnClickListener(this);
        tv_erweima = findViewById(R.id.tv_erweima);
        tv_erweima.setOnClickListener(this);
    }

    /**
     * The 生成 item is added without an id, so onOptionsItemSelected has to recognise it by its
     * title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("生成").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else if (item.getTitle().equals("生成")) {
            // Only text longer than 50 characters after trimming is gated. 50 characters pass for
            // everyone; 51 need a logged-in user with VIP. Otherwise a toast appears and returning
            // true ends handling without generating.
            if (content.trim().length() > 50) {
                if (Conf.user == null) {
                    ToastUtil.showToast(this, "字数大于50字，请登录~");
                    return true;
                } else if (Conf.user != null && !Conf.VIP) {
                    ToastUtil.showToast(this, "字数大于50字需要开通VIP~");
                    return true;
                }
            }
            // ShengChengActivity receives its results through static fields, so all of them are
            // set before startActivity at the end.
            ShengChengActivity.content = tv_content.getText().toString();
            BasePicInfo.width = tv_content.getWidth();
            BasePicInfo.height = tv_content.getHeight();
            // The bitmap is drawn from the current text, font size, measured view size and
            // background colour.
            Bitmap bitmap = tools.getNewBitMap(tv_content.getText().toString(), BasePicInfo.fontSize, tv_content.getWidth(), tv_content.getHeight(), BasePicInfo.backgroundColor);
            ShengChengActivity.bitmap = bitmap;
            try {
                date = new Date();
                img_name = sdf.format(date);
                // The PNG goes into the same directory as the font files. If opening the stream
                // throws, url and name keep their earlier values, the exception is only printed,
                // and ShengChengActivity still starts.
                FileOutputStream fos = new FileOutputStream(Tools.STORE_TYPEFACE_POSITION + img_name + ".png");
                ShengChengActivity.url = Tools.STORE_TYPEFACE_POSITION + img_name + ".png";
                ShengChengActivity.name = img_name + ".png";
                // PNG is lossless, so the quality value 90 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(new Intent(this, ShengChengActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The panel buttons (tv_daxiao, tv_jianju, tv_yanse, tv_beijing, tv_ziti) show their own
        // panel and hide the others, or hide every panel if show is already true. Because show is
        // shared, tapping a second button while a panel is open closes everything, and a further
        // tap opens the new panel.
        switch (v.getId()) {
            case R.id.ll_fzjhjt:
                // Loads the font file from storage on every tap. The result becomes the shared
                // BasePicInfo.tf, and the font panel closes.
                BasePicInfo.tf = Typeface.createFromFile(Tools.STORE_TYPEFACE_POSITION + "fzjhjt.otf");
                BasePicInfo.font = "方正经黑简体";
                tv_content.setTypeface(BasePicInfo.tf);
                ll_ziti.setVisibility(View.GONE);
                show = false;
                break;
            case R.id.ll_jiacu:
                // Switches between normal and bold on the current typeface. Picking a font does
                // not reset isBold, so the flag keeps its last state.
                if (isBold) {
                    tv_content.setTypeface(BasePicInfo.tf, Typeface.NORMAL);
                } else {
                    tv_content.setTypeface(BasePicInfo.tf, Typeface.BOLD);
                }
                isBold = !isBold;
                break;
            case R.id.ll_moren:
                BasePicInfo.tf = null;
                BasePicInfo.font = "默认";
                tv_content.setTypeface(null);
                ll_ziti.setVisibility(View.GONE);
                show = false;
                break;
            // Tapping the background areas or the text itself closes every panel and restores the
            // plain title.
            case R.id.rl:
                sb.setVisibility(View.GONE);
                sb2.setVisibility(View.GONE);
                ll_ztys.setVisibility(View.GONE);
                ll_bj.setVisibility(View.GONE);
                ll_ziti.setVisibility(View.GONE);
                show = false;
                getSupportActionBar().setTitle("预览");
                break;
            case R.id.sv:
                sb.setVisibility(View.GONE);
                sb2.setVisibility(View.GONE);
                ll_ztys.setVisibility(View.GONE);
                ll_bj.setVisibility(View.GONE);
                ll_ziti.setVisibility(View.GONE);
                show = false;
                getSupportActionBar().setTitle("预览");
                break;
            case R.id.tv_bjt:
                sb.setVisibility(View.GONE);
                sb2.setVisibility(View.GONE);
                ll_ztys.setVisibility(View.GONE);
                ll_bj.setVisibility(View.GONE);
                ll_ziti.setVisibility(View.GONE);
                show = false;
                startActivity(new Intent(this, BackGroundActivity.class));
                break;
            case R.id.tv_daxiao:
                if (show) {
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("预览");
                } else {
                    sb.setVisibility(View.VISIBLE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("字体大小：" + BasePicInfo.fontSize);
                    // A fontSize of 20 sets progress 5. If the progress actually changes, the
                    // listener applies 15 + 5 = 20 to the view again.
                    sb.setProgress(BasePicInfo.fontSize - 15);
                }
                show = !show;
                break;
            case R.id.tv_erweima:
                // Builds an encrypted payload of the current style settings; the result is not used yet.
                Map<String, Object> map = new HashMap<>();
                map.put("content", tv_content.getText().toString());
                map.put("fontSize", BasePicInfo.fontSize);
                map.put("width", tv_content.getWidth());
                map.put("height", tv_content.getHeight());
                map.put("backgroundColor", BasePicInfo.backgroundColor);
                map.put("fontLineSize", BasePicInfo.fontLineSize);
                map.put("bitmap", BasePicInfo.bitmap_id);
                map.put("fontColor", BasePicInfo.fontColor);
                map.put("tf", BasePicInfo.tf);
                map.put("waterMark", BasePicInfo.waterMark);
                JSONObject jsonObject = new JSONObject(map);
                AESUtils.encrypt(BasePicInfo.miyao, jsonObject.toString());
                String androidId = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                long time = System.currentTimeMillis();
                break;
            case R.id.tv_jianju:
                if (show) {
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("预览");
                } else {
                    sb2.setVisibility(View.VISIBLE);
                    sb.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("行间距：" + BasePicInfo.fontLineSize);
                    // Progress equals the stored line spacing, with no offset.
                    sb2.setProgress(BasePicInfo.fontLineSize);
                }
                show = !show;
                break;
            case R.id.tv_neirong:
                sb.setVisibility(View.GONE);
                sb2.setVisibility(View.GONE);
                ll_ztys.setVisibility(View.GONE);
                ll_bj.setVisibility(View.GONE);
                ll_ziti.setVisibility(View.GONE);
                show = false;
                getSupportActionBar().setTitle("预览");
                break;
            case R.id.tv_yanse:
                if (show) {
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("预览");
                } else {
                    ll_ztys.setVisibility(View.VISIBLE);
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    // The colour appears as its signed int; for example, opaque black shows as
                    // -16777216.
                    getSupportActionBar().setTitle("字体颜色：" + BasePicInfo.fontColor);
                }
                show = !show;
                break;
            case R.id.tv_beijing:
                if (show) {
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("预览");
                } else {
                    ll_bj.setVisibility(View.VISIBLE);
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("背景颜色：" + BasePicInfo.backgroundColor);
                }
                show = !show;
                break;
            case R.id.tv_ziti:
                if (show) {
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    ll_ziti.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("预览");
                } else {
                    ll_ziti.setVisibility(View.VISIBLE);
                    sb.setVisibility(View.GONE);
                    sb2.setVisibility(View.GONE);
                    ll_ztys.setVisibility(View.GONE);
                    ll_bj.setVisibility(View.GONE);
                    getSupportActionBar().setTitle("字体：" + BasePicInfo.font);
                }
                show = !show;
                break;
        }


    }

    /**
     * One flag shared by all panel buttons: true while a panel opened through them is showing.
     * Taps on the background, the text, the font choices and tv_bjt set it to false.
     */
    private boolean show = false;
    /**
     * Bold state of tv_content, flipped by each ll_jiacu tap.
     */
    private boolean isBold = false;
}
