/*
 * Shows the result screen for a generated audio file whose local path is held in the static url,
 * and offers play, manage, share, QR-code and publish actions. The QR path uploads the file
 * through BmobProFile, saves a Code record pointing at the uploaded URL, then renders that URL as
 * a watermarked QR image, writes it as a PNG and opens ErWeiMaActivity. The publish path runs only
 * for a logged-in Conf.user: it uploads the same file, saves a Text2Voice record with the static
 * content and, once that succeeds, adds 2 to the user's score on the server and in Conf.user. Both
 * uploads report progress through one status-bar notification and a shared ProgressDialog created
 * in onCreate. The static url and content are read here, never set.
 */
package com.garsavan.text2voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.bmob.BmobProFile;
import com.bmob.btp.callback.UploadListener;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpClient;
import com.garsavan.text2pic.conf.Conf;
import com.garsavan.text2pic.entity.Code;
import com.garsavan.text2pic.entity.CoreUser;
import com.garsavan.text2pic.entity.Text2Voice;
import com.garsavan.text2pic.tools.BaseVoiceInfo;
import com.garsavan.text2pic.tools.ToastUtil;
import com.garsavan.text2pic.tools.Tools;
import com.garsavan.text2pic.uc.LoginActivity;
import com.garsavan.text2pic.view.SystemBarTintManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.dalretia.text2voice.R;

public class ShengChengActivity extends SherlockActivity implements View.OnClickListener {
	private TextView tv_look,tv_manage,tv_info,tv_open,tv_share,tv_code;
	public static Bitmap bitmap = null;
	/**
	 * Formats times as year-month-day_hour_minute_second, using underscores instead of colons so
	 * the result can serve both as a file name and as the Code record's time.
	 */
	private SimpleDateFormat sdf;
	/**
	 * date2 is taken once in onCreate and stamps the Code record; date is taken each time a QR
	 * image is written and names that file.
	 */
	private Date date,date2;
	private String ewm_name,img_name;
	/**
	 * Local path of the audio file, read in onCreate, by the play and share actions and by both
	 * uploads.
	 */
	public static String url = null;
	public static String name = null;
	/**
	 * Text stored in both the Code and the Text2Voice records.
	 */
	public static String content = null;
	private AsyncHttpClient client;
    private ProgressDialog progressDialog;
    /**
     * Stays null until the first upload progress callback, which is why both error handlers check
     * it before cancelling.
     */
    private NotificationManager notifManager;//通知管理器
	private Notification notif;//通知
	
	/**
	 * The formatter is built in the constructor, so it is ready before onCreate or any callback
	 * formats a time.
	 */
	public ShengChengActivity(){
		sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		client = new AsyncHttpClient();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shengcheng);
		initStatus();

		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("保存/分享");
		Drawable dw=getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		
		date2 = new Date();
		
		tv_info = (TextView) findViewById(R.id.tv_info);
		// Shows the path as it is when the activity is created; a null url is printed as the text
		// null.
		tv_info.setText("音频保存在" + url);
		tv_look = (TextView) findViewById(R.id.tv_look);
		tv_open = (TextView) findViewById(R.id.tv_open);
		tv_look.setOnClickListener(this);
		tv_open.setOnClickListener(this);
		tv_manage = (TextView) findViewById(R.id.tv_manage);
		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_share = (TextView) findViewById(R.id.tv_share);
		tv_share.setOnClickListener(this);
		tv_code.setOnClickListener(this);
		tv_manage.setOnClickListener(this);
		// One dialog is shared by both upload flows; touching outside it does not dismiss it, so
		// it stays up until an upload callback dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	/**
	 * 沉浸式状态栏
	 */
	private void initStatus() {
		// FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), so older devices keep the
		// default status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();  
			// Translucent status bar  透明状态栏  
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,  
	                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
			// 创建状态栏的管理实例
			SystemBarTintManager tintManager = new SystemBarTintManager(this);  
	        // The tint view fills the area behind the now translucent status bar with global_bg.
	        tintManager.setStatusBarTintEnabled(true);  
	        // 设置一个颜色给系统栏  
	        tintManager.setStatusBarTintResource(R.color.global_bg);  
		}
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added without an id, so onOptionsItemSelected recognises it by its title;
		// both strings must be changed together.
		menu.add("首页").setIcon(R.drawable.home)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate and closes this screen; both
		// branches still pass the item on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getTitle().equals("首页")) {
			// MainActivity is started without finishing this activity, so Back returns here.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.tv_look:
			//查看
			StatService.onEvent(ShengChengActivity.this, "ck", "播放", 1);
			Intent intent = new Intent(ShengChengActivity.this, PlayActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			break;
			
		case R.id.tv_manage:
			//管理
			StatService.onEvent(ShengChengActivity.this, "gl_sc", "管理", 1);
			Intent intent3 = new Intent(ShengChengActivity.this, GuanliActivity.class);
			startActivity(intent3);
			break;

		case R.id.tv_share:
			//分享：执行分享文件操作
			StatService.onEvent(ShengChengActivity.this, "fx", "分享", 1);
			Intent mIntent =new Intent(Intent.ACTION_SEND);
			mIntent.setType("audio/*");
			File f = new File(url);
			mIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
			mIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			mIntent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(mIntent, getTitle())); 
			break;
		case R.id.tv_code:
			//生成二维码模块
			StatService.onEvent(ShengChengActivity.this, "scewm", "生成二维码", 1);
			// Starts the QR chain: uploadFile, then sendZoneCode, then ErWeiMaActivity.
			uploadFile(url);

