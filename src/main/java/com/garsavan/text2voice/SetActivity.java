/*
 * Settings screen whose entries cover the account, points, purchase, feedback, update check and
 * navigation, all dispatched through one click switch. It shows the score and greeting from the
 * logged-in user in Conf.user. On each resume it refreshes the device's point balance from a cloud
 * query into BaseVoiceInfo.jifen. That balance gates a 500-point deduction. A successful payment
 * adds 1000 points and sets VIP on the server user record, while spending uses a negative
 * increment. Each of these updates is mirrored on Conf.user only after the server confirms it.
 * Most actions also log a statistics event.
 */
package com.garsavan.text2voice;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.bmob.pay.tool.BmobPay;
import com.bmob.pay.tool.PayListener;
import com.garsavan.text2pic.conf.Conf;
import com.garsavan.text2pic.entity.CoreUser;
import com.garsavan.text2pic.entity.Points;
import com.garsavan.text2pic.tools.BaseVoiceInfo;
import com.garsavan.text2pic.tools.ToastUtil;
import com.garsavan.text2pic.tools.Tools;
import com.garsavan.text2pic.uc.LoginActivity;
import com.garsavan.text2pic.uc.MyActivity;
import com.garsavan.text2pic.view.SystemBarTintManager;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

import me.dalretia.text2voice.R;

