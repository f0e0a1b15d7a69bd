package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.baidu.mobstat.StatService;
import com.polites.android.GestureImageView;

import java.io.File;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class ErWeiMaActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance and keeps its value after this activity finishes;
	 * onCreate passes it to the image view.
	 */
	public static Bitmap bitmap; //全局
	/**
	 * Filesystem path of the image to share; it is wrapped in a File when the share item is
	 * tapped, so it must be set by then.
	 */
	public static String url;
	
	private GestureImageView giv;
	Toolbar toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_erweima);
		ButterKnife.bind(this);
		setSupportActionBar(toolbar);
		initStatus();
		giv = findViewById(R.id.image);
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		giv.setImageBitmap(bitmap);
	}
	private void initStatus(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
			);

	        SystemBarTintManager tintManager = new SystemBarTintManager(this);
	        tintManager.setStatusBarTintEnabled(true);
	        tintManager.setStatusBarTintResource(R.color.global_bg);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id, so onOptionsItemSelected recognises it by comparing titles; both
		// literals must stay identical.
		menu.add("分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			finish();
		}else if(item.getTitle().equals("分享")){
			// Records a share event with count 1 in Baidu statistics before the intent is built.
			StatService.onEvent(this, "fxewm", "分享二维码", 1);
			//分享
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			File f = new File(url);
			intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
			// The chooser, titled with this activity's title, lets the user pick the receiving
			// app.
			startActivity(Intent.createChooser(intent, getTitle()));
		}
		// Both branches fall through to the superclass, which receives the item as well.
		return super.onOptionsItemSelected(item);
	}
}
