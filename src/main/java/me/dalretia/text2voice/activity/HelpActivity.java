/*
 * Builds a help screen of collapsible question-and-answer cards in code, not from XML. onCreate
 * binds the toolbar and container, then initView adds one card per QUESTIONS entry and opens the
 * first. Each card's answer and arrow views sit at the same index in two lists. expandedIndex
 * tracks the single open card, so opening one first closes the previous one. In answer text, any
 * http or https URL becomes a tappable link that fires a view intent.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

public class HelpActivity extends BaseActivity {
    private static final String[] QUESTIONS = new String[]{
            "1、如何下载音频文件？",
            "2、单次支持多少字？",
            "3、列表数据保存多久？",
            "4、如何通过网页分享给其他用户？",
            "5、微信小程序版本信息和Android客户端版本同步吗？",
            "6、小程序在电脑端可以用吗？",
            "7、遇到长时间无法合成，提示无效音频怎么办？",
            "8、使用免费吗？",
            "9、IOS 苹果手机可以使用吗？",
            "10、其他版本在哪里下载？",
            "11、可以设置语音停顿和多音字纠正吗",
            "12、微信公众号文章可以朗读吗？",
            "13、如何手动设置停顿和多音字纠正？",
            "14、音频支持倍速播放吗？",
            "15、支持暗黑模式吗？",
            "16、支持背景音乐吗？",
            "17、非VIP字数限制多少？"
    };

    /**
     * Matched to QUESTIONS by position; addFaqItem reads ANSWERS[index] for each question index,
     * so this array needs at least as many entries as QUESTIONS.
     */
    private static final String[] ANSWERS = new String[]{
            "复制下载链接后，用第三方浏览器或者电脑打开链接，便可以下载，复制的链接为mp3音频链接。",
            "文字单次小于3000字，太多的话可以分次进行阅读或使用“语音朗读助手”小程序。",
            "目前列表数据保存最近一年数据。我们后续会升级服务器，增加更强大的云存储功能。",
            "可以复制分享链接，把这个网页分享链接发给其他用户即可，通过这个链接可以网页收听阅读和下载。",
            "一样的，会同步。",
            "可以使用，电脑端登录微信，打开小程序即可。",
            "可能服务器故障或者人数太多，请稍后再试或者反馈给客服，加QQ粉丝群：123456789。",
            "完全免费使用。",
            "可以，小程序在Android和IOS手机上都可以使用。",
            "官方网站: https://voice.example（可以下载安卓版本）。",
            "可以设置，少部分发音人不支持，朗读设置的发音人列表里有备注。",
            "可以朗读，直接复制微信公众号文章链接即可，自动解析朗读，其他平台在扩展中。目前仅支持微信文章阅读",
            "如果输入界面的自带操作无法操作的话，可以手动在文本里输入文字。\n\n插入停顿：在需要停顿的位置写 [x秒]（x 为 0.1~10 秒，支持小数），如 [0.5秒]、[1秒]、[10秒]。\n\n多音字纠正：用 [字=拼音+声调] 替换原文，例如 [着=zhuo2]手，“着”字将读作“zhuó”。\n\n声调用 1~5 的数字表示阴平、阳平、上声、去声和轻声，ü 写作 v。\n\n文本举例：\n[着=zhuo2]手",
            "支持倍速播放，在详情页设置好倍速后，需要手动点一下播放按钮或者暂停后重新播放才生效。",
            "暂时不支持暗黑模式。",
            "支持，新增的功能，但是可能不太稳定。每次重启应用后需要重新选择背景音乐，每次合成默认没有背景音乐。",
            "非VIP用户单次暂时只能合成50字，VIP用户单次3000字，功能无限制。"
    };

    /**
     * A link runs from the scheme until the first character outside this class, so a space or
     * full-width punctuation ends it.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_faq)
    LinearLayout llFaq;

    /**
     * Parallel lists filled in addFaqItem order, so element i of each belongs to card i.
     */
    private final List<TextView> answerViews = new ArrayList<>();
    private final List<TextView> arrowViews = new ArrayList<>();
    /**
     * -1 means no card is open; otherwise it is the index of the only visible answer.
     */
    private int expandedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Must run after setContentView, since it looks up toolbar and ll_faq in the inflated
        // layout; calling it earlier leaves both fields null.
        ButterKnife.bind(this);

        toolbar.setTitle("帮助文档");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
            }
        });

        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both this home item and the toolbar navigation listener close the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        for (int i = 0; i < QUESTIONS.length; i++) {
            addFaqItem(i);
        }

        // Guards get(0) in setExpanded against an empty QUESTIONS array.
        if (!answerViews.isEmpty()) {
            setExpanded(0, true);
            expandedIndex = 0;
        }
    }

    private void addFaqItem(final int index) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setBackgroundResource(R.drawable.bg_card_white);
        // Making the whole card clickable lets a tap on the header or the open answer reach the
        // toggle listener.
        itemLayout.setClickable(true);
        itemLayout.setFocusable(true);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.bottomMargin = dp(10);
        itemLayout.setLayoutParams(itemParams);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(dp(14), dp(14), dp(14), dp(14));

        TextView questionView = new TextView(this);
        questionView.setText(QUESTIONS[index]);
        questionView.setTextColor(Color.parseColor("#1F2329"));
        questionView.setTextSize(15);
        questionView.getPaint().setFakeBoldText(true);
        questionView.setLineSpacing(dp(4), 1.0f);
        // Zero width with weight 1 gives the question all leftover width, so long questions wrap
        // and the arrow stays at the right edge.
        headerLayout.addView(questionView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView arrowView = new TextView(this);
        arrowView.setText("▾");
        arrowView.setTextColor(Color.parseColor("#C9CDD4"));
        arrowView.setTextSize(16);
        arrowView.setPadding(dp(8), 0, 0, 0);
        headerLayout.addView(arrowView);

        TextView answerView = new TextView(this);
        answerView.setText(buildAnswerText(ANSWERS[index]));
        answerView.setTextColor(Color.parseColor("#4E5969"));
        answerView.setTextSize(14);
        answerView.setLineSpacing(dp(5), 1.0f);
        answerView.setPadding(dp(14), 0, dp(14), dp(14));
        // Answers start hidden; only setExpanded shows them.
        answerView.setVisibility(View.GONE);
        // ClickableSpans get taps only with LinkMovementMethod; the transparent highlight removes
        // the pressed-link background.
        answerView.setMovementMethod(LinkMovementMethod.getInstance());
        answerView.setHighlightColor(Color.TRANSPARENT);

        itemLayout.addView(headerLayout);
        itemLayout.addView(answerView);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with card 0 open, tapping card 3 closes 0, opens 3 and sets
                // expandedIndex to 3; tapping 3 again closes it and resets to -1.
                if (expandedIndex == index) {
                    setExpanded(index, false);
                    expandedIndex = -1;
                    return;
                }
                if (expandedIndex != -1) {
                    setExpanded(expandedIndex, false);
                }
                setExpanded(index, true);
                expandedIndex = index;
            }
        });

        answerViews.add(answerView);
        arrowViews.add(arrowView);
        llFaq.addView(itemLayout);
    }

    /**
     * index must already exist in both lists, which holds for any card built by addFaqItem.
     */
    private void setExpanded(int index, boolean expanded) {
        answerViews.get(index).setVisibility(expanded ? View.VISIBLE : View.GONE);
        arrowViews.get(index).setText(expanded ? "▴" : "▾");
    }

    private CharSequence buildAnswerText(String answer) {
        Matcher matcher = URL_PATTERN.matcher(answer);
        // Without a URL, the plain String is returned and no spans are built.
        if (!matcher.find()) {
            return answer;
        }

        SpannableString spannableString = new SpannableString(answer);
        // The find() above already consumed the first match; without reset the loop would start
        // after it and leave the first URL unlinked.
        matcher.reset();
        while (matcher.find()) {
            final String url = matcher.group();
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUrl(url);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overrides the default link paint: a fixed blue color and no underline.
                    ds.setColor(Color.parseColor("#3C91FB"));
                    ds.setUnderlineText(false);
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    private void openUrl(String url) {
        // If no installed app handles the URI, startActivity throws, and the user sees a toast
        // instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showToast("未找到可打开该链接的应用");
        }
    }

    /**
     * Converts dp to pixels with the display density and rounds: at density 2.0, dp(14) is 28 px;
     * at 1.5, dp(5) is 7.5, which rounds to 8.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