			break;
		case R.id.tv_open:
			//开源
			//先判断是否登录
			if(Conf.user!=null){
				uploadFileCode(url);
			}else{
				Intent intent2 = new Intent(ShengChengActivity.this, LoginActivity.class);
				startActivity(intent2);
			}
			break;
		}
	}
	
	private void uploadFileCode(final String path){
		// The dialog stays up until onSuccess or onError dismisses it.
		progressDialog.show();
		
		BmobProFile.getInstance(this).upload(path, new UploadListener() {
			@Override
			public void onSuccess(String fileName, String url, BmobFile file) {
				progressDialog.dismiss();
				Log.i("bmob", "文件上传成功："+ fileName + "," + "可访问的文件地址：" + file.getUrl());
				// Passes the uploaded file's public URL, not the local path; the callback's own
				// url parameter shadows the static field and is not used.
				sendZone(file.getUrl());
			}

			@Override
			public void onProgress(int progress) {
				Intent intent = new Intent();
	     		// Every progress callback builds a new notification under id 0. It replaces the
	     		// previous one, is posted once bare and again after the progress bar and percent
	     		// text are filled, and is removed at 100 or on an upload error. Both upload methods
	     		// use id 0, so their notifications replace each other.
	     		PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);

	     		notifManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
	     		notif = new Notification();
	     		notif.icon = R.drawable.ic_launcher;
	     		notif.tickerText = getResources().getString(R.string.sending_img);
	     		notif.contentView = new RemoteViews(getBaseContext()
	     		.getPackageName(), R.layout.notification);
	     		notif.contentIntent = pIntent;
	     		notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
	     		notifManager.notify(0, notif);
				// With a maximum of 100 the bar shows the reported value directly: progress 37
				// gives a bar at 37 and the text 37%.
				notif.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
				notif.contentView.setTextViewText(R.id.content_view_text1, progress + "%");
				notifManager.notify(0, notif);
				if(progress == 100){
					notifManager.cancel(0);
				}
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				ToastUtil.showToast(ShengChengActivity.this, "文件上传失败："+ errormsg);
				progressDialog.dismiss();
				// notifManager is null when the upload fails before any progress callback.
				if (notifManager != null) {
					notifManager.cancel(0);
				}
			}
		});
	}

	private void sendZoneCode(final String fileUrl) {
		final Code code = new Code();
		// getDeviceId throws SecurityException without the phone-state permission; the empty
		// fallback leaves the imei field holding only the file URL.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    String imei;
			try {
				imei = tm.getDeviceId();
			} catch (SecurityException e) {
				imei = "";
			}
			code.setType("text2voice");
			code.setKey(fileUrl);
			// The time recorded is when this activity was created, not when the record is saved.
			code.setTime(sdf.format(date2));
			// Device id and URL are joined with no separator.
			code.setImei(imei + fileUrl);
			code.setContent(content);
			code.setUser(Conf.user);
			code.save(ShengChengActivity.this, new SaveListener() {
				@Override
				public void onSuccess() {
					try {
						 // The QR code encodes the uploaded URL; encoding errors and file errors
						 // end in the same toast, and ErWeiMaActivity starts only if every step
						 // succeeds.
						 Bitmap bitmap = Tools.Create2DCode(fileUrl);
						 bitmap = Tools.writeWater(ShengChengActivity.this, bitmap);
						// The image reaches ErWeiMaActivity through static fields, so they must be
						// set before the activity is started.
						ErWeiMaActivity.bitmap = bitmap;
						BaseVoiceInfo.erweima = bitmap;
						date = new Date();
						ewm_name = sdf.format(date);
						
						// Names have one-second resolution, so two saves within the same second
						// use one path and the later write replaces the earlier file.
						FileOutputStream out1 = new FileOutputStream(Tools.STORE_EWM_POSITION + ewm_name + ".png");
						ErWeiMaActivity.url = Tools.STORE_EWM_POSITION + ewm_name + ".png";
						// The quality value 100 is ignored by the lossless PNG encoder.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out1);
						out1.close();
						Intent inten = new Intent(ShengChengActivity.this,ErWeiMaActivity.class);
						startActivity(inten);
					} catch (WriterException e1) {
						e1.printStackTrace();
						ToastUtil.showToast(ShengChengActivity.this, "生成失败，请稍后再试");
					}catch (IOException e) {
						e.printStackTrace();
						ToastUtil.showToast(ShengChengActivity.this, "生成失败，请稍后再试");
					}
					
				}

				@Override
				public void onFailure(int code, String msg) {
					Toast.makeText(ShengChengActivity.this, "生成失败，请稍后再试:" + msg, 1000).show();
				}
				
			});
		}
		
	
	/**
	 * Same upload and notification handling as uploadFileCode, but success continues to
	 * sendZoneCode instead of sendZone.
	 */
	private void uploadFile(final String path) {
		progressDialog.show();
		
		BmobProFile.getInstance(this).upload(path, new UploadListener() {
			@Override
			public void onSuccess(String fileName, String url, BmobFile file) {
				Log.i("bmob", "文件上传成功："+ fileName + "," + "可访问的文件地址：" + file.getUrl());
				progressDialog.dismiss();
				sendZoneCode(file.getUrl());
			}
			@Override
			public void onProgress(int progress) {
				Intent intent = new Intent();
	     		PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);

	     		notifManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
	     		notif = new Notification();
	     		notif.icon = R.drawable.ic_launcher;
	     		notif.tickerText = getResources().getString(R.string.sending_img);
	     		notif.contentView = new RemoteViews(getBaseContext()
	     		.getPackageName(), R.layout.notification);
	     		notif.contentIntent = pIntent;
	     		notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
	     		notifManager.notify(0, notif);
				notif.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
				notif.contentView.setTextViewText(R.id.content_view_text1, progress + "%");
				notifManager.notify(0, notif);
				if(progress == 100){
					notifManager.cancel(0);
				}
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				ToastUtil.showToast(ShengChengActivity.this, "文件上传失败："+ errormsg);
				progressDialog.dismiss();
				if (notifManager != null) {
					notifManager.cancel(0);
				}
			}
		});
	}
	
	
	private void sendZone(final String fileUrl) {
		Text2Voice tp = new Text2Voice();
		
		// Conf.user is reached only through the login check in onClick, via uploadFileCode.
		tp.setAuthorId(Conf.user.getObjectId());
		tp.setUser(Conf.user);
		tp.setContent(content);
		tp.setFileUrl(fileUrl);
		tp.save(ShengChengActivity.this, new SaveListener() {
			@Override
			public void onSuccess() {
				// The dialog was already dismissed in the upload callback; dismissing it again has
				// no effect.
				progressDialog.dismiss();
				ToastUtil.showToast(ShengChengActivity.this, "分享到社区成功~");
				// Points are awarded only after the post is saved; a failed save leaves the score
				// unchanged.
				changePoints(2);
			}
			@Override
			public void onFailure(int code, String arg0) {
				Log.i("info", "分享到社区失败：" + arg0);
				ToastUtil.showToast(ShengChengActivity.this, "分享到社区失败："+ arg0);
			}
		});
	}

	private void changePoints(int point) {
		CoreUser newUser = new CoreUser();
		// increment records an add operation on score rather than a new value, so the update adds
		// point to whatever score is stored.
		newUser.increment("score", point);
		// 异步处理 
		newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {
				ToastUtil.showToast(ShengChengActivity.this, "奖励+2积分");
				// The local copy is raised only after the server accepts, so a score of 10 becomes
				// 12 in both places when point is 2.
				Conf.user.increment("score",  point);
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				ToastUtil.showToast(ShengChengActivity.this, "奖励+2积分失败:" + arg1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onPause are paired so the analytics library can measure time spent on this
		// page.
		StatService.onResume(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