public class SetActivity extends SherlockActivity implements View.OnClickListener{
	private TextView tv_chicun;
	private TextView tv_fankui;
	private TextView tv_guanyu;
	private TextView tv_jiance;
	private TextView tv_shuiyin;
	private TextView tv_jifen;
	private TextView tv_jingpin;
	private TextView tv_guanli;
	private TextView tv_vip;
	private TextView tv_rank;
	private TextView tv_pay;
	private TextView tv_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shezhi);
		initStatus();
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setTitle("更多设置");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);  
		getSupportActionBar().setBackgroundDrawable(dw);
		
		// Lets the update check run on any network rather than only over Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		
		tv_chicun = (TextView) findViewById(R.id.tv_chicun);
		tv_fankui = (TextView) findViewById(R.id.tv_fankui);
		tv_guanyu = (TextView) findViewById(R.id.tv_guanyu);
		tv_jiance = (TextView) findViewById(R.id.tv_jiance);
		tv_shuiyin = (TextView) findViewById(R.id.tv_shuiyin);
		tv_jifen = (TextView) findViewById(R.id.tv_jifen);
		tv_jingpin = (TextView) findViewById(R.id.tv_jingpin);
		tv_guanli = (TextView) findViewById(R.id.tv_guanli);
		tv_vip = (TextView) findViewById(R.id.tv_vip);
		tv_rank = (TextView) findViewById(R.id.tv_rank);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		tv_name = (TextView) findViewById(R.id.tv_name);
		// Every entry except tv_jifen gets this listener, so the score line is display-only.
		tv_vip.setOnClickListener(this);
		tv_name.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		tv_chicun.setOnClickListener(this);
		tv_fankui.setOnClickListener(this);
		tv_guanyu.setOnClickListener(this);
		tv_jiance.setOnClickListener(this);
		tv_shuiyin.setOnClickListener(this);
		tv_guanli.setOnClickListener(this);
		tv_jingpin.setOnClickListener(this);
		tv_rank.setOnClickListener(this);
		if(Conf.user != null){
			// The text is set only here, so it reflects Conf.user's score as it was when the
			// screen was created.
			tv_jifen.setText("积分：" + Conf.user.getScore());
		}else{
			tv_jifen.setText("");
		}
		if(Conf.user != null){
			// A nick that is empty after trimming falls back to the username. With no logged-in
			// user, the name line keeps its layout text.
			if(Conf.user.getNick().trim().length() > 0){
				tv_name.setText("欢迎回来，" + Conf.user.getNick());
			}else{
				tv_name.setText("欢迎回来，" + Conf.user.getUsername());
			}
		}
	}
	
	private void initStatus() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
		       Window window = getWindow();
		       window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		       SystemBarTintManager tintManager = new SystemBarTintManager(this);
		       tintManager.setStatusBarTintEnabled(true);
		        tintManager.setStatusBarTintResource(R.color.global_bg);
		        // 设置状态栏背景颜色
		}
	}
	
	@Override
	protected void onResume() {
		// The query is asynchronous, so BaseVoiceInfo.jifen is updated only once the callback
		// arrives, possibly after the screen is already showing.
		getPoints(BaseVoiceInfo.imei);
		super.onResume();
		StatService.onResume(this);
	}
	/**
	 * Looks up Points records by device imei and copies the first match's score into
	 * BaseVoiceInfo.jifen. An empty result or an error leaves the previous value unchanged.
	 */
	private void getPoints(String imei){
    	BmobQuery<Points> query = new BmobQuery<Points>();
		query.addWhereEqualTo("imei", imei);
		query.findObjects(this, new FindListener<Points>() {

			@Override
			public void onSuccess(List<Points> object) {
				if(object.size() > 0){
					BaseVoiceInfo.jifen = object.get(0).getScore();
				}
			}

			@Override
			public void onError(int code, String msg) {
				
			}
		});
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_name:
			if(Conf.user != null){
				Intent intent = new Intent(this, MyActivity.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_vip:
			StatService.onEvent(this, "js_vip", "解锁VIP功能", 1);
			// The gate reads BaseVoiceInfo.jifen from the Points query, not Conf.user's score. For
			// example, 499 shows a toast and stops, while 500 passes and calls changePoints(500).
			int myPointBalance = BaseVoiceInfo.jifen;
			if(myPointBalance < 500){
				Tools.showCustomToast(this, "积分小于500，不能开启");
				return;
			}
			
			changePoints(500);
			break;
		case R.id.tv_guanli:
			StatService.onEvent(this, "tpgl", "图片管理", 1);
			Intent intent4 = new Intent(this, GuanliActivity.class);
			startActivity(intent4);
			break;
		case R.id.tv_rank:
			StatService.onEvent(this, "js", "排行榜", 1);
			Intent intent3 = new Intent(this, RankActivity.class);
			startActivity(intent3);
			break;
		case R.id.tv_pay:
			StatService.onEvent(this, "pay", "支付", 1);
			// A logged-in user is needed here because AddPoints updates the server record by
			// Conf.user's object id.
			if(Conf.user == null){
				ToastUtil.showToast(SetActivity.this, "请登录");
				Intent intent1 = new Intent(this, LoginActivity.class);
				startActivity(intent1);
			}else{
				BmobPay bmobPay = new BmobPay(this);
				// Requests a payment of 30 through the payment library. Only the succeed callback
				// grants points, adding 1000 via AddPoints; the unknown and fail callbacks just
				// show a toast.
				bmobPay.pay(30, "文字转图片积分1000解锁所有功能", new PayListener() {
					
					@Override
					public void unknow() {
						Toast.makeText(SetActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void succeed() {
						Toast.makeText(SetActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						AddPoints(1000);
					}
					
					@Override
					public void orderId(String orderId) {
						
					}
					
					@Override
					public void fail(int code, String msg) {
						Toast.makeText(SetActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		case R.id.tv_fankui:
			StatService.onEvent(this, "yjfk", "意见反馈", 1);
			//反馈
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.tv_jiance:
			StatService.onEvent(this, "xbbjc", "新版本检测", 1);
			// The listener is set before update() is called so the result is delivered to it.
			// Status codes 0 to 3 map to the cases labelled below, and any other status is
			// ignored.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(SetActivity.this, updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(SetActivity.this, "没有更新", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 2: // none wifi
                        Toast.makeText(SetActivity.this, "没有wifi连接， 只在wifi下更新",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        Toast.makeText(SetActivity.this, "超时", Toast.LENGTH_SHORT)
                                .show();
                        break;
					}
				}
			});
			
			UmengUpdateAgent.update(this);
			break;
		case R.id.tv_guanyu:
			StatService.onEvent(this, "gy", "关于", 1);
			Intent intent2 = new Intent(this, AboutActivity.class);
			startActivity(intent2);
			break;
		}
	}
	
/**
 * Sends a CoreUser carrying only an increment of score plus the vip flag, applied to the row with
 * the logged-in user's object id. Because this is an increment, the server adds to its stored
 * score instead of overwriting it. On success the same increment is applied to Conf.user so the
 * local score follows the server.
 */
private void AddPoints(final int points){
	final CoreUser newUser = new CoreUser();
	newUser.increment("score", points);
	newUser.setVip(true);
	newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {
		
		@Override
		public void onSuccess() {
			Toast.makeText(SetActivity.this, "充值积分成功", Toast.LENGTH_SHORT).show();
			Conf.user.increment("score", points);
		}
		
		@Override
		public void onFailure(int arg0, String arg1) {
			Toast.makeText(SetActivity.this, "充值积分失败：" + arg1, Toast.LENGTH_SHORT).show();
		}
	});
} 

/**
 * Same pattern with a negated amount; for example, point 500 sends an increment of -500.
 * BaseVoiceInfo.jifen is not changed here and is reassigned only by getPoints on the next resume.
 */
private void changePoints(final int point){
	final CoreUser newUser = new CoreUser();
	newUser.increment("score", -point);
	newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {
		
		@Override
		public void onSuccess() {
			Toast.makeText(SetActivity.this, "扣除" + point + "积分成功", Toast.LENGTH_SHORT).show();
			Conf.user.increment("score", -point);
		}
		
		@Override
		public void onFailure(int arg0, String arg1) {
			Toast.makeText(SetActivity.this, "扣除积分失败：" + arg1, Toast.LENGTH_SHORT).show();
		}
	});
}

}
