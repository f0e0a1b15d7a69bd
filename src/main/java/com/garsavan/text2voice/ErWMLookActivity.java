/*
 * Handles the text decoded from a QR code, read from the static result field that the launching
 * screen sets. That text is looked up as the key of a Code record in the cloud store. On a match,
 * PlayActivity opens with the first record's key as the url extra and this screen closes. No match
 * leaves the screen open with no message. A null result or a query error shows a toast. The resume
 * and pause hooks only report page visits to the stats service.
 */
package com.garsavan.text2voice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.baidu.mobstat.StatService;
import com.google.zxing.Result;
import com.loopj.android.http.AsyncHttpClient;
import com.polites.android.GestureImageView;
import com.garsavan.text2pic.entity.Code;
import com.garsavan.text2pic.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.dalretia.text2voice.R;

public class ErWMLookActivity extends SherlockActivity{ 
	/**
	 * These fields are static so another screen can hand over the image and the decoded result
	 * before starting this one. They keep their values for the life of the process until
	 * overwritten.
	 */
	public static Bitmap bit_code;
	private TextView tv_code;
	public static GestureImageView giv;
	public static Result result; 
	private Bitmap getBitmap;
	private Tools tool;
	private String img_name;
	private Date date;
	/**
	 * The pattern gives a timestamp that uses underscores instead of colons, so it can be used in
	 * a file name.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");//日期格式  
	private AsyncHttpClient client = new AsyncHttpClient();
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ewm_look);
		date = new Date();//初始化date
		giv = (GestureImageView) findViewById(R.id.image);
		img_name = sdf.format(date);  
		tv_code = (TextView) findViewById(R.id.tv_code);
		if(result==null){
			Toast.makeText(this, "无法识别", 1000).show();
		}else{
			BmobQuery<Code> query = new BmobQuery<Code>();
			// Filters on equality of the key column with result.toString(), which for a zxing
			// Result is the decoded text.
			query.addWhereEqualTo("key", result.toString());
			query.findObjects(this, new FindListener<Code>() {
				@Override
				public void onSuccess(List<Code> mobject) {
					// Only the first matching record is used, and an empty list does nothing.
					if(!mobject.isEmpty()){
						Code code1 = mobject.get(0);
						Intent intent = new Intent(ErWMLookActivity.this, PlayActivity.class);
						intent.putExtra("url", code1.getKey());
						startActivity(intent);
						finish();
					}
				}

				@Override
				public void onError(int arg0, String arg1) {
					Toast.makeText(ErWMLookActivity.this, "无法识别: " + arg1, Toast.LENGTH_SHORT).show();
				}

			});
		}
		
	}  

	
	@Override
    protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the stats service can time the visit to this page.
		StatService.onResume(this);
		
	};
	@Override
	protected void onPause(){
		super.onPause();
		StatService.onPause(this);
		
	}; 
}
