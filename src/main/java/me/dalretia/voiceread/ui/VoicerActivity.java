/*
 * Presents the stored voicer list as eight tabs in a ViewPager, with one fragment per category.
 * initView parses the list as JSON from the "voiceread" preferences, then calls getTypeList once
 * per category. That call filters the voicers for the tab and also records which tab holds the
 * voicer currently set in BaseVoiceInfo. Once all tabs are built, the pager moves to that tab.
 */
package me.dalretia.voiceread.ui;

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
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.fragment.VoicerTabFragment;

public class VoicerActivity extends BaseActivity {
    private static final int REQUEST_IMAGEPICKER = 0x04;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;

    @BindView(com.luck.picture.lib.R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.vp)
    ViewPager vp;

    private TabPagerAdapter tabPagerAdapter;
    private List<BaseFragment> fragmentList;
    /**
     * titles and types are parallel: tab i shows titles[i] and lists the voicers whose type
     * contains types[i]. Both arrays must keep the same length and order.
     */
    private String[] titles = {"推荐", "女青年", "男青年", "方言发音人", "童声老年人", "卡通人物", "外语", "其他"};
    private String[] types = {"rec", "nvqing", "nanqing", "fangyan", "tongsheng", "katong", "waiyu", "other"};
    private String path = "";
    private SharedPreferences sp;
    private List<Voicer> lists = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicer);
        ButterKnife.bind(this);
        initView();
    }
    /**
     * index and select are shared across every getTypeList call. Once select is set, later calls
     * leave index alone.
     */
    private int index = 0;
    private boolean select = false;
    private void initView() {
        tabLayout.setVisibility(View.VISIBLE);
        vp.setVisibility(View.VISIBLE);
        findViewById(R.id.et_search).setVisibility(View.GONE);
        findViewById(R.id.ll_lists).setVisibility(View.GONE);
        sp = getSharedPreferences("voiceread", MODE_PRIVATE);
        Gson gson = new Gson();
        // Gson returns null for an empty string, so when voicerList was never saved, lists is null
        // here. getTypeList handles that case.
        lists = gson.fromJson(sp.getString("voicerList", ""), new TypeToken<List<Voicer>>() {
        }.getType());
        toolbar.setTitle("发音人选择");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fragmentList = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]));
            // getTypeList runs in tab order, so the first call, with rec, already scans the whole
            // list and fixes index before the other tabs are built.
            fragmentList.add(new VoicerTabFragment(types[i], getTypeList(types[i])));
        }
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList, titles);
        vp.setAdapter(tabPagerAdapter);

        // A limit of 8 covers all eight pages, so every tab's fragment stays alive while any one
        // of them is shown.
        vp.setOffscreenPageLimit(8);
        tabLayout.setupWithViewPager(vp);

        // open the tab of the currently selected voicer
        vp.setCurrentItem(index);
    }

    private List<Voicer> getTypeList(String type) {
        List<Voicer> ret = new ArrayList<>();
        // With no stored list, lists becomes an empty list and that same object is returned. Later
        // calls find it non-null, loop over nothing and return their own empty list.
        if(lists==null){
            lists = new ArrayList<>();
            return lists;
        }
        for (int i = 0; i < lists.size(); i++) {
            Voicer voicer = lists.get(i);
            // contains is a substring test, so one voicer can appear in several tabs. For example,
            // a type of nvqing,waiyu lands in tabs 1 and 6.
            if (voicer.getType().contains(type)) {
                ret.add(voicer);
            }

            if (voicer.getVoicer().equals(BaseVoiceInfo.voicer.getVoicer())) {
                // The if-chain checks categories in tab order, so for that same nvqing,waiyu
                // voicer, index becomes 1. If the type matches none of the categories, index stays
                // 0, yet select still turns true.
                if(!select){
                    if (voicer.getType().contains("rec")) {
                        index = 0;
                    }else if (voicer.getType().contains("nvqing")) {
                        index = 1;
                    }else if (voicer.getType().contains("nanqing")) {
                        index = 2;
                    }else if (voicer.getType().contains("fangyan")) {
                        index = 3;
                    }else if (voicer.getType().contains("tongsheng")) {
                        index = 4;
                    }else if (voicer.getType().contains("katong")) {
                        index = 5;
                    }else if (voicer.getType().contains("waiyu")) {
                        index = 6;
                    }else if (voicer.getType().contains("other")) {
                        index = 7;
                    }

                }
                select = true;
            }
        }
        return ret;
    }
}
