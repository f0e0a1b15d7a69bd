/*
 * Shows the signed-in user's saved voices from Bmob in a pull-to-refresh list, twenty per page and
 * newest first, and lets the user act on one entry at a time. Pull-down reloads page 0 and pull-up
 * requests the page held in curPage. Both go through getList, whose reply fills lists and
 * refreshes the adapter. A tap opens PlayActivity. A long press stores the entry's index in
 * position and shows a bottom sheet whose buttons share the file link, delete the record or
 * publish it to the community. Publishing chains three asynchronous calls: uploadFile, then
 * sendZone with the uploaded URL, then changePoints.
 */
package me.dalretia.text2voice.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import me.dalretia.voiceread.views.BottomView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.MyZoneAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.entity.MyVoice;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.uc.LoginActivity;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.view.SystemBarTintManager;

/*
* 我的空间
* */
public class MyZoneActivity extends BaseActivity implements View.OnClickListener ,PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
    /**
     * Action types passed to getList; they decide whether a reply replaces lists or is appended to
     * it.
     */
    private static final int STATE_MORE = 1;
    private static final int STATE_REFRESH = 0;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * notif and notifManager are set in the upload progress callback and read again in onFailure
     * to cancel the notification.
     */
    private Notification notif;
    private NotificationManager notifManager;
    /**
     * Kept in a field so the upload success callback can read the URL the upload assigned to it.
     */
    private BmobFile bmobFile;
    private ListView listView;
    /**
     * Backs the adapter and is changed by getList, deal and the delete callback; position indexes
     * into it.
     */
    private ArrayList<MyVoice> lists = new ArrayList<>();
    private MyZoneAdapter adapter;
    private TextView tv_del, tv_share, tv_zone;
    /**
     * Replaced by a new sheet on every long press, so dismiss calls in onClick act on the sheet
     * last shown.
     */
    private BottomView bv;
    private ProgressDialog progressDialog;

    private int limit = 20;	// 每页的数据是20条
    /**
     * Equals the number of non-empty pages fetched since the last refresh, which is also the next
     * page for pull-up to request.
     */
    private int curPage = 0;	// 当前页的编号，从0开始

    /**
     * Index in lists of the last long-pressed row; the share, publish and delete actions all read
     * it.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_myzone);
            initStatus();
            getSupportActionBar().setIcon(R.drawable.logo_gray);
            getSupportActionBar().setTitle("我的云空间");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable dw = getResources().getDrawable(R.drawable.color_bg);
            getSupportActionBar().setBackgroundDrawable(dw);
            initView();

    }

    /**
     * On KitKat and later the status bar is made translucent and tinted with global_bg through
     * SystemBarTintManager; earlier versions keep the default bar.
     */
    private void initStatus() {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        Window window = getWindow();
        // Translucent status bar
        window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.global_bg);//通知栏所需颜色

    }
}
	
    private void initView() {
            // The first sheet uses the bottom_share layout; each long press builds a fresh one
            // from bottom_del.
            bv = new BottomView(this, R.style.BottomViewTheme_Defalut,
                            R.layout.bottom_share);
            bv.setAnimation(R.style.BottomToTopAnim);
            tv_del = bv.getView().findViewById(R.id.tv_del);
            tv_share = bv.getView().findViewById(R.id.tv_share);
            tv_zone = bv.getView().findViewById(R.id.tv_open);
            tv_del.setOnClickListener(this);
            tv_zone.setOnClickListener(this);
            tv_share.setOnClickListener(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            mPullRefreshListView = findViewById(R.id.pull_refresh_list);
            // BOTH enables pulling from either end, so both onPullDownToRefresh and
            // onPullUpToRefresh can fire.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            mPullRefreshListView.setOnItemClickListener(this);
            mPullRefreshListView.setOnRefreshListener(this);
            listView = mPullRefreshListView.getRefreshableView();

            mPullRefreshListView.getLoadingLayoutProxy().setHeadTextColor(getResources().getColor(R.color.gray));
            mPullRefreshListView.getLoadingLayoutProxy().setSubHeadTextColor(getResources().getColor(R.color.gray));
            // An AdapterView holds one long-click listener, so the anonymous listener set below
            // replaces this one.
            listView.setOnItemLongClickListener(this);
            adapter = new MyZoneAdapter(this, lists);
            mPullRefreshListView.setAdapter(adapter);

            mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            // Positions on the inner ListView count the header row added by the
                            // pull-to-refresh view, so pos - 1 indexes lists; tapping the first
                            // voice gives pos 1 and index 0.
                            MyVoice voice = (MyVoice) adapter.getItem(pos-1);
                            Intent intent = new Intent(MyZoneActivity.this, PlayActivity.class);
                            intent.putExtra("url", voice.getFileUrl());
                            intent.putExtra("content", voice.getContent());
                            intent.putExtra("time", voice.getDuration());
                            startActivity(intent);
                    }
            });

            mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                            // The three text views are looked up again in the new sheet and bound
                            // to this activity's onClick, so the fields always point at the sheet
                            // being shown.
                            bv = new BottomView(MyZoneActivity.this, R.style.BottomViewTheme_Defalut,
                                            R.layout.bottom_del);
                            bv.setAnimation(R.style.BottomToTopAnim);
                            tv_del = bv.getView().findViewById(R.id.tv_del);
                            tv_share = bv.getView().findViewById(R.id.tv_share);
                            tv_zone = bv.getView().findViewById(R.id.tv_open);
                            tv_del.setOnClickListener(MyZoneActivity.this);
                            tv_zone.setOnClickListener(MyZoneActivity.this);
                            tv_share.setOnClickListener(MyZoneActivity.this);
                            bv.showBottomView(true);
                            // The same header offset as for taps applies: a long press at pos 3
                            // stores index 2.
                            position = pos - 1;
                            return true;
                    }
            });
            // A placeholder with object id "000" is added here and removed again straight away by
            // deal().
            MyVoice star = new MyVoice();
            star.setObjectId("000");
            lists.add(star);
            deal();
    }
    
    // 移除占位数据
    private void deal() {
            // Puts the list into its refreshing state without scrolling the header into view.
            mPullRefreshListView.setRefreshing(false);
            Iterator<MyVoice> iterator = lists.iterator();
            while (iterator.hasNext()) {
                    MyVoice info = iterator.next();
                    // Every entry whose object id is "000" is removed; equals is called on each
                    // entry's id, so none may be null here.
                    if(info.getObjectId().equals("000")) {
                            iterator.remove();
                            adapter.notifyDataSetChanged();
                    }
            }
    }
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen.
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onResume() {
            super.onResume();
            // Baidu StatService needs onResume and onPause reported in pairs to time page visits.
            StatService.onResume(this);
    }

    @Override
    protected void onPause() {
            super.onPause();
            StatService.onPause(this);
    }

    /**
     * Interface stub: the real tap and long-press handling lives in the anonymous listeners set in
     * initView.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // The label shows the abbreviated date and time of this refresh under the pull header.
            String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Pull-down always restarts at page 0; the reply resets curPage.
            getList(0, STATE_REFRESH);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-up requests the page after those already loaded; after one refresh curPage is
            // 1, so it skips 20 rows.
            getList(curPage, STATE_MORE);
    }
    
    /**
     * Fetches one page of the current user's voices, newest first. With limit 20, page 2 skips 40
     * rows and returns rows 41 to 60 at most.
     */
    private void getList(int page, final int actionType) {
            BmobQuery<MyVoice> query = new BmobQuery<MyVoice>();
            query.order("-createdAt");
            // Conf.user must be set, since its object id filters the query to this author.
            query.addWhereEqualTo("authorId", Conf.user.getObjectId());
            query.setLimit(limit);
            query.setSkip(page * limit);
            query.findObjects(this, new FindListener<MyVoice>() {

                    @Override
                    public void onError(int code, String msg) {
                            ToastUtil.showToast(MyZoneActivity.this, "获取列表出错咯~");
                            // onRefreshComplete is called on every outcome so the pull spinner
                            // always stops.
                            mPullRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(List<MyVoice> list) {
                            // A refresh resets curPage to 0 before the increment below, so curPage
                            // is 1 after any non-empty refresh and grows by one per non-empty
                            // pull-up.
                            if(list.size() > 0) {
                                    if(actionType == STATE_REFRESH) {
                                            curPage = 0;
                                            lists.clear();
                                    }
                                    for(MyVoice star : list) {
                                            lists.add(star);
                                    }
                                    adapter.notifyDataSetChanged();
                                    curPage++;
                            } else if(actionType == STATE_MORE) {
                                    // An empty pull-up leaves lists and curPage unchanged.
                                    ToastUtil.showToast(MyZoneActivity.this, "没有更多数据了~");
                            } else if(actionType == STATE_REFRESH) {
                                    // An empty refresh clears lists, tells the adapter and
                                    // starts paging over from page 0.
                                    curPage = 0;
                                    lists.clear();
                                    adapter.notifyDataSetChanged();
                                    ToastUtil.showToast(MyZoneActivity.this, "没有更多数据了~");
                            }
                            mPullRefreshListView.onRefreshComplete();
                    }
            });
    }

    @Override
    public void onClick(View view) {
            switch (view.getId()) {
                    case R.id.tv_share:
                            StatService.onEvent(this, "fx", "分享", 1);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                            // Shares the file URL of the entry chosen by the last long press.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#  " + lists.get(position).getFileUrl());
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(shareIntent, getTitle()));
                            break;
                    case R.id.tv_open:
                            // Publishing needs a user because sendZone and changePoints both read
                            // Conf.user.
                            if (Conf.user == null) {
                                    ToastUtil.showToast(this, "请登录后分享到社区");
                                    Intent intent = new Intent(this, LoginActivity.class);
                                    startActivity(intent);
                                    return;
                            }
                            bv.dismissBottomView();
                            // Starts the publish chain with the chosen entry's file URL.
                            uploadFile(lists.get(position).getFileUrl());
                            break;
                    case R.id.tv_del:
                            bv.dismissBottomView();
                            // The delete request carries only the object id of the chosen entry.
                            MyVoice voice = new MyVoice();
                            final MyVoice target = lists.get(position);
                            voice.setObjectId(target.getObjectId());
                            voice.delete(MyZoneActivity.this, new DeleteListener() {
                                    @Override
                                    public void onSuccess() {
                                            // The entry chosen when delete was tapped is removed,
                                            // even if another row is long-pressed before the reply.
                                            lists.remove(target);
                                            adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure(int i, String s) {
                                            ToastUtil.showToast(MyZoneActivity.this, "删除失败：" + s);
                                            Log.i("bmob", "删除失败：" + s);
                                    }
                            });
                            break;
                    default:
                            break;
            }
    }

    /**
     * 上传文件
     */
    private void uploadFile(final String url) {
            // The dialog stays up until the upload fails or sendZone's save returns.
            progressDialog.show();
            // The URL is used as a local file path for the upload.
            bmobFile = new BmobFile(new File(url));
            bmobFile.uploadblock(this, new UploadFileListener() {

                    @Override
                    public void onSuccess() {
                            // bmobFile now holds the uploaded URL, which becomes the community
                            // post's file.
                            sendZone(bmobFile.getUrl());
                    }

                    @Override
                    public void onProgress(Integer value) {
                            super.onProgress(value);
                            // 返回的上传进度（百分比）

                            Intent intent = new Intent();
                            // The notification's content intent wraps an empty Intent.
                            PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(),0,intent,0);
                            // Each progress callback builds a new Notification and posts it under
                            // id 0, which replaces the one already shown.
                            notifManager = (NotificationManager) getBaseContext().getSystemService(getBaseContext().NOTIFICATION_SERVICE);
                            notif = new Notification();
                            notif.icon = R.drawable.ic_launcher;
                            notif.tickerText = getResources().getString(R.string.sending_img);
                            notif.contentView = new RemoteViews(getBaseContext().getPackageName(), R.layout.notification);
                            notif.contentIntent = pIntent;
                            // FLAG_NO_CLEAR stops the user from swiping the progress away; it is
                            // removed by cancel(0) at 100% or in onFailure.
                            notif.flags = notif.FLAG_AUTO_CANCEL |
                                    notif.FLAG_NO_CLEAR;
                            notifManager.notify(0, notif);
                            // The bar runs from 0 to 100, so a value of 45 fills 45 percent and
                            // reads "45%".
                            notif.contentView.setProgressBar(R.id.content_view_progress,100, value , false);
                            notif.contentView.setTextViewText(R.id.content_view_text1, value + "%");
                            // Posted again so the progress values set just above appear.
                            notifManager.notify(0, notif);
                            if (value == 100) {
                                    // At 100 percent the notification is removed, while the dialog
                                    // stays until the save finishes.
                                    notifManager.cancel(0);
                            }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                            ToastUtil.showToast(MyZoneActivity.this, "文件上传失败：" + msg);
                            progressDialog.dismiss();
                            // notifManager stays null if the upload fails before any progress is
                            // reported.
                            if (notifManager != null) {
                                    notifManager.cancel(0);
                            }
                    }

            });
    }


    /**
     * Saves a community post with the uploaded file URL, the current user as author and empty
     * content, then awards points.
     */
    private void sendZone(String url) {
            Text2Voice text2Voice = new Text2Voice();
            text2Voice.setAuthorId(Conf.user.getObjectId());
            text2Voice.setUser(Conf.user);
            text2Voice.setContent("");
            text2Voice.setFileUrl(url);
            text2Voice.save(MyZoneActivity.this, new SaveListener() {
                    @Override
                    public void onSuccess() {
                            progressDialog.dismiss();
                            ToastUtil.showToast(MyZoneActivity.this, "分享到社区成功~");
                            // Points are awarded only after the post is saved.
                            changePoints(2);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                            progressDialog.dismiss();
                            Log.i("info", "分享到社区失败：" + msg);
                            ToastUtil.showToast(MyZoneActivity.this, "分享到社区失败：" + msg);
                    }
            });
    }
    
    /**
     * Adds point to the user's score on the server by updating a fresh CoreUser by object id with
     * increment. The same increment is applied to Conf.user only after the server accepts it, so
     * the local copy follows the stored score.
     */
    private void changePoints(final int point) {
            CoreUser newUser = new CoreUser();
            newUser.increment("score", point);
            newUser.update(this, Conf.user.getObjectId(), new UpdateListener() {
                    @Override
                    public void onSuccess() {
                            ToastUtil.showToast(MyZoneActivity.this, "奖励+2积分");
                            Conf.user.increment("score", point);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                            ToastUtil.showToast(MyZoneActivity.this, "奖励+2积分失败:" + msg);
                    }
            });
    }

}
