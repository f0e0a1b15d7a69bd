/*
 * Shows the saved voice records read from a SQLite database that stays open from onCreate until
 * onDestroy. Tapping a row opens PlayActivity, and a long press opens a bottom sheet whose actions
 * work on the row that was pressed. showMenu stores that row index in a field, and onClick later
 * reads it to pick the record from the list that also backs the adapter. Deleting a record removes
 * its files, its database row and its list entry, in that order, and then refreshes the adapter.
 */
package me.dalretia.text2voice.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.VoiceAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.SQLDBManager;
import me.dalretia.text2voice.db.SQLDBUtils;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.uc.LoginActivity;
import me.dalretia.text2voice.utils.ItemClick;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.views.BottomView;

public class GuanliActivity extends BaseActivity implements View.OnClickListener, ItemClick {
    private NotificationManager notifManager;
    private Notification notif;
    private ListView lv;
    private VoiceAdapter adapter;
    private TextView tv_del, tv_open, tv_share, tv_my, tv_mark;
    /**
     * Index of the last long-pressed row. showMenu sets it and onClick reads it. It stays 0 until
     * a first long press.
     */
    private int position = 0;
    private String imgUrl = "";
    private String thumb = "";
    private BottomView bv;
    /**
     * The same list object is handed to the adapter, so changing it and calling
     * notifyDataSetChanged updates the ListView.
     */
    private ArrayList<Text2Voice> lists;
    private SmartDialog smartDialog;
    private SQLDBManager sqldbManager;
    /**
     * Opened in onCreate and closed in onDestroy. Reads and deletes both use this handle.
     */
    private SQLiteDatabase sqLiteDatabase;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guanlitupian);
         // Must run before the toolbar is used, because the binding class assigns the toolbar
         // field.
         ButterKnife.bind(this);
        toolbar.setTitle("管理");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Builds a sheet up front. showMenu replaces bv and its option views with a new sheet on
        // every long press.
        bv = new BottomView(this,
                R.style.BottomViewTheme_Defalut, R.layout.bottom_del);
        bv.setAnimation(R.style.BottomToTopAnim);
        tv_del = bv.getView().findViewById(R.id.tv_del);
        tv_open = bv.getView().findViewById(R.id.tv_open);
        tv_share = bv.getView().findViewById(R.id.tv_share);
        tv_del.setOnClickListener(this);
        tv_open.setOnClickListener(this);

        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        sqldbManager = new SQLDBManager();
        sqLiteDatabase = sqldbManager.openDatabase(this);
        lv = findViewById(R.id.lv);
        lists = new ArrayList<>();
        // Replaces the empty list with the records read from the database. The adapter below
        // receives this exact reference.
        lists = SQLDBUtils.getVoices(sqLiteDatabase);
        adapter = new VoiceAdapter(GuanliActivity.this, lists, this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Text2Voice voice = (Text2Voice) adapter.getItem(position);
                Intent intent = new Intent(GuanliActivity.this, PlayActivity.class);
                // A record with a non-empty mp3 path plays the mp3; if getFileMp3Url() is "", the
                // original file path is used instead.
                if(voice.getFileMp3Url().length()>0) {
                    intent.putExtra("url", voice.getFileMp3Url());
                }else{
                    intent.putExtra("url", voice.getFileUrl());
                }
                intent.putExtra("content", voice.getContent());
                intent.putExtra("time", voice.getDuration());
                startActivity(intent);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                showMenu(position);
                // Returning true marks the long press as handled, so the regular item click is not
                // also delivered for the same gesture.
                return true;
            }
        });


    }

    /**
     * Each call inflates a new bottom sheet, routes all five options to onClick and shows the
     * sheet. It then records which row the options apply to.
     */
    private void showMenu(int position) {
        bv = new BottomView(this,
                R.style.BottomViewTheme_Defalut, R.layout.bottom_del);
        bv.setAnimation(R.style.BottomToTopAnim);
        tv_del = bv.getView().findViewById(R.id.tv_del);
        tv_open = bv.getView().findViewById(R.id.tv_open);
        tv_share = bv.getView().findViewById(R.id.tv_share);

        tv_my = bv.getView().findViewById(R.id.tv_my);
        tv_mark = bv.getView().findViewById(R.id.tv_mark);

        tv_del.setOnClickListener(this);
        tv_open.setOnClickListener(this);
        tv_share.setOnClickListener(this);
        tv_my.setOnClickListener(this);
        tv_mark.setOnClickListener(this);
        bv.showBottomView(true);
        this.position = position;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added without an id, so onOptionsItemSelected identifies it by its title.
        menu.add("首页").setIcon(R.drawable.home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up/navigation button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getTitle().equals("首页")) {
            startActivity(new Intent(this, MainActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void itemListClick(int position, Text2Voice type) {

    }


    @Override
    public void onClick(View v) {
        // Every branch that reads a record uses lists.get(position), the row chosen in showMenu.
        switch (v.getId()) {
            case R.id.tv_del:
                bv.dismissBottomView();
                // The record is read for file paths and the database delete before lists.remove,
                // because removal shifts later rows down by one index.
                new File(lists.get(position).getFileUrl()).delete();
                if(lists.get(position).getFileMp3Url().length()>0){
                    new File(lists.get(position).getFileMp3Url()).delete();
                }
                SQLDBUtils.delVoice(sqLiteDatabase, lists.get(position));
                // remove(int) removes by index, so rows after it move up. For example, deleting
                // index 2 of 5 leaves 4 rows, numbered 0 to 3.
                lists.remove(position);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_my:
                // A null Conf.user means not logged in. The user gets a toast and LoginActivity,
                // and the return leaves the sheet open.
                if (Conf.user == null) {
                    ToastUtil.showToast(GuanliActivity.this, "请登录后上传到云端");
                    startActivity(new Intent(GuanliActivity.this, LoginActivity.class));
                    return;
                }
                bv.dismissBottomView();

                break;
            case R.id.tv_open:
                if (Conf.user == null) {
                    ToastUtil.showToast(GuanliActivity.this, "请登录后分享到社区");
                    startActivity(new Intent(GuanliActivity.this, LoginActivity.class));
                    return;
                }
                bv.dismissBottomView();

                break;

            case R.id.tv_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                File file = null;
                // Shares the mp3 when its path is non-empty, otherwise the original file, as a
                // file: Uri.
                if (lists.get(position).getFileMp3Url().length() > 0) {
                    file = new File(lists.get(position).getFileMp3Url());
                } else {
                    file = new File(lists.get(position).getFileUrl());
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_TEXT, "#By文字转语音APP#");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Wraps the send intent in a chooser titled with this activity's title.
                startActivity(Intent.createChooser(intent, getTitle()));
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // Closes the handle opened in onCreate. Database calls made after this would fail.
        sqLiteDatabase.close();
        super.onDestroy();
    }

}
