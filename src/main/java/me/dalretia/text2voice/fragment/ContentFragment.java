/*
 * Builds a tool-launcher screen: it first renders a built-in tool list, then asks the server for
 * the tools of this app type and, if a non-empty list arrives, rebuilds the screen from it. Each
 * render keeps visible tools, sorts them by sort order, groups them by trimmed type title in
 * first-seen order, and lays out the banner group as a row of side-by-side cards, then the hot
 * group, then the other groups as three-column cards with alternating accent colours, then a
 * footer tip. A tap on any entry passes a login gate and a VIP gate in that order. It then opens a
 * web page for tools of type "web", or dispatches by tool name to a native screen, a mini-program
 * launch, a dialog or a toast. contentContainer is the state shared by every render, and
 * renderTools clears it before each rebuild.
 */
package me.dalretia.text2voice.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.dalretia.text2pic.activity.MainActivity;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.AgeCalcActivity;
import me.dalretia.text2voice.activity.AiCopywritingActivity;
import me.dalretia.text2voice.activity.AudioConcatActivity;
import me.dalretia.text2voice.activity.AudioMixBgActivity;
import me.dalretia.text2voice.activity.AudioTrimActivity;
import me.dalretia.text2voice.activity.CoinFlipActivity;
import me.dalretia.text2voice.activity.DialogueDubActivity;
import me.dalretia.text2voice.activity.DiceRollActivity;
import me.dalretia.text2voice.activity.JishiActivity;
import me.dalretia.text2voice.activity.Md5ModifyActivity;
import me.dalretia.text2voice.activity.OcrTextActivity;
import me.dalretia.text2voice.activity.PayVipActivity;
import me.dalretia.text2voice.activity.PerpetualCalendarActivity;
import me.dalretia.text2voice.activity.QrcodeGenActivity;
import me.dalretia.text2voice.activity.RandomNumberActivity;
import me.dalretia.text2voice.activity.RecordActivity;
import me.dalretia.text2voice.activity.Speech2TextActivity;
import me.dalretia.text2voice.activity.TextExtractActivity;
import me.dalretia.text2voice.activity.ThreeGridCoverActivity;
import me.dalretia.text2voice.activity.UnitConvertActivity;
import me.dalretia.text2voice.activity.VideoWaterActivity;
import me.dalretia.text2voice.activity.VoiceCloneActivity;
import me.dalretia.text2voice.activity.WebActivity;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Tools;
import me.dalretia.text2voice.tici.TiCiActivity;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.Utils;

import org.json.JSONException;

/**
 * Fragment whose tool entries are all built in code inside the ll_content container; only the
 * fragment layout, toolbar and per-tool item layout come from XML.
 */
public class ContentFragment extends BaseFragment {

    /**
     * Mini-program user names passed as WXLaunchMiniProgram.Req.userName by launchMiniProgram.
     */
    private static final String MINI_PROGRAM_VOICEREAD = "YOUR_MINI_PROGRAM_VOICEREAD_ID";
    private static final String MINI_PROGRAM_TEXT2VOICE = "YOUR_MINI_PROGRAM_TEXT2VOICE_ID";
    /**
     * Sent to findAllByAppType and stamped on every fallback tool.
     */
    private static final String APP_TYPE = "text2voice";
    /**
     * Type titles with special placement: renderTools removes both groups from the map before its
     * generic loop, so neither is drawn in the alternating sequence.
     */
    private static final String GROUP_BANNER = "推荐位";
    private static final String GROUP_HOT = "热门工具";

