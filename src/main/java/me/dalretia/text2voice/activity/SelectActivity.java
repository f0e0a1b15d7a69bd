/*
 * Shows a single-choice list for one voice setting, picked by the "type" extra, and returns the
 * tapped item through setResult. initView builds Select items from paired resource arrays, or from
 * the numbers 0 to 100. It marks the item whose value matches the current BaseVoiceInfo setting.
 * onItemClick sends the item's name and value under a result code that depends on the type.
 * Leaving through the home button or the back key returns code 2015 with no extras.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.SelectAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.Select;
import me.dalretia.text2voice.utils.BaseVoiceInfo;

public class SelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled by ButterKnife.bind in onCreate, so it is null before that call.
     */
    @BindView(R.id.toolbar)Toolbar toolbar;

    private ListView lv;

    private SelectAdapter adapter;
    /**
     * Each entries array pairs with the values array of the same name by index, so each pair must
     * be the same length or the loop over entries goes out of bounds.
     */
    private String[] mCloudVoicersEntries;
    private String[] mCloudVoicersValue;
    private String[] mEmotEntries;
    private String[] mEmotValue;
    private String[] mStreamEntries;
    private String[] mStreamValue;
    private String[] mLanguageEntries;
    private String[] mLanguageValue;
    private String[] mFadingEntries;
    private String[] mFadingValue;
    /**
     * Backs the adapter; initView fills it once and then calls notifyDataSetChanged.
     */
    private ArrayList<Select> lists = new ArrayList<Select>();

    /**
     * Replaced in initView by the "type" extra; onItemClick branches on this value again to choose
     * the result code.
     */
    private String type = "fayinren";
    private Intent intent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        ButterKnife.bind(this);
        toolbar.setTitle("选择");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Code 2015 with an empty intent is what the caller gets when the user leaves without
            // choosing.
            setResult(2015,new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The starting intent must carry extras with a non-null "type" string, since the extras and
     * type are dereferenced with no null check.
     */
    private void initView() {
        intent = getIntent();
        Bundle b = intent.getExtras();
        type = b.getString("type");

        lv = findViewById(R.id.lv);
        adapter = new SelectAdapter(this, lists);
        lv.setAdapter(adapter);
        mCloudVoicersEntries = getResources().getStringArray(R.array.voicer_cloud_entries);
        mCloudVoicersValue = getResources().getStringArray(R.array.voicer_cloud_values);
        mEmotEntries = getResources().getStringArray(R.array.emot_entries);
        mEmotValue = getResources().getStringArray(R.array.emot_values);
        mStreamEntries = getResources().getStringArray(R.array.stream_entries);
        mStreamValue = getResources().getStringArray(R.array.stream_values);
        mLanguageEntries = getResources().getStringArray(R.array.language_entries);
        mLanguageValue = getResources().getStringArray(R.array.language_values);
        mFadingEntries = getResources().getStringArray(R.array.fading_entries);
        mFadingValue = getResources().getStringArray(R.array.fading_values);
        // Each branch sets the title and marks the item whose value equals the current setting. A
        // type that matches no branch leaves the list empty.
        if (type.equals("fayinren")) {
            getSupportActionBar().setTitle("选择发音人");
            for (int i = 0; i < mCloudVoicersEntries.length; i++) {
                Select select = new Select();
                select.setName(mCloudVoicersEntries[i]);
                select.setValue(mCloudVoicersValue[i]);
                // The match is exact string equality on the stored value, so at most one item per
                // list is flagged.
                if (BaseVoiceInfo.fayinren.equals(select.getValue())) {
                    select.setSelect(true);
                } else {
                    select.setSelect(false);
                }
                lists.add(select);
            }
            adapter.notifyDataSetChanged();
        } else if (type.equals("qinggan")) {
            getSupportActionBar().setTitle("选择情感");
            for (int i = 0; i < mEmotEntries.length; i++) {
                Select select = new Select();
                select.setName(mEmotEntries[i]);
                select.setValue(mEmotValue[i]);
                if (BaseVoiceInfo.qinggan.equals(select.getValue())) {
                    select.setSelect(true);
                } else {
                    select.setSelect(false);
                }
                lists.add(select);
            }
            adapter.notifyDataSetChanged();
        } else if (type.equals("yindiao")) {
            getSupportActionBar().setTitle("选择音调");
            // Builds 101 items, 0 to 100, whose name and value are the same decimal string. For
            // example, if BaseVoiceInfo.yindiao is "50", the 51st row (index 50) is marked.
            for (int i = 0; i < 101; i++) {
                Select select = new Select();
                select.setName("" + i);
                select.setValue("" + i);
                if (BaseVoiceInfo.yindiao.equals(select.getValue())) {
                    select.setSelect(true);
                } else {
                    select.setSelect(false);
                }
                lists.add(select);
            }
            adapter.notifyDataSetChanged();
        } else if (type.equals("yinliang")) {
            getSupportActionBar().setTitle("选择音量");
            for (int i = 0; i < 101; i++) {
                Select select = new Select();
                select.setName("" + i);
                select.setValue("" + i);
                if (BaseVoiceInfo.yinliang.equals(select.getValue())) {
                    select.setSelect(true);
                } else {
                    select.setSelect(false);
                }
                lists.add(select);

            }
            adapter.notifyDataSetChanged();

        } else if (type.equals("yusu")) {
            getSupportActionBar().setTitle("选择语速");
            for (int i = 0; i < 101; i++) {
                Select select = new Select();
                select.setName("" + i);
                select.setValue("" + i);
                if (BaseVoiceInfo.yusu.equals(select.getValue())) {
                    select.setSelect(true);
                } else {
                    select.setSelect(false);
                }
                lists.add(select);
            }
            adapter.notifyDataSetChanged();
        } else if (type.equals("yinpinliu")) {
            getSupportActionBar().setTitle("选择音频流类型");
            for (int i = 0; i < mStreamEntries.length; i++) {
                Select select = new Select();
                select.setName(mStreamEntries[i]);
                select.setValue(mStreamValue[i]);
                if (BaseVoiceInfo.yinpinliu.equals(select.getValue())) {
                    select.setSelect(true);
                } else {
                    select.setSelect(false);
                }
                lists.add(select);
            }
            adapter.notifyDataSetChanged();
        } else if (type.equals("fading")) {
            getSupportActionBar().setTitle("是否音频淡入淡出");
            for (int i = 0; i < mFadingEntries.length; i++) {
                Select select = new Select();
                select.setName(mFadingEntries[i]);
                select.setValue(mFadingValue[i]);
                lists.add(select);
            }
            adapter.notifyDataSetChanged();
        }

        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An item whose value contains "text2voice" ignores the tap: no result is set and the
        // screen stays open.
        if (lists.get(position).getValue().contains("text2voice")) {
            return;
        }
        Intent intent = new Intent();
        // The caller reads the display name under "key" and the stored value under "value".
        intent.putExtra("key", lists.get(position).getName());
        intent.putExtra("value", lists.get(position).getValue());
        // Result codes by type: fayinren 0, qinggan 1, yindiao 2, yinliang 3, yinpinliu 4, yusu 5,
        // fading 7. Any other type sets no result before finish().
        if (type.equals("fayinren")) {
            setResult(0, intent);
        } else if (type.equals("qinggan")) {
            setResult(1, intent);
        } else if (type.equals("yindiao")) {
            setResult(2, intent);
        } else if (type.equals("yinliang")) {
            setResult(3, intent);
        } else if (type.equals("yusu")) {
            setResult(5, intent);
        } else if (type.equals("yinpinliu")) {
            setResult(4, intent);
        }else if (type.equals("fading")){
            setResult(7, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts on key up, not key down. It sets the same 2015 cancel code as the home button
        // before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(2015,new Intent());
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
