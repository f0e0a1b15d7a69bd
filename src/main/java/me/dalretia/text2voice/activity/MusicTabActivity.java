/*
 * Shows background-music categories as tabs and returns a chosen local WAV file path to the
 * caller. titles and types are parallel arrays: index i pairs a tab label with the type key given
 * to that tab's MusicTabFragment. The "本地" menu item opens the AudioPicker for a single pick, but
 * only for a logged-in user who is VIP or has at least 20 score. onActivityResult accepts only WAV
 * MIME types. It then sets result code 2 with a "url" extra, which MusicMixActivity reads as its
 * background path.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.picker.AudioPicker;
import me.dalretia.picker.bean.AudioItem;
import me.dalretia.picker.ui.audio.AudioGridActivity;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.TabPagerAdapter;
import me.dalretia.text2voice.base.BaseAppActivity;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.fragment.MusicTabFragment;
import me.dalretia.text2voice.uc.LoginActivity;
import me.dalretia.text2voice.utils.GlideImageLoader;

public class MusicTabActivity extends BaseAppActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.vp)
    ViewPager vp;

    /**
     * Must stay the same length and order as types, because initView indexes both with the same i.
     */
    private String[] titles = {"推荐", "广告促销", "专题宣传", "节日祝福", "儿童歌曲", "短视频", "轻音乐", "影视音乐", "DJ舞曲", "钢琴曲", "其他"};
    private String[] types = {"rec", "ggcx", "ztxc", "jrzf", "etgq", "dsp", "qyy", "ysyy", "djwq", "gqq", "qt"};
    private TabPagerAdapter tabPagerAdapter;
    private List<BaseFragment> fragmentList;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_tab);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("背景音乐");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                finish();
            }
        });
        fragmentList = new ArrayList<>();
        // Each tab gets its own fragment, built with the type key at the same index.
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]));
            fragmentList.add(new MusicTabFragment(types[i]));
        }
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, titles);
        vp.setAdapter(tabPagerAdapter);
        // Keeps up to five pages on each side of the current one alive, so nearby tabs are not
        // rebuilt on swipe.
        vp.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(vp);
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        MenuItem item = menu.add("本地");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            this.finish();
        else if (item.getTitle().equals("本地")) {
            // Without a logged-in user the picker is never opened; the login screen is shown
            // instead.
            if (Conf.user == null) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                // Score exactly 20 is enough; with 19 and no VIP, the toast is shown and the item
                // is consumed.
                if (Conf.VIP || Conf.user.getScore() >= 20) {
                    AudioPicker instance = AudioPicker.getInstance();
                    instance.setImageLoader(new GlideImageLoader());
                    instance.setShowCamera(true);
                    // Limits the picker to one item, which is why onActivityResult reads only
                    // index 0.
                    instance.setSelectLimit(1);
                    instance.setMultiMode(false);
                    Intent intent = new Intent(this, AudioGridActivity.class);
                    startActivityForResult(intent, REQUEST_IMAGEPICKER);
                } else {
                    showToast("每次选择本地背景音乐需要20积分，不足20积分，请充值积分~");
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private static final int REQUEST_IMAGEPICKER = 4;

    private String path = "";

    @Override
    protected void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGEPICKER && data != null) {
            ArrayList<AudioItem> list = (ArrayList<AudioItem>) data.getSerializableExtra(AudioPicker.EXTRA_RESULT_ITEMS);
            // Only "audio/x-wav" and "audio/wav" are accepted; any other type leaves this screen
            // open with a toast.
            if(list.get(0).mimeType.equals("audio/x-wav") || list.get(0).mimeType.equals("audio/wav")){
                path = list.get(0).path;
                if(!Conf.huodong){
                    reduceScore(-20);
                }
                Intent intent = new Intent();
                intent.putExtra("url", path);
                // MusicMixActivity checks only for non-null data, not for this result code, before
                // reading "url".
                setResult(2, intent);
                finish();
            }else {
                showToast("必须是wav格式的背景音乐~");
            }
        }
    }

    private void reduceScore( long score) {
    }
}