    private Toolbar toolbarApp;
    /**
     * Set in buildUi; renderTools returns early while it is null, which also covers a layout
     * without ll_content.
     */
    private LinearLayout contentContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after the view exists, so getView() is non-null here; the toolbar becomes the
        // support action bar only when the host is an AppCompatActivity, but its title and colour
        // are set either way.
        super.onActivityCreated(savedInstanceState);
        toolbarApp = getView().findViewById(R.id.toolbarApp);
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbarApp);
        }
        toolbarApp.setTitle("工具");
        toolbarApp.setTitleTextColor(getResources().getColor(R.color.white));
        buildUi();
    }

    private void buildUi() {
        contentContainer = getView().findViewById(R.id.ll_content);
        if (contentContainer == null) return;
        // Show the built-in list first, then replace it with the server list if one arrives
        renderTools(fallbackTools());
        // The server callback calls renderTools again, which clears the container first, so the
        // fallback list is replaced rather than duplicated; a failed, null or empty response
        // leaves the fallback on screen.
        loadTools();
    }

    private void loadTools() {
        // onError is empty, so a failed request simply keeps whatever is already shown.
        ResultObserver<List<Tools>> toolsResultObserver = new ResultObserver<>(new ResultListener<List<Tools>>() {
            @Override
            public void complete(List<Tools> response) throws IOException, JSONException {
                // Null or empty lists are ignored, so a server response can never blank the
                // screen.
                if (response != null && !response.isEmpty()) {
                    renderTools(response);
                }
            }

            @Override
            public void onError(Throwable ex) {
            }
        });
        ApiServerClient.getInstance(getContext()).findAllByAppType(APP_TYPE, toolsResultObserver);
    }

    private void renderTools(List<Tools> tools) {
        // A late server response may arrive after the fragment has detached; getContext() is then
        // null and nothing is drawn.
        if (contentContainer == null || getContext() == null) return;
        contentContainer.removeAllViews();

        List<Tools> visibleTools = new ArrayList<>();
        for (Tools tool : tools) {
            // Only tools whose visible flag is exactly 1 are shown; null entries are skipped so
            // later steps need no null checks.
            if (tool != null && tool.getVisible() == 1) {
                visibleTools.add(tool);
            }
        }
        // Collections.sort is stable, so tools with equal sortorder keep the order they had in the
        // input list.
        Collections.sort(visibleTools, new Comparator<Tools>() {
            @Override
            public int compare(Tools o1, Tools o2) {
                return o1.getSortorder() - o2.getSortorder();
            }
        });

        // LinkedHashMap keeps groups in the order their first tool appears after sorting, so a
        // group's position follows its lowest sortorder; with the fallback data the group holding
        // sort 100 comes before the one starting at 200. Null and blank type titles all fall into
        // the "" key.
        Map<String, List<Tools>> groups = new LinkedHashMap<>();
        for (Tools tool : visibleTools) {
            String typeTitle = tool.getTypeTitle() == null ? "" : tool.getTypeTitle().trim();
            List<Tools> groupTools = groups.get(typeTitle);
            if (groupTools == null) {
                groupTools = new ArrayList<>();
                groups.put(typeTitle, groupTools);
            }
            groupTools.add(tool);
        }

        // Removing the banner group here keeps the generic loop below from also drawing it as a
        // grid card.
        List<Tools> bannerTools = groups.remove(GROUP_BANNER);
        if (bannerTools != null && !bannerTools.isEmpty()) {
            contentContainer.addView(buildBannerRow(bannerTools));
        }

        // Groups alternate between orange and blue; the hot group is always orange
        int groupIndex = 0;
        // With a hot group present, groupIndex starts the generic loop at 1, so the sequence is
        // orange (hot), blue, orange, blue; without it the first generic group gets index 0 and is
        // orange.
        List<Tools> hotTools = groups.remove(GROUP_HOT);
        if (hotTools != null && !hotTools.isEmpty()) {
            addGroup(contentContainer, GROUP_HOT, true, hotTools);
            groupIndex++;
        }
        for (Map.Entry<String, List<Tools>> entry : groups.entrySet()) {
            // Tools with no type title are shown under the heading "工具".
            String title = TextUtils.isEmpty(entry.getKey()) ? "工具" : entry.getKey();
            addGroup(contentContainer, title, groupIndex % 2 == 0, entry.getValue());
            groupIndex++;
        }

        // The footer is appended on every render, even when no tool is visible.
        contentContainer.addView(buildFooterTip());
    }

    /**
     * Each banner gets width 0 and weight 1, so all banners split the row width equally; with two
     * banners the first gets a 10dp right margin and the last none, so the gap appears only
     * between them.
     */
    private View buildBannerRow(List<Tools> bannerTools) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(10);
        row.setLayoutParams(rowParams);

        for (int i = 0; i < bannerTools.size(); i++) {
            final Tools tool = bannerTools.get(i);
            View banner = buildBanner(tool);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i < bannerTools.size() - 1) params.rightMargin = dp(10);
            row.addView(banner, params);
        }
        return row;
    }

    private FrameLayout buildBanner(final Tools tool) {
        // Only the tool named "多人对话配音" gets the dialogue background and icon; every other banner
        // tool uses the clone artwork.
        boolean isDialogue = "多人对话配音".equals(tool.getName());

        FrameLayout banner = new FrameLayout(getContext());
        banner.setBackgroundResource(isDialogue ? R.drawable.bg_tool_banner_dialogue : R.drawable.bg_tool_banner_clone);

        LinearLayout textBox = new LinearLayout(getContext());
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setGravity(Gravity.CENTER_VERTICAL);
        // The 40dp right padding keeps the text clear of the icon circle, which takes 30dp plus a
        // 7dp margin (37dp) at the bottom-right corner.
        textBox.setPadding(dp(14), dp(16), dp(40), dp(16));
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        banner.addView(textBox, textParams);

        LinearLayout titleLine = new LinearLayout(getContext());
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(getContext());
        title.setText(tool.getName());
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.getPaint().setFakeBoldText(true);
        titleLine.addView(title);

        // The VIP tag is added to every banner, independent of what vipOnly returns for that tool.
        TextView vipTag = new TextView(getContext());
        vipTag.setText("VIP专享");
        vipTag.setTextColor(Color.WHITE);
        vipTag.setTextSize(9);
        vipTag.setBackgroundResource(R.drawable.bg_tool_vip_tag);
        vipTag.setPadding(dp(5), dp(2), dp(5), dp(2));
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagParams.leftMargin = dp(5);
        titleLine.addView(vipTag, tagParams);
        textBox.addView(titleLine);

        TextView desc = new TextView(getContext());
        desc.setText(tool.getDescription());
        // ARGB white with alpha 0xE6 (230 of 255), about 90% opaque, so the description reads
        // softer than the title.
        desc.setTextColor(0xE6FFFFFF);
        desc.setTextSize(11);
        desc.setMaxLines(2);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dp(5);
        textBox.addView(desc, descParams);

        FrameLayout iconCircle = new FrameLayout(getContext());
        iconCircle.setBackgroundResource(R.drawable.bg_tool_banner_icon_circle);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.END | Gravity.BOTTOM);
        iconParams.rightMargin = dp(7);
        iconParams.bottomMargin = dp(7);
        banner.addView(iconCircle, iconParams);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(isDialogue ? R.drawable.ic_tool_banner_dialogue : R.drawable.ic_tool_banner_clone);
        iconCircle.addView(icon, new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));

        // Banner taps go through onToolClick, the same gates and dispatch as grid items.
        banner.setOnClickListener(v -> onToolClick(tool));
        return banner;
    }

    private void addGroup(LinearLayout parent, String title, boolean orange, List<Tools> tools) {
        // The orange flag picks both this accent colour and, in buildToolItem, the icon background
        // drawable.
        int color = orange ? COLOR_ORANGE : COLOR_BLUE;

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_white);
        card.setPadding(0, dp(13), 0, dp(4));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(10);
        card.setLayoutParams(cardParams);

        LinearLayout headerLine = new LinearLayout(getContext());
        headerLine.setOrientation(LinearLayout.HORIZONTAL);
        headerLine.setGravity(Gravity.CENTER_VERTICAL);
        headerLine.setPadding(dp(12), 0, dp(12), dp(4));

        View accentLine = new View(getContext());
        accentLine.setBackgroundColor(color);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dp(3), dp(14));
        lineParams.rightMargin = dp(6);
        headerLine.addView(accentLine, lineParams);

        TextView header = new TextView(getContext());
        header.setText(title);
        header.setTextColor(getResources().getColor(R.color.tool_title_text));
        header.setTextSize(15);
        header.getPaint().setFakeBoldText(true);
        headerLine.addView(header);
        card.addView(headerLine);

        // Three items per row; empty cells pad the last row
        int rowCount = (tools.size() + 2) / 3;
        for (int row = 0; row < rowCount; row++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setWeightSum(3);
            for (int col = 0; col < 3; col++) {
                int index = row * 3 + col;
                if (index < tools.size()) {
                    line.addView(buildToolItem(tools.get(index), color, orange),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                } else {
                    // Empty weighted spacers keep the items of a short last row at one-third width
                    // instead of stretching across the card.
                    line.addView(new View(getContext()),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
            card.addView(line);
        }
        parent.addView(card);
    }

    private View buildToolItem(final Tools tool, int color, boolean orange) {
        // Inflated without a parent, so the layout params supplied by addGroup decide its size.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_tool_entry, null, false);
        ImageView icon = view.findViewById(R.id.iv_icon);
        TextView name = view.findViewById(R.id.tv_name);
        // The group colour is applied as a colour filter, so each icon drawable is tinted to match
        // the card's accent line.
        icon.setImageResource(iconResFor(tool.getName()));
        icon.setColorFilter(color);
        icon.setBackgroundResource(orange ? R.drawable.bg_tool_icon_orange : R.drawable.bg_tool_icon_blue);
        name.setText(tool.getName());
        view.setOnClickListener(v -> onToolClick(tool));
        return view;
    }

    private View buildFooterTip() {
        TextView tip = new TextView(getContext());
        tip.setText("电脑端访问：https://tools.example");
        tip.setTextColor(getResources().getColor(R.color.tool_tip_text));
        tip.setTextSize(12);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, dp(12), 0, dp(16));
        return tip;
    }

    private void onToolClick(final Tools tool) {
        // A null name becomes "" because needLogin and vipOnly switch on the string, and a switch
        // on a null String throws.
        String name = tool.getName() == null ? "" : tool.getName();
        // Login is checked before VIP: a logged-out user tapping a VIP tool is sent to login and
        // never sees the VIP dialog.
        if (needLogin(name) && !requireLogin()) return;
        if (vipOnly(name) && !requireVip()) return;
        // The web check runs after the gates, so web tools whose names appear in needLogin or
        // vipOnly are gated too. The fallback watermark tool is of type web and is handled here,
        // not by openTool.
        if ("web".equals(tool.getType())) {
            String url = tool.getUrl();
            // An empty URL stops with a toast; it does not fall through to openTool.
            if (TextUtils.isEmpty(url)) {
                showToast("链接暂未配置");
                return;
            }
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            return;
        }
        openTool(tool);
    }

    /**
     * Opens the native screen for a tool by name. A null name is treated as "" here. Names with
     * no case, including null and new server tools that are not of type web, only get the generic
     * "coming soon" toast.
     */
    private void openTool(Tools tool) {
        Context context = getContext();
        Intent intent;
        switch (tool.getName() == null ? "" : tool.getName()) {
            case "语音转文字":
                startActivity(new Intent(context, Speech2TextActivity.class));
                break;
            case "文案提取":
                startActivity(new Intent(context, TextExtractActivity.class));
                break;
            case "真人录音":
                startActivity(new Intent(context, RecordActivity.class));
                break;
            case "音频拼接":
                startActivity(new Intent(context, AudioConcatActivity.class));
                break;
            case "音频剪切":
                startActivity(new Intent(context, AudioTrimActivity.class));
                break;
            case "加背景音乐":
                startActivity(new Intent(context, AudioMixBgActivity.class));
                break;
            case "去水印":
                startActivity(new Intent(context, VideoWaterActivity.class));
                break;
            case "MD5修改":
                startActivity(new Intent(context, Md5ModifyActivity.class));
                break;
            case "证件照水印":
                intent = new Intent(context, WebActivity.class);
                // Reached only when the watermark tool is not of type web; it uses the tool's URL,
                // or a fixed watermark page address when none is set.
                intent.putExtra("url", TextUtils.isEmpty(tool.getUrl()) ? "https://voice.example/watermark/" : tool.getUrl());
                startActivity(intent);
                break;
            case "文字转图片":
                startActivity(new Intent(context, MainActivity.class));
                break;
            case "三联屏封面":
                startActivity(new Intent(context, ThreeGridCoverActivity.class));
                break;
            case "图片转文字":
                startActivity(new Intent(context, OcrTextActivity.class));
                break;
            case "记事本":
                startActivity(new Intent(context, JishiActivity.class));
                break;
            case "AI文案写作":
                startActivity(new Intent(context, AiCopywritingActivity.class));
                break;
            case "提词器":
                startActivity(new Intent(context, TiCiActivity.class));
                break;
            case "二维码生成":
                startActivity(new Intent(context, QrcodeGenActivity.class));
                break;
            case "单位转换器":
                startActivity(new Intent(context, UnitConvertActivity.class));
                break;
            case "万年历":
                startActivity(new Intent(context, PerpetualCalendarActivity.class));
                break;
            case "年龄计算":
                startActivity(new Intent(context, AgeCalcActivity.class));
                break;
            case "随机抛硬币":
                startActivity(new Intent(context, CoinFlipActivity.class));
                break;
            case "投骰子":
                startActivity(new Intent(context, DiceRollActivity.class));
                break;
            case "随机数生成":
                startActivity(new Intent(context, RandomNumberActivity.class));
                break;
            case "语音朗读助手":
                // Opens a mini program through the WX open SDK instead of starting an activity.
                launchMiniProgram(MINI_PROGRAM_VOICEREAD);
                break;
            case "声音克隆":
                startActivity(new Intent(context, VoiceCloneActivity.class));
                break;
            case "多人对话配音":
                startActivity(new Intent(context, DialogueDubActivity.class));
                break;
            case "小程序版本":
                // The mini program is launched only from the positive button; cancelling just
                // closes the dialog.
                new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("是否跳转到小程序版本")
                        .setPositiveButton("确定", (dialog, which) -> launchMiniProgram(MINI_PROGRAM_TEXT2VOICE))
                        .setNegativeButton("取消", null).show();
                break;
            case "PDF转换":
            case "字帖生成":
                // These two names get a toast with the tool name prefixed; the default branch
                // shows the same text without a name.
                showToast(tool.getName() + "功能即将上线");
                break;
            default:
                showToast("功能即将上线");
                break;
        }
    }

    /**
     * Creates and registers a fresh IWXAPI client with the APP_ID string resource on each call and
     * requests the release build of the given mini program. A false return from sendReq shows an
     * install prompt toast; any thrown exception shows a generic failure toast.
     */
    private void launchMiniProgram(String userName) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), getString(R.string.APP_ID));
            api.registerApp(getString(R.string.APP_ID));
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            if (!api.sendReq(req)) {
                showToast("请先安装微信");
            }
        } catch (Exception e) {
            showToast("小程序打开失败");
        }
    }

    /**
     * Names that require login; any other name, including new server tools, returns false and is
     * not gated.
     */
    private boolean needLogin(String toolName) {
        switch (toolName) {
            case "文案提取":
            case "真人录音":
            case "音频拼接":
            case "音频剪切":
            case "加背景音乐":
            case "去水印":
            case "文字转图片":
            case "图片转文字":
            case "记事本":
            case "AI文案写作":
            case "PDF转换":
            case "多人对话配音":
            case "提词器":
                return true;
            default:
                return false;
        }
    }

    /**
     * Each name listed here is also in needLogin, so by the order in onToolClick the VIP dialog is
     * only shown to logged-in users.
     */
    private boolean vipOnly(String toolName) {
        switch (toolName) {
            case "文案提取":
            case "图片转文字":
            case "AI文案写作":
            case "多人对话配音":
                return true;
            default:
                return false;
        }
    }

    /**
     * Null and unrecognised names both get the generic speech-doc icon, so a server tool with a
     * new name still shows an icon.
     */
    private int iconResFor(String toolName) {
        if (toolName == null) return R.drawable.ic_tool_speech_doc;
        switch (toolName) {
            case "语音转文字":
                return R.drawable.ic_tool_speech_text;
            case "文案提取":
            case "记事本":
            case "AI文案写作":
            case "字帖生成":
                return R.drawable.ic_tool_note_text;
            case "语音朗读助手":
                return R.drawable.ic_tool_read_aloud;
            case "真人录音":
            case "加背景音乐":
                return R.drawable.ic_tool_headset;
            case "音频拼接":
                return R.drawable.ic_tool_music_note;
            case "音频剪切":
                return R.drawable.ic_tool_audio_trim;
            case "去水印":
                return R.drawable.ic_tool_video_play;
            case "MD5修改":
                return R.drawable.ic_tool_refresh;
            case "文字转图片":
                return R.drawable.ic_tool_text_image;
            case "三联屏封面":
                return R.drawable.ic_tool_cover_three;
            case "证件照水印":
                return R.drawable.ic_tool_id_watermark;
            case "图片转文字":
                return R.drawable.ic_tool_ocr;
            case "提词器":
                return R.drawable.ic_tool_teleprompter;
            case "语音计算器":
                return R.drawable.ic_tool_calculator;
            case "二维码生成":
                return R.drawable.ic_tool_qr_code;
            case "单位转换器":
                return R.drawable.ic_tool_exchange_arrows;
            case "万年历":
                return R.drawable.ic_tool_calendar;
            case "年龄计算":
                return R.drawable.ic_tool_people;
            case "随机抛硬币":
                return R.drawable.ic_tool_coin_yen;
            case "投骰子":
                return R.drawable.ic_tool_dice_dots;
            case "随机数生成":
                return R.drawable.ic_tool_random_dots;
            case "声音克隆":
                // The clone and dialogue tools reuse their banner icons when they appear in a grid
                // group.
                return R.drawable.ic_tool_banner_clone;
            case "多人对话配音":
                return R.drawable.ic_tool_banner_dialogue;
            case "小程序版本":
                return R.drawable.ic_tool_mini_program;
            default:
                return R.drawable.ic_tool_speech_doc;
        }
    }

    /**
     * Reads the global Conf.login flag. When it is false, this shows a toast, opens the login
     * screen and returns false so the caller aborts; the tool is not reopened after login, and the
     * user must tap again.
     */
    private boolean requireLogin() {
        if (Conf.login) return true;
        showToast("请先登录");
        startActivity(new Intent(getContext(), Login2Activity.class));
        return false;
    }

    /**
     * Returns false as soon as the dialog is shown; the positive button opens the payment screen,
     * and the tool is not opened afterwards.
     */
    private boolean requireVip() {
        if (Utils.isVIP()) return true;
        new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("该功能为VIP专享，开通VIP后即可使用")
                .setPositiveButton("去开通", (dialog, which) -> startActivity(new Intent(getContext(), PayVipActivity.class)))
                .setNegativeButton("取消", null).show();
        return false;
    }

    /**
     * Sort values step by ten within a group and by a hundred between groups, so the groups and
     * their tools render in the listed order. None of them uses GROUP_HOT, so the offline screen
     * has no hot card and its first grid group is orange.
     */
    private List<Tools> fallbackTools() {
        List<Tools> list = new ArrayList<>();
        addFallbackTool(list, 2795L, "声音克隆", "一键复刻专属声音", 10, GROUP_BANNER);
        addFallbackTool(list, 2796L, "多人对话配音", "多角色对话合成长音频", 20, GROUP_BANNER);
        addFallbackTool(list, 2797L, "语音转文字", "录音视频转文字", 100, "语音工具");
        addFallbackTool(list, 2798L, "文案提取", "提取视频图片文案", 110, "语音工具");
        addFallbackTool(list, 2799L, "语音朗读助手", "文本转语音朗读", 120, "语音工具");
        addFallbackTool(list, 2800L, "真人录音", "真人语音录制", 130, "语音工具");
        addFallbackTool(list, 2822L, "提词器", "悬浮提词轻松拍摄", 140, "语音工具");
        addFallbackTool(list, 2801L, "音频拼接", "多段音频合并", 200, "音频工具");
        addFallbackTool(list, 2802L, "音频剪切", "音频裁剪截取", 210, "音频工具");
        addFallbackTool(list, 2803L, "加背景音乐", "音频混入背景音乐", 220, "音频工具");
        addFallbackTool(list, 2804L, "去水印", "视频去水印", 300, "视频工具");
        addFallbackTool(list, 2805L, "MD5修改", "修改视频MD5", 310, "视频工具");
        addFallbackTool(list, 2806L, "文字转图片", "文字生成图片", 400, "图片处理");
        addFallbackTool(list, 2807L, "三联屏封面", "三联屏封面制作", 410, "图片处理");
        addFallbackTool(list, 2808L, "证件照水印", "证件照加水印", 420, "图片处理");
        addFallbackTool(list, 2809L, "图片转文字", "图片OCR识别", 430, "图片处理");
        addFallbackTool(list, 2810L, "记事本", "记事与笔记", 500, "文档工具");
        addFallbackTool(list, 2811L, "AI文案写作", "AI生成文案", 510, "文档工具");
        addFallbackTool(list, 2812L, "PDF转换", "PDF格式转换", 520, "文档工具");
        addFallbackTool(list, 2813L, "字帖生成", "生成练字字帖", 530, "文档工具");
        addFallbackTool(list, 2814L, "二维码生成", "生成二维码", 600, "生活工具");
        addFallbackTool(list, 2815L, "单位转换器", "单位换算", 610, "生活工具");
        addFallbackTool(list, 2816L, "万年历", "日历黄历查询", 620, "生活工具");
        addFallbackTool(list, 2817L, "年龄计算", "计算年龄", 630, "生活工具");
        addFallbackTool(list, 2818L, "随机抛硬币", "随机抛硬币", 700, "趣味工具");
        addFallbackTool(list, 2819L, "投骰子", "模拟投骰子", 710, "趣味工具");
        addFallbackTool(list, 2820L, "随机数生成", "生成随机数", 720, "趣味工具");
        addFallbackTool(list, 2821L, "小程序版本", "打开微信小程序版本", 800, "更多工具");
        return list;
    }

    /**
     * Every fallback tool is visible and native, except the watermark tool, which is switched to
     * web with a fixed page address so onToolClick opens it in WebActivity.
     */
    private void addFallbackTool(List<Tools> list, long id, String name, String desc, int sort, String typeTitle) {
        Tools tool = new Tools();
        tool.setId(id);
        tool.setName(name);
        tool.setDescription(desc);
        tool.setVisible(1);
        tool.setAppType(APP_TYPE);
        tool.setType("native");
        tool.setSortorder(sort);
        tool.setTypeTitle(typeTitle);
        if ("证件照水印".equals(name)) {
            tool.setType("web");
            tool.setUrl("https://voice.example/watermark/");
        }
        list.add(tool);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(10) is 27.5, which rounds to 28
     * pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Fully opaque ARGB accent colours; addGroup picks one per group from its orange flag.
     */
    private static final int COLOR_BLUE = 0xFF4B78F0;
    private static final int COLOR_ORANGE = 0xFFFF8A3D;

}
