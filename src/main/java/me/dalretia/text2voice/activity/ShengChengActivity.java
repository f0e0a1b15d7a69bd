/*
 * Shows the result screen for a voice file just made from text, records that file in the local
 * SQLite database, and offers actions on it. onCreate reads the static voice, url, voiceName and
 * content fields, which the caller sets before launch. It measures the file with a MediaPlayer,
 * stores the size and duration in the voice record, and inserts that record. Clicks lead to
 * playing, sharing, mp3 conversion, a cloud upload, or an upload that ends in a QR code. In both
 * upload paths the upload callback chains into saving a cloud record. Points and the mp3 flag are
 * read from and written to Conf.user, the shared logged-in user, which some callbacks re-fetch
 * from the server.
 */
package me.dalretia.text2voice.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.baidu.mobstat.StatService;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.SQLDBManager;
import me.dalretia.text2voice.db.SQLDBUtils;
import me.dalretia.text2voice.entity.Code;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.entity.MyVoice;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.uc.LoginActivity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.view.SystemBarTintManager;

public class ShengChengActivity extends BaseActivity implements View.OnClickListener
{
	private Date date;

	/**
	 * Uses underscores instead of colons so the formatted time can be part of a file name; it also
	 * fills the time field of the saved Code record.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
	private TextView tv_info, tv_look, tv_open, tv_mp3, tv_share, tv_code,
			tv_manage;
	/**
	 * Static fields, shared with other activities, that must be set before this screen starts. url
	 * is the local file used for play, share and both uploads, and it switches to the mp3 path
	 * after a conversion.
	 */
	public static String url;
	public static Bitmap bitmap;
	public static String voiceName = "";
	public static Text2Voice voice;
	public static String content;
	private String img_name;
	private Notification notif;
	private NotificationManager notifManager;
	private BmobFile bmobFile;
	private ProgressDialog progressDialog;
	public static String name;
	private SQLiteDatabase sqLiteDatabase;
	private SQLDBManager sqldbManager;
	/**
	 * Set once in onCreate, so every QR record saved from this screen carries the time the screen
	 * opened, not the time of the click.
	 */
	private Date date2;
	private MediaPlayer mp;
	private String ewm_name;
	private AsyncHttpClient client = new AsyncHttpClient();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shengcheng);
		initStatus();
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("保存/分享");
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);

		date2 = new Date();
		//插入数据库
		sqldbManager = new SQLDBManager();
		sqLiteDatabase = sqldbManager.openDatabase(this);

		// Preparing synchronously makes getDuration usable right after; any exception here is only
		// printed and the method carries on.
		mp = new MediaPlayer();
		try
		{
			mp.setDataSource(voice.getFileUrl());
			mp.prepare();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		File file = new File(voice.getFileUrl());
		voice.setFileSize(file.length() + "");
		// getDuration is in milliseconds; integer division gives whole seconds.
		long duration = (mp.getDuration()) / 1000;

		Log.i("info", duration + ":" + voice.getContent());
		// Stored as minutes and seconds without zero padding: 125 s gives 2:5.
		voice.setDuration(duration / 60 + ":" + duration % 60);

		SQLDBUtils.add(sqLiteDatabase, voice);

		tv_info = findViewById(R.id.tv_info);
		tv_info.setText("音频保存在 手机里的Text2Voice文件夹下的/Voice/" + voiceName
				+ "");
		tv_look = findViewById(R.id.tv_look);
		tv_open = findViewById(R.id.tv_open);
		tv_look.setOnClickListener(this);
		tv_open.setOnClickListener(this);

		tv_manage = findViewById(R.id.tv_manage);
		tv_code = findViewById(R.id.tv_code);
		tv_share = findViewById(R.id.tv_share);
		tv_mp3 = findViewById(R.id.tv_mp3);
		tv_share.setOnClickListener(this);
		tv_mp3.setOnClickListener(this);
		tv_code.setOnClickListener(this);
		tv_manage.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		// Charges 10 points only when a user is logged in and the text has at least 50 characters;
		// content is read only when the user check passes.
		if (Conf.user != null && content.length() >= 50) {
			reducePoints(-10);
		}
	}

	// 消费积分
	private void reducePoints(final int points) {

		// The new CoreUser is replaced at once, so the increment goes onto the shared Conf.user
		// object; a negative argument lowers the score on the server.
		User cuser = new CoreUser();
		cuser = Conf.user;
		cuser.increment("score", points);
		cuser.update(this, new UpdateListener() {

			@Override
			public void onFailure(int arg0, String arg1) {
				ToastUtil.showToast(ShengChengActivity.this, "单次消费积分失败：" + arg1);
			}

			@Override
			public void onSuccess() {
				ToastUtil.showToast(ShengChengActivity.this, "单次消费积分成功");
				if (Conf.user != null) {
					updateUserInfo();
				}
			}
		});
	}

	// 刷新用户的积分
	private void updateUserInfo() {
		// Looks the user up by username and replaces Conf.user with the first match. An empty
		// result leaves it unchanged, and an error only shows a toast.
		BmobQuery<CoreUser> query = new BmobQuery<CoreUser>();
		query.addWhereEqualTo("username", Conf.user.getUsername());
		query.findObjects(ShengChengActivity.this, new FindListener<CoreUser>() {

			@Override
			public void onError(int code, String msg) {
				ToastUtil.showToast(ShengChengActivity.this, "查询用户失败：" + msg);
			}

			@Override
			public void onSuccess(List<CoreUser> list) {
				if (list.size() > 0) {
					Conf.user = list.get(0);
					Log.i("info", "查询成功");
				}
			}
		});
	}
	private void updateUser()
	{
		// Lowers the server-side "days" counter of the shared user by one; success and failure are
		// only logged.
		User cu = new CoreUser();
		cu = Conf.user;
		cu.increment("days",-1);
		cu.update(ShengChengActivity.this, new UpdateListener()
		{

			@Override
			public void onSuccess()
			{
				Log.i("info", "有效使用次数减一成功");
			}

			@Override
			public void onFailure(int arg0, String arg1)
			{
				Log.i("info", "有效使用次数减一失败");
			}
		});
	}
	private void initStatus()
	{
		// The translucent, tinted status bar is applied only above API 18, since the flag does not
		// exist on older versions.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Window window = getWindow();
			// Translucent status bar
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Create our manager
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			// status bar tint color
			tintManager.setStatusBarTintResource(R.color.global_bg);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item gets no id, so onOptionsItemSelected recognises it by its title text.
		menu.add("首页").setIcon(R.drawable.home)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// This is the up arrow enabled in onCreate; it simply closes the screen.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		} else if (item.getTitle().equals("首页"))
		{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.tv_code:// 生成二维码

			StatService.onEvent(this, "scewm", "生成二维码", 1);// 以统计的事件ID、事件标签来进行自定义事件统计，使用默认的event值1
			// Uploads the local file; on success sendZoneCode saves a Code record and builds the
			// QR image.
			uploadFile(url);
			break;
		case R.id.tv_manage:
			StatService.onEvent(this, "gl_sc", "管理", 1);// 以统计的事件ID、事件标签来进行自定义事件统计，使用默认的event值1
			Intent intent3 = new Intent(this, GuanliActivity.class);
			startActivity(intent3);
			break;
		case R.id.tv_share:// 分享

			StatService.onEvent(this, "fx", "分享", 1);// 以统计的事件ID、事件标签来进行自定义事件统计，使用默认的event值1
			Intent intent4 = new Intent(Intent.ACTION_SEND);
			intent4.setType("audio/*");

			// Shares the local file through a file Uri in an ACTION_SEND chooser.
			File f = new File(url);
			intent4.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
			Uri uri = Uri.fromFile(f);// 根据文件获取对应的Uri
			intent4.putExtra(Intent.EXTRA_STREAM, uri);
			intent4.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
			// 由于没指定包，因此会列出所有可以分享的app
			intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent4, getTitle()));
			break;
		case R.id.tv_look:// 播放

			StatService.onEvent(this, "ck", "播放", 1);// 以统计的事件ID、事件标签来进行自定义事件统计，使用默认的event值1
			Intent intent = new Intent(this, PlayActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		case R.id.tv_open:// 开启云服务
					// A cloud upload needs a logged-in user, because sendZone reads Conf.user;
					// otherwise the login screen opens.
					if (Conf.user != null)
					{
						uploadFileCode(url);
					}else {
						Intent intent2 = new Intent(this, LoginActivity.class);
						startActivity(intent2);
					}
			break;
		case R.id.tv_mp3:// 转换为mp3
					// Four cases: no user shows a toast; mp3 already enabled converts now; not
					// enabled with under 100 points shows a toast; not enabled with 100 or more
					// only unlocks the feature, so the user must tap again to convert.
					if (Conf.user == null) {
						ToastUtil.showToast(this, "开启mp3转换功能需要100积分，请登录");
					}
					else if (Conf.user != null && Conf.user.getMp3()) {
						// The output name drops the last four characters of voiceName and adds
						// .mp3, so "abc.wav" becomes "abc.mp3" in Conf.VOICE_PATH.
						com.example.lame.MainActivity convertUtils = new com.example.lame.MainActivity();
										convertUtils
												.convert(
														null,
														ShengChengActivity.this,
														url,
														Conf.VOICE_PATH
																+ voiceName
																		.substring(
																				0,
																				voiceName
																						.length() - 4)
																+ ".mp3");
										// Both the record and url now point at the mp3, so later
										// play, share and upload actions use the converted file.
										voice.setFileMp3Url(Conf.VOICE_PATH
												+ voiceName.substring(0,
														voiceName.length() - 4)
												+ ".mp3");
									url = Conf.VOICE_PATH
												+ voiceName.substring(0,
														voiceName.length() - 4)
												+ ".mp3";
										// Writes the new mp3 path into the stored record, which
										// onCreate inserted earlier.
										SQLDBUtils.updateVoice(sqLiteDatabase,
												voice);
									}
									else if (Conf.user != null
											&& !Conf.user.getMp3()
											&& Conf.user.getScore() < 100) {
										ToastUtil.showToast(this,
												"开启mp3转换功能需要100积分，请确认积分满100分");
									}
									else if (Conf.user != null
											&& !Conf.user.getMp3()
											&& Conf.user.getScore() >= 100) {
										// Unlocking costs 100 points, passed as a negative
										// increment.
										changeMp3(-100);
									}

									break;
		default:
			break;
		}
	}

	private void changeMp3(final int point) {

		// A fresh object holding only the score increment and the mp3 flag is updated by the
		// user's objectId, so only those fields are sent. On success the local copy gets the same
		// increment and is then re-fetched.
		CoreUser newUser = new CoreUser();
		newUser.increment("score", point);
		newUser.setMp3(true);
		newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {
				ToastUtil.showToast(ShengChengActivity.this, "开启mp3服务成功");

				Conf.user.increment("score", point);

				updateUserInfo();
			}

			@Override
			public void onFailure(int code, String msg) {
				ToastUtil.showToast(ShengChengActivity.this, "开启mp3服务失败:" + msg);
			}
		});
	}

	/**
	 * 上传文件并保存到云端
	 */
	private void uploadFileCode(String path)
	{
		// The dialog stays up during the upload; the success path dismisses it before sendZone
		// saves the record.
		progressDialog.show();
		bmobFile = new BmobFile(new File(path));
		bmobFile.uploadblock(ShengChengActivity.this, new UploadFileListener()
		{
			@Override
			public void onSuccess()
			{
				progressDialog.dismiss();
				Log.i("bmob", "文件上传成功：" + bmobFile.getFilename() + ",可访问的文件地址："
						+ bmobFile.getUrl());
				sendZone(bmobFile.getUrl());
			}

			@Override
			public void onProgress(final Integer value)
			{
				// 返回的上传进度（百分比）
				super.onProgress(value);
				// The notification is rebuilt on every progress callback under id 0, which both
				// upload paths share. It is posted once without progress and again with the bar
				// and percentage, then cancelled at 100.
				Intent intent = new Intent();
				PendingIntent pIntent = PendingIntent.getActivity(
						getBaseContext(), 0, intent, 0);
				notifManager = (NotificationManager) getBaseContext()
						.getSystemService(getBaseContext().NOTIFICATION_SERVICE);
				notif = new Notification();
				notif.icon = R.drawable.ic_launcher;
				notif.tickerText = getResources().getString(R.string.sending_img);
				notif.contentView = new RemoteViews(getBaseContext()
						.getPackageName(), R.layout.notification);
				notif.contentIntent = pIntent;
				notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;// 不可清除，点击后取消
				notifManager.notify(0, notif);

				notif.contentView.setProgressBar(R.id.content_view_progress, 100,
						value, false);
				notif.contentView.setTextViewText(R.id.content_view_text1, value
						+ "%");
				notifManager.notify(0, notif);
				if (value == 100)
				{
					notifManager.cancel(0);
				}
			}

			@Override
			public void onFailure(int code, String msg)
			{
				ToastUtil.showToast(ShengChengActivity.this, "文件上传失败：" + msg);
				progressDialog.dismiss();
				// notifManager is still null if the upload fails before any progress callback.
				if (notifManager != null)
				{
					notifManager.cancel(0);
				}
			}
		});

	}

	private void sendZoneCode(final String fileUrl)
	{
		final Code zoneCode = new Code();
		// The device id is read inside a try block; a SecurityException leaves it empty. The
		// stored value is the id followed by the file url.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		try
		{
			imei = telephonyManager.getDeviceId();
		} catch (SecurityException e)
		{
			imei = "";
		}
		zoneCode.setType("text2voice");
		zoneCode.setKey(fileUrl);
		zoneCode.setTime(sdf.format(date2));
		zoneCode.setImei(imei + fileUrl);
		zoneCode.setContent(content);
		zoneCode.setUser(Conf.user);
		// The cloud record's key is the remote file url, and the QR image is built only after the
		// record is saved.
		zoneCode.save(this, new SaveListener()
		{

			@Override
			public void onSuccess()
			{
				try
				{
					// The QR code encodes the remote url and gets a watermark. It is passed to
					// ErWeiMaActivity and BaseVoiceInfo through static fields, then written as a
					// PNG named with the current time. Encoding or write errors are only printed,
					// and then the QR screen does not open.
					Bitmap bitmap = Tools.Create2DCode(fileUrl);
					bitmap = Tools.writeWater(ShengChengActivity.this, bitmap);
					ErWeiMaActivity.bitmap = bitmap;
					BaseVoiceInfo.erweima = bitmap;

					date = new Date();
					ewm_name = sdf.format(date);

					FileOutputStream out = new FileOutputStream(
							Tools.STORE_EWM_POSITION + ewm_name + ".png");
					// ErWeiMaActivity.url is set before the file is written, so it already holds
					// the path when that screen starts.
					ErWeiMaActivity.url = Tools.STORE_EWM_POSITION + ewm_name + ".png";
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();

					Intent inten = new Intent(ShengChengActivity.this,
							ErWeiMaActivity.class);
					startActivity(inten);
				} catch (WriterException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int code, String msg)
			{
				Toast.makeText(ShengChengActivity.this, "生成失败，请稍后再试:" + msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 上传文件并生成二维码
	 */
	private void uploadFile(String path)
	{
		progressDialog.show();
		bmobFile = new BmobFile(new File(path));
		bmobFile.uploadblock(ShengChengActivity.this, new UploadFileListener()
		{
			@Override
			public void onSuccess()
			{
				progressDialog.dismiss();
				Log.i("bmob", "文件上传成功：" + bmobFile.getFilename() + ",可访问的文件地址："
						+ bmobFile.getUrl());
				sendZoneCode(bmobFile.getUrl());
			}

			@Override
			public void onProgress(final Integer value)
			{
				// 返回的上传进度（百分比）
				super.onProgress(value);

				Intent intent = new Intent();
				PendingIntent pIntent = PendingIntent.getActivity(
						getBaseContext(), 0, intent, 0);
				notifManager = (NotificationManager) getBaseContext()
						.getSystemService(getBaseContext().NOTIFICATION_SERVICE);
				notif = new Notification();
				notif.icon = R.drawable.ic_launcher;
				notif.tickerText = getResources().getString(R.string.sending_img);
				notif.contentView = new RemoteViews(getBaseContext()
						.getPackageName(), R.layout.notification);
				notif.contentIntent = pIntent;
				notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;// 不可清除，点击后取消
				notifManager.notify(0, notif);

				notif.contentView.setProgressBar(R.id.content_view_progress, 100,
						value, false);
				notif.contentView.setTextViewText(R.id.content_view_text1, value
						+ "%");
				notifManager.notify(0, notif);
				if (value == 100)
				{
					notifManager.cancel(0);
				}
			}

			@Override
			public void onFailure(int code, String msg)
			{
				ToastUtil.showToast(ShengChengActivity.this, "文件上传失败：" + msg);
				progressDialog.dismiss();
				if (notifManager != null)
				{
					notifManager.cancel(0);
				}
			}
		});

	}

	private void sendZone(final String fileUrl)
	{
		final MyVoice tp = new MyVoice();
		// 可验证用户
		tp.setAuthorId(Conf.user.getObjectId());
		tp.setUser(Conf.user);
		tp.setContent(content);
		tp.setFileUrl(fileUrl);
		// Time, size, name and duration are copied from the local record filled in onCreate;
		// fileLength is the character count of the text, not the audio size.
		tp.setFileTime(voice.getFileTime());
		tp.setFileSize(voice.getFileSize());
		tp.setFileName(voice.getFileName());
		tp.setDuration(voice.getDuration());
		tp.setFileLength(content.length());

		tp.save(this, new SaveListener()
		{

			@Override
			public void onSuccess()
			{
				progressDialog.dismiss();
				ToastUtil.showToast(ShengChengActivity.this, "上传到云端成功~");
			}

			@Override
			public void onFailure(int code, String msg)
			{
				progressDialog.dismiss();
				Log.i("info", "上传到云端失败：" + msg);
				ToastUtil.showToast(ShengChengActivity.this, "上传到云端失败：" + msg);
			}
		});
	}

	private void changePoints(final int point) {

		// Adds the given points on the server by objectId, then applies the same increment to the
		// local Conf.user, without re-fetching it.
		CoreUser newUser = new CoreUser();
		newUser.increment("score", point);
		newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {
				ToastUtil.showToast(ShengChengActivity.this, "奖励+2积分");

				Conf.user.increment("score", point);
			}

			@Override
			public void onFailure(int code, String msg) {
				ToastUtil.showToast(ShengChengActivity.this, "奖励+2积分失败:" + msg);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Pairs with StatService.onPause so the statistics service can track time spent on this
		// screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the player's native resources and closes the database opened in onCreate. voice
		// is cleared so the static field stops holding this record.
		mp.release();
		mp = null;
		voice = null;
		sqLiteDatabase.close();
		super.onDestroy();
	}
}
