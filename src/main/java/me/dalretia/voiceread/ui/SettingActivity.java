/*
 * Shows reading settings as four switches, each mirrored to a boolean in the private "voiceread"
 * SharedPreferences file. onCreate binds the views, then initView sets up the toolbar, restores
 * each switch from its stored key, and attaches listeners that commit the new value on every
 * toggle. The float switch also shows or removes a floating window through Utils. The activity
 * itself is the click listener for the ll_hclipper row and the tv_floatD label, and onClick
 * dispatches these clicks by view id.
 */
package me.dalretia.voiceread.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.voiceread.utils.Utils;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
    @BindView(com.luck.picture.lib.R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_hclipper)
    LinearLayout ll_hclipper;
    @BindView(R.id.sc_hclipper)
    SwitchCompat sc_hclipper;
    @BindView(R.id.sc_clipper)
    SwitchCompat sc_clipper;
    @BindView(R.id.view_clipper)
    View view_clipper;
    @BindView(R.id.ll_clipper)
    LinearLayout ll_clipper;
    @BindView(R.id.tv_float)
    TextView tv_float;
    @BindView(R.id.sc_float)
    SwitchCompat sc_float;
    @BindView(R.id.tv_floatD)
    TextView tv_floatD;
    @BindView(R.id.sc_floatD)
    SwitchCompat sc_floatD;

    /**
     * Assigned in initView before any listener that writes to it is attached.
     */
    private SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding must follow setContentView, because the bound views are looked up in the layout
        // it inflates. initView then relies on every @BindView field being set.
        ButterKnife.bind(this);

        initView();
    }

    private void initView() {
        initToolbar(this, toolbar, "朗读设置");

        sp = getSharedPreferences("voiceread", Context.MODE_PRIVATE);

        // Restored before the sc_float listener is attached below, so setting the saved state here
        // neither rewrites the key nor calls showFloatWindow. The key defaults to false when it
        // was never written.
        if(sp.getBoolean("float",false)){
            sc_float.setChecked(true);
        }else{
            sc_float.setChecked(false);
        }

        if(sp.getBoolean("floatD",false)){
            sc_floatD.setChecked(true);
        }else{
            sc_floatD.setChecked(false);
        }


        // clipper defaults to true when the key has never been written, unlike float and floatD.
        if(sp.getBoolean("clipper",true)){
            sc_clipper.setChecked(true);
        }else{
            sc_clipper.setChecked(false);
        }

        ll_hclipper.setOnClickListener(this);
        // This listener is attached before the clipperTip restore below. Whenever that restore
        // changes the switch's state, it fires this listener, which commits the value just read
        // back to the same key.
        sc_hclipper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // commit writes synchronously and returns only after the change is saved,
                    // unlike apply.
                    sp.edit().putBoolean("clipperTip",true).commit();
                }else{
                    sp.edit().putBoolean("clipperTip",false).commit();
                }
            }
        });

        if(sp.getBoolean("clipperTip",true)){
            sc_hclipper.setChecked(true);
        }else{
            sc_hclipper.setChecked(false);
        }

        sc_float.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // sc_float.isChecked() equals isChecked here. Turning the switch on stores
                // float=true and then shows the floating window; turning it off stores false and
                // removes the window.
                if(sc_float.isChecked()){
                    sp.edit().putBoolean("float",true).commit();

                    Utils.showFloatWindow(SettingActivity.this);
                }else{
                    sp.edit().putBoolean("float",false).commit();
                    Utils.removeFloatView(SettingActivity.this);
                }
            }
        });

        sc_clipper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(sc_clipper.isChecked()){
                    sp.edit().putBoolean("clipper",true).commit();
                }else{
                    sp.edit().putBoolean("clipper",false).commit();
                }
            }
        });

        // floatD only records the flag. Nothing else happens when this switch is toggled.
        sc_floatD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(sc_floatD.isChecked()){
                    sp.edit().putBoolean("floatD",true).commit();
                }else{
                    sp.edit().putBoolean("floatD",false).commit();

                }
            }
        });

        // Clicks on tv_floatD go to onClick below.
        tv_floatD.setOnClickListener(this);
    }

    /** White title and a back arrow that closes the screen. */
    static void initToolbar(BaseActivity activity, Toolbar toolbar, String title) {
        // The title color is read from the resources of the activity passed in, and that same
        // activity is the one finished when the back arrow is tapped.
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(activity.getResources().getColor(R.color.white));
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Any id not listed falls through with no effect.
        switch (view.getId()){
            case R.id.ll_hclipper:
                // Tapping the row flips sc_hclipper, which fires its change listener and commits
                // clipperTip.
                if(sc_hclipper.isChecked()){
                    sc_hclipper.setChecked(false);
                }else{
                    sc_hclipper.setChecked(true);
                }
                break;
            case R.id.tv_float:
                if(sc_float.isChecked()){
                    sp.edit().putBoolean("float",true).commit();

                }else{
                    sp.edit().putBoolean("float",false).commit();
                    Utils.removeFloatView(this);
                }
                break;

            case R.id.tv_floatD:
                // Stores the switch's current checked state under floatD without changing the
                // switch.
                if(sc_floatD.isChecked()){
                    sp.edit().putBoolean("floatD",true).commit();

                }else{
                    sp.edit().putBoolean("floatD",false).commit();

                }
                break;
        }
    }
}
