/*
 * Shows an about screen with the app description and version. onCreate inflates the layout, tints
 * the status bar on KitKat and later, and fills a TextView with HTML text. It then styles the
 * action bar with an up arrow that closes the screen. onResume and onPause report the page's
 * visible time to Baidu mobile statistics through StatService.
 */
package me.dalretia.text2voice.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class AboutActivity extends BaseActivity {
	private TextView tv_about;
	private String content = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initStatus();
		initView();
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setTitle("关于");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
	}
	/**
	 * The text is HTML, so line breaks are <br> tags and the group link is an anchor. The version
	 * string from Tools.getVersion is appended after the trailing spaces, followed by one more
	 * <br>.
	 */
	private void initView(){
		tv_about = findViewById(R.id.tv_about);
		content = "    文字转语音APP，致力于做国内最专业的专注于文字转语音服务的产品。专注文字转语音核心功能。"+
		"<br>目前支持：自定义语音发音人、情感、音量、语速、音量、音调、音频流类型等。"+
		"<br>支持自定义合成背景音乐、即将支持音频格式转换等功能。"+
		"<br>拥有多达19个不同发音人，支持普通话、粤语、英语、四川话、东北话、河南话、湖南话、陕西话、台湾普通话等。"+
		"<br>发音人有男青、女青、男童、女童、男老等阶段，支持情感阅读，"+
		"<br>支持正常、高兴、悲伤、生气等情感"+
		"<br>支持保存音频到本地、支持试听、支持云端存储音频、支持生成二维码分享."+
		"<br><br>欢迎加入“文字转语音”粉丝群"+
		"<a href=\"http://group.example/join\">QQ群 100000000</a><br>"+
		"<br>web电脑版即将发布！<br>"+
		"<br><br><br>示例公司出品<br><br>"+
		"        ";
		content += Tools.getVersion(this)+"<br>";
		tv_about.setText(Html.fromHtml(content));
		// LinkMovementMethod makes the anchor respond to taps; without it the link is drawn but
		// does nothing.
		tv_about.setMovementMethod(LinkMovementMethod.getInstance());
	}
	/**
	 * On API 19 and later the status bar is made translucent, and SystemBarTintManager paints the
	 * global_bg colour behind it. On older versions the window is left unchanged.
	 */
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id comes from the up arrow enabled in onCreate. The superclass still receives
		// every item afterwards.
		if(item.getItemId()==android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics service can time how long this page is
		// shown.
		StatService.onResume(this);
	};
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
