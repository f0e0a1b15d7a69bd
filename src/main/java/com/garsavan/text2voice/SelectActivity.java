/*
 * Shows a single-choice list of voice options and hands the picked one back to the caller as an
 * activity result. The caller passes a "type" extra. initView uses it to fill the shared list of
 * Select items, either from paired entry and value string arrays or from the numbers 0 through
 * 100. It checks the item whose value equals the matching current setting in BaseVoiceInfo. A tap
 * returns the item's name and value under "key" and "value" with a per-type result code from 0 to
 * 4. Leaving through the home button or the back key returns code 2015 instead.
 */
package com.garsavan.text2voice;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garsavan.adapter.SelectAdapter;
import com.garsavan.text2pic.entity.Select;
import com.garsavan.text2pic.tools.BaseVoiceInfo;
import com.garsavan.text2pic.view.SystemBarTintManager;

import java.util.ArrayList;

import me.dalretia.text2voice.R;

public class SelectActivity extends SherlockActivity implements AdapterView.OnItemClickListener{

	private ListView lv;
	private Intent intent;
	/**
	 * Each entries array holds the labels shown in the list, and the matching values array holds
	 * the stored values. They are paired by index, so entry i always goes with value i.
	 */
	private String[] mCloudVoicersEntries;
	private String[] mCloudVoicersValue ;
	private String[] mEmotEntries;
	private String[] mEmotValue ;
	private String[] mStreamEntries;
	private String[] mStreamValue ;
	private String[] mLanguageEntries;
	private String[] mLanguageValue ;
	/**
	 * Backs the adapter. It is filled once in initView and indexed by the tapped position in
	 * onItemClick.
	 */
	private ArrayList<Select> lists = new ArrayList<Select>();
	private SelectAdapter adapter;
	/**
	 * Overwritten from the launching intent in initView, so this default only lasts until then.
	 */
	private String type = "fayinren";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		initStatus();
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setTitle("选择");
		//设置返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);  
		getSupportActionBar().setBackgroundDrawable(dw);  
		// Runs after the generic title is set, so the type-specific title chosen in initView
		// replaces it.
		initView();
	}
	
	/**
	 * On KitKat and later, makes the status bar translucent and has the tint manager paint the
	 * global background colour behind it. Older versions keep the default bar.
	 */
	private void initStatus() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
		       Window window = getWindow();
		       window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		       
		       SystemBarTintManager tintManager = new SystemBarTintManager(this);
		       // enable status bar tint
		       tintManager.setStatusBarTintEnabled(true);
		        tintManager.setStatusBarTintResource(R.color.global_bg);
		        // 设置状态栏背景颜色
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The home button returns code 2015 with an empty intent, which is distinct from the codes
		// 0 to 4 that a choice returns.
		if(item.getItemId() == android.R.id.home){
			Intent intent = new Intent();
			setResult(2015,intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	private void initView() {
		intent = getIntent();
		// This extra decides both which list is built below and which result code onItemClick
		// sends.
		type = intent.getExtras().getString("type");
		lv = (ListView) findViewById(R.id.lv);
		// The adapter is attached while the list is still empty. Each branch below calls
		// notifyDataSetChanged after filling it.
		adapter = new SelectAdapter(this, lists);
		lv.setAdapter(adapter);
		mCloudVoicersEntries = getResources().getStringArray(R.array.voicer_cloud_entries);
        mCloudVoicersValue = getResources().getStringArray(R.array.voicer_cloud_values);
        mEmotEntries = getResources().getStringArray(R.array.emot_entries);
        mEmotValue = getResources().getStringArray(R.array.emot_values);
        mStreamEntries = getResources().getStringArray(R.array.stream_entries);
        mStreamValue = getResources().getStringArray(R.array.stream_values);
        mLanguageEntries=getResources().getStringArray(R.array.language_entries);
        mLanguageValue=getResources().getStringArray(R.array.language_values);
        if(type.equals("fayinren")){
        	getSupportActionBar().setTitle("选择发音人");
        	// The values array is read at the same index as the entries array, so it must be at
        	// least as long.
        	for(int i = 0; i < mCloudVoicersEntries.length; i++){
        		Select select = new Select();
        		select.setName(mCloudVoicersEntries[i]);
        		select.setValue(mCloudVoicersValue[i]);
        		// An item is checked when its value string equals the current setting. If nothing
        		// matches, no item is checked.
        		if(BaseVoiceInfo.fayinren.equals(select.getValue())){
        			select.setSelect(true);
        		}else{
        			select.setSelect(false);
        		}
        		lists.add(select);
        	}
        	adapter.notifyDataSetChanged();
        }else if(type.equals("qinggan")){
        	getSupportActionBar().setTitle("选择情感");
        	for(int i = 0; i < mEmotEntries.length; i++){
        		Select select = new Select();
        		select.setName(mEmotEntries[i]);
        		select.setValue(mEmotValue[i]);
        		if(BaseVoiceInfo.qinggan.equals(select.getValue())){
        			select.setSelect(true);
        		}else{
        			select.setSelect(false);
        		}
        		lists.add(select);
        	}
        	adapter.notifyDataSetChanged();
        }else if(type.equals("yindiao")){
        	getSupportActionBar().setTitle("选择音调");
        	// Builds 101 items whose names and values are "0" to "100". For example, if
        	// BaseVoiceInfo.yindiao is "50", the item at position 50 is the one checked.
        	for(int i = 0; i < 101; i++){
        		Select select = new Select();
        		select.setName(i + "");
        		select.setValue(i + "");
        		if(BaseVoiceInfo.yindiao.equals(select.getValue())){
        			select.setSelect(true);
        		}else{
        			select.setSelect(false);
        		}
        		lists.add(select);
        	}
        	adapter.notifyDataSetChanged();
        }else if(type.equals("yinliang")){
        	getSupportActionBar().setTitle("选择音量");
        	// Same 0 to 100 range as the branch above, compared against BaseVoiceInfo.yinliang.
        	for(int i = 0; i < 101; i++){
        		Select select = new Select();
        		select.setName(i + "");
        		select.setValue(i + "");
        		if(BaseVoiceInfo.yinliang.equals(select.getValue())){
        			select.setSelect(true);
        		}else{
        			select.setSelect(false);
        		}
        		lists.add(select);
        	}
        	adapter.notifyDataSetChanged();
        }else if(type.equals("yinpinliu")){
        	getSupportActionBar().setTitle("选择音频流类型");
        	for(int i = 0; i < mStreamEntries.length; i++){
        		Select select = new Select();
        		select.setName(mStreamEntries[i]);
        		select.setValue(mStreamValue[i]);
        		if(BaseVoiceInfo.yinpinliu.equals(select.getValue())){
        			select.setSelect(true);
        		}else{
        			select.setSelect(false);
        		}
        		lists.add(select);
        	}
        	adapter.notifyDataSetChanged();
        }
        
        
        // Registered after the list is filled, so any tap refers to a populated position.
        lv.setOnItemClickListener(this);
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.putExtra("key", lists.get(position).getName());
		intent.putExtra("value", lists.get(position).getValue());
		if(type.equals("fayinren")){
			setResult(0,intent);
		}else if(type.equals("qinggan")){
			setResult(1,intent);
		}else if(type.equals("yindiao")){
			setResult(2,intent);
		}else if(type.equals("yinliang")){
			setResult(3,intent);
		}else if(type.equals("yinpinliu")){
			setResult(4,intent);
		}
		finish();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key, on release, returns the same 2015 code as the home button.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			setResult(2015,intent);
			finish();
		}
		
		return super.onKeyUp(keyCode, event);
	}

}
