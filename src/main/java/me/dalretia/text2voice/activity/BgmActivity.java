/*
 * Shows background-music choices as tabs. The stored music list is read once from shared
 * preferences as JSON and split by category code into one list per tab. Each list goes to its own
 * tab fragment inside a ViewPager, which is linked to the TabLayout. The toolbar's back icon
 * closes the screen.
 */
package me.dalretia.text2voice.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.TabPagerAdapter;
import me.dalretia.text2voice.base.BaseAppActivity;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.fragment.BgmTabFragment;

public class BgmActivity extends BaseAppActivity {

    private static final int REQUEST_IMAGEPICKER = 4;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.vp)
    ViewPager vp;
    private List<BaseFragment> fragmentList;
    private SharedPreferences sp;
    private TabPagerAdapter tabPagerAdapter;
    /**
     * Tab titles. Each index pairs with the category code at the same index in types, so both
     * arrays must keep the same order, with at least as many codes as titles.
     */
    private String[] titles = new String[]{"推荐", "广告促销", "专题宣传", "节日祝福", "儿童歌曲", "短视频", "轻音乐", "影视音乐", "DJ舞曲", "钢琴曲", "其他"};
    private String[] types = new String[]{"rec", "ggcx", "ztxc", "jrzf", "etgq", "dsp", "qyy", "ysyy", "djwq", "gqq", "qt"};
    private String path = "";
    private List<BgmMusic> lists = new ArrayList<>();
    private int index = 0;

    private boolean select = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgm);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        sp = getSharedPreferences("voicer", MODE_PRIVATE);

        // The whole list is parsed once here and cached in lists. If nothing usable is stored, the
        // result can be null; getTypeList then gives every tab an empty list.
        lists = new Gson().fromJson(sp.getString("bgmList", ""), new TypeToken<List<BgmMusic>>() {
        }.getType());

        toolbar.setTitle("背景音乐选择");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.icon_back);

        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Builds one tab and one fragment per title in the same order, so TabPagerAdapter's page i
        // matches tab i.
        fragmentList = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]));
            String type = types[i];
            fragmentList.add(new BgmTabFragment(type, getTypeList(type)));
        }
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, titles);
        vp.setAdapter(tabPagerAdapter);
        // Keeps up to eight pages on each side of the current page alive; from the middle tab, all
        // eleven stay loaded.
        vp.setOffscreenPageLimit(8);
        tabLayout.setupWithViewPager(vp);
        vp.setCurrentItem(index);

    }

    /**
     * Returns the cached entries whose type string contains the given code as a substring,
     * skipping null entries and null types. An entry typed "rec,qyy" would appear in both the rec
     * and qyy tabs. Never returns null.
     */
    private List<BgmMusic> getTypeList(String type) {
        List<BgmMusic> list = new ArrayList<>();
        if (lists == null) {
            return list;
        }
        for (int i = 0; i < lists.size(); i++) {
            BgmMusic b = lists.get(i);
            if (b != null && b.getType() != null) {
                if (b.getType().contains(type)) {
                    list.add(b);
                }
            }
        }

        return list;

    }


}
