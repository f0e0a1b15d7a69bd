/*
 * Manages locally generated voice files. It walks Conf.VOICE_PATH recursively for names containing
 * .wav, lists them, and opens PlayActivity on a tap. A long press stores the row index in position
 * and shows a bottom sheet whose actions act on that row: share, publish to the community
 * (logged-in users only), or delete. Publishing chains three asynchronous steps, each started from
 * the previous one's success callback. uploadFile comes first, then sendZone with the returned
 * URL, then changePoints. changePoints adds 2 to the score on the server and then in Conf.user.
 */
package com.garsavan.text2voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.veldevex.sa.bv.BottomView;
import com.garsavan.adapter.VoiceAdapter;
import com.garsavan.text2pic.conf.Conf;
import com.garsavan.text2pic.entity.CoreUser;
import com.garsavan.text2pic.entity.Text2Voice;
import com.garsavan.text2pic.tools.ToastUtil;
import com.garsavan.text2pic.uc.LoginActivity;
import com.garsavan.text2pic.view.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;

import me.dalretia.text2voice.R;

public class GuanliActivity extends SherlockActivity implements View.OnClickListener{
	
	private ListView lv;
	private TextView tv_del,tv_open,tv_share;
	private BottomView bv;
	private ArrayList<Text2Voice> lists;
	private VoiceAdapter adapter;
	/**
	 * Index into lists of the row last long-pressed, defaulting to 0. It is the only link between
	 * the long press and the sheet actions.
	 */
	private int position = 0;
	private String imgUrl = "";
	private String thumb = "";
	private ProgressDialog progressDialog;
	/**
	 * Both are assigned only on the first progress report, so notifManager can still be null when
	 * onError runs, which is why onError checks it.
	 */
	private Notification notif;
	private NotificationManager notifManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guanlitupian);
		initStatus();
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("管理");
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		
		// Every long press builds a new sheet and rebinds these views, replacing the sheet built
		// here.
		bv = new BottomView(this, R.style.BottomViewTheme_Defalut, R.layout.bottom_del);
		bv.setAnimation(R.style.BottomToTopAnim);
		tv_del = (TextView) bv.getView().findViewById(R.id.tv_del);
		tv_open = (TextView) bv.getView().findViewById(R.id.tv_open);
		tv_share = (TextView) bv.getView().findViewById(R.id.tv_share);
		tv_del.setOnClickListener(this);
		tv_open.setOnClickListener(this);
		
		 progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);//点击外部不取消
		
		lv = (ListView) findViewById(R.id.lv);
		lists = new ArrayList<Text2Voice>();
		// The scan result replaces the empty list. A path that is missing or not a directory gives
		// an empty list and a count of 0.
		lists = folderScan(Conf.VOICE_PATH);
		Toast.makeText(this, "一共"+lists.size()+"个语音", 1000).show();
		adapter = new VoiceAdapter(this, lists);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Each row's fileUrl is the absolute local path found by folderScan, and
				// PlayActivity receives it as the url extra.
				Text2Voice pic = (Text2Voice) adapter.getItem(index);
				Intent intent = new Intent(GuanliActivity.this, PlayActivity.class);
				intent.putExtra("url", pic.getFileUrl());
				startActivity(intent);
			}
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int index, long id) {
				bv = new BottomView(GuanliActivity.this, R.style.BottomViewTheme_Defalut, R.layout.bottom_del);
				bv.setAnimation(R.style.BottomToTopAnim);
				tv_del = (TextView) bv.getView().findViewById(R.id.tv_del);
				tv_open = (TextView) bv.getView().findViewById(R.id.tv_open);
				tv_share = (TextView) bv.getView().findViewById(R.id.tv_share);
				tv_del.setOnClickListener(GuanliActivity.this);
				tv_open.setOnClickListener(GuanliActivity.this);
				tv_share.setOnClickListener(GuanliActivity.this);
				bv.showBottomView(true);
				// The sheet actions read this index later. A long press on row 3, for example,
				// makes share, publish and delete all act on lists.get(3).
				position = index;
				// Returning true consumes the long press.
				return true;
			}
			
			
		});
	}
	
	/**
	 * Scans depth first. Each file whose name contains .wav anywhere (so a.wav.bak also matches)
	 * becomes an entry, with the name as content and the absolute path as fileUrl. Every entry
	 * that is not a file is scanned the same way and its results appended. Order follows
	 * listFiles, which does not guarantee any order. A path that is not a directory returns an
	 * empty list.
	 */
	public ArrayList<Text2Voice> folderScan(String path) {
		ArrayList<Text2Voice> picc = new ArrayList<Text2Voice>();
		File file = new File(path);
		if (file.isDirectory()) {
			File[] array = file.listFiles();
			
			for (int i = 0; i < array.length; i++) {
				File f = array[i];
				if (f.isFile()) {
					String name = f.getName();
					if (name.contains(".wav")) {
						Text2Voice pic = new Text2Voice();
						pic.setContent(name);
						pic.setFileUrl(f.getAbsolutePath());
						picc.add(pic);
					}
				} else {
					picc.addAll(folderScan(f.getAbsolutePath()));
				}
			}
			return picc;
		}
		return picc;
	}
	
	private void initStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.global_bg);
		}
	}
	
	@Override
     public boolean onCreateOptionsMenu(Menu menu) {
             // Action 5 means "if room, with text", so Home shows in the action bar. Selecting it
             // starts MainActivity on top of this screen rather than returning to it.
             menu.add("首页").setIcon(R.drawable.home).setShowAsAction(5);
             return super.onCreateOptionsMenu(menu);
     }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
         if (item.getItemId() == android.R.id.home) {
    		 
                 finish();
         } else if (item.getTitle().equals("首页")) {
                 Intent intent = new Intent(this, MainActivity.class);
                 startActivity(intent);
         }
         return super.onOptionsItemSelected(item);
}
	  @Override
	    protected void onResume() {
			super.onResume();
			StatService.onResume(this);
			
		};
		@Override
		protected void onPause(){
			super.onPause();
			StatService.onPause(this);
			
		};
		
		
	
	
	/**上传文件*/
	private void uploadFile(String path) {
		 // The dialog stays up until onSuccess or onError dismisses it. Touches outside it were
		 // disabled in onCreate.
		 progressDialog.show();
		BmobProFile.getInstance(GuanliActivity.this).upload(path, new UploadListener() {

			@Override
			public void onSuccess(String fileName,String url,BmobFile file) {
				Log.i("bmob", "文件上传成功：" + fileName + ",可访问的文件地址：" + file.getUrl());
				progressDialog.dismiss();
				// Only the public URL of the uploaded file goes on to the community post. The
				// local path is not used after this.
				sendZone(file.getUrl());
			}

			// Each report rebuilds the notification and posts it under id 0, so repeated reports
			// replace a single entry. FLAG_NO_CLEAR stops the user from swiping it away. With a
			// maximum of 100, a report of 40 fills the bar to 40 and shows "40%". At 100 the entry
			// is cancelled.
			@Override
			public void onProgress(int progress) {
				// 进度条
				Intent intent = new Intent();
				PendingIntent pIntent = PendingIntent.getActivity(
						GuanliActivity.this.getBaseContext(), 0, intent, 0);
				notifManager = (NotificationManager) GuanliActivity.this
						.getBaseContext()
						.getSystemService(
								GuanliActivity.this.getBaseContext()
										.NOTIFICATION_SERVICE);
				notif = new Notification();
				notif.icon = R.drawable.ic_launcher;
				notif.tickerText = getResources().getString(R.string.sending_img);
				notif.contentView = new RemoteViews(GuanliActivity.this
						.getBaseContext().getPackageName(), R.layout.notification);
				notif.contentIntent = pIntent;
				notif.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;

				notifManager.notify(0, notif);
				notif.contentView.setProgressBar(R.id.content_view_progress,
						100, progress, false);
				notif.contentView.setTextViewText(R.id.content_view_text1,
						progress + "%");
				notifManager.notify(0, notif);

				if (progress == 100) {
					notifManager.cancel(0);
				}
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				ToastUtil.showToast(GuanliActivity.this, "文件上传失败：" + errormsg);
				progressDialog.dismiss();
				if (notifManager != null) {
					notifManager.cancel(0);
				}
			}
		});
	}
	/**分享到社区*/
	private void sendZone(final String fileUrl){
		// Builds a post with empty content that points at the uploaded URL and is owned by
		// Conf.user. Conf.user must be non-null, which onClick checks before starting the upload.
		final Text2Voice tp = new Text2Voice();
		tp.setAuthorId(Conf.user.getObjectId());//作者的ID
		tp.setUser(Conf.user);
		tp.setContent("");
		tp.setFileUrl(fileUrl);
		tp.save(this, new SaveListener() {

			@Override
			public void onSuccess() {
				ToastUtil.showToast(GuanliActivity.this, "分享到社区成功~");
				// The reward is requested only after the post is saved, so a failed save gives no
				// points.
				changePoints(2);
				
			}

			@Override
			public void onFailure(int code, String message) {
				Log.i("info", "分享到社区失败：" + message);
				ToastUtil.showToast(GuanliActivity.this, "分享到社区失败："+message);
			}
		});
	}
	
	/**改变积分 
	 * point 积分
	 * */
	private void changePoints(final int point){
		// A fresh CoreUser that carries only the score increment is updated by objectId, so only
		// that change is sent. The local Conf.user is bumped only after the server accepts it,
		// which keeps the two scores in step.
		CoreUser newUser = new CoreUser();
		newUser.increment("score", point);
		newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {
				ToastUtil.showToast(GuanliActivity.this, "奖励+2积分");
				Conf.user.increment("score", point);
			}
			@Override
			public void onFailure(int arg0, String msg) {
				ToastUtil.showToast(GuanliActivity.this, "奖励+2积分失败:"+msg);
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Every case acts on lists.get(position), the row last long-pressed.
		switch (v.getId()) {
		case R.id.tv_share:
			StatService.onEvent(this, "fx", "分享", 1);
			  Intent intent4 = new Intent(android.content.Intent.ACTION_SEND);  
              intent4.setType("audio/*");  
              File f = new File(lists.get(position).getFileUrl()); 
              intent4.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");  
              intent4.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));  
              intent4.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");  
              intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(Intent.createChooser(intent4, getTitle()));  
              
			break;
			
		case R.id.tv_open:
			// Publishing needs a logged-in user because sendZone reads Conf.user. Without one, the
			// login screen opens and the sheet stays open.
			if(Conf.user==null){
				 ToastUtil.showToast(this, "请登录后分享到社区");
				 Intent intent = new Intent(this, LoginActivity.class);
				 startActivity(intent);
				 return;
			 }
			
			 bv.dismissBottomView();
			 uploadFile(lists.get(position).getFileUrl()); 
			 break;
		case R.id.tv_del:
			bv.dismissBottomView();
			// The File is captured before the entry is removed, because position would then refer
			// to another row. The list and view update first, and the file on disk is deleted
			// last.
			File file = new File(lists.get(position).getFileUrl());
			lists.remove(position);
			adapter.notifyDataSetChanged();
			file.delete();
			break;

		default:
			break;
		}
	}
}
