/*
 * Lets the user write a dialogue for two roles, turns each filled line into audio on the server
 * one line at a time, and then asks the server to join those clips into one MP3 that can be played
 * or copied. A run starts in start(), which checks the rows and sets working. Each line then goes
 * through synthLine, pollAudio and the AudioCallback, and the callback calls synthLine for the
 * next index. When every line is done, concat() finishes the run. lineUrls gathers the clips in
 * line order and is cleared at each start. Every step reports problems through fail(), which
 * clears working; a successful concat clears it too.
 */
package me.dalretia.text2voice.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.uc.Login2Activity;

import okhttp3.ResponseBody;

/**
 * 多人对话配音：两个角色各选一个发音人，逐句写对话。合成时每句作为一条作品提交，
 * 轮询到音频后再合成下一句，全部完成后由服务端按顺序拼接成一段音频。
 */
public class DialogueDubActivity extends BaseActivity {

    /** Told each time a line is polled; pollCount starts at 0. */
    public interface ProgressCallback {
        /**
         * pollAudio reports before it schedules each ask, and only while the count is below
         * MAX_POLL. synthLine shows the count in brackets only when it is above 0.
         */
        void onProgress(int pollCount);
    }

    /** The end of one line's synthesis. */
    public interface AudioCallback {
        /**
         * synthLine appends the URL to lineUrls before it submits the next line, so the list
         * follows the order of the filled lines.
         */
        void onSuccess(String audioUrl, int textId);

        void onError(String msg);
    }

    /**
     * The first ask has no delay and later asks wait POLL_DELAY_MS each. A line therefore gets at
     * most 90 asks, about 89 seconds of waiting plus request time, before it fails with the
     * timeout message.
     */
    private static final int MAX_POLL = 90;
    private static final long POLL_DELAY_MS = 1000;
    /**
     * Index 0 and 1 match Line.role and roleVoicers. Role changes use 1 - role, so no other value
     * occurs.
     */
    private static final String[] ROLE_NAMES = {"角色A", "角色B"};

    /**
     * Runs on the main looper, so the delayed polls may touch views. onDestroy drops whatever is
     * still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Voicer> voicers = new ArrayList<>();
    /** The voicer of each role (index into ROLE_NAMES), null until the list has loaded. */
    private final Voicer[] roleVoicers = new Voicer[2];
    /**
     * Rows in screen order. addLine appends to both this list and llLines, and delete removes from
     * both, so the two stay matched.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * The clip URL of each finished line, in submit order. start clears it, and concat sends a
     * copy.
     */
    private final List<String> lineUrls = new ArrayList<>();

    private LinearLayout llLines;
    private TextView tvRoleA;
    private TextView tvRoleB;
    private TextView tvStart;
    private TextView tvProgress;
    private LinearLayout llResult;
    private TextView tvResultUrl;
    private TextView tvPlay;
    private MediaPlayer player;
    /**
     * Set from start() until concat succeeds or fail() runs. While it is set, role choice, adding,
     * retagging and deleting rows are ignored, and start itself returns at once.
     */
    private boolean working;
    /**
     * Set only by a successful concat. Copy and play both use it, and play does nothing while it
     * is empty.
     */
    private String resultUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogue_dub);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        llLines = find(R.id.ll_lines);
        tvRoleA = find(R.id.tv_role_a);
        tvRoleB = find(R.id.tv_role_b);
        tvStart = find(R.id.tv_start);
        tvProgress = find(R.id.tv_progress);
        llResult = find(R.id.ll_result);
        tvResultUrl = find(R.id.tv_result_url);
        tvPlay = find(R.id.tv_play);

        tvRoleA.setOnClickListener(v -> chooseVoicer(0));
        tvRoleB.setOnClickListener(v -> chooseVoicer(1));
        // A new row takes the opposite role to the last row: a last role of 1 gives 1 - 1 = 0. An
        // empty list starts with role 0.
        find(R.id.tv_add_line).setOnClickListener(v -> addLine(lines.isEmpty() ? 0 : 1 - lines.get(lines.size() - 1).role));
        tvStart.setOnClickListener(v -> start());
        tvPlay.setOnClickListener(v -> togglePlay());
        find(R.id.tv_copy).setOnClickListener(v -> AudioConcatActivity.copyLink(this, resultUrl));

        // A dialogue starts with one line for each role.
        addLine(0);
        addLine(1);
        renderRoles();
        loadVoicers();
    }

    /**
     * Each success replaces the whole voicer list and refreshes the labels. A failure only shows a
     * toast, so the list stays empty until a later call succeeds.
     */
    private void loadVoicers() {
        ApiServerClient.getInstance(this).getVoicerList("", new ResultObserver<>(new ResultListener<List<Voicer>>() {
            @Override
            public void complete(List<Voicer> list) {
                voicers.clear();
                if (list != null) voicers.addAll(list);
                // Two different voices by default, so the roles can be told apart.
                for (int i = 0; i < roleVoicers.length && i < voicers.size(); i++) {
                    if (roleVoicers[i] == null) roleVoicers[i] = voicers.get(i);
                }
                renderRoles();
            }

            @Override
            public void onError(Throwable e) {
                showToast("发音人加载失败");
            }
        }));
    }

    private void chooseVoicer(int role) {
        if (working) return;
        // An empty list means the first load has not returned or has failed. The tap starts
        // another load instead of opening an empty dialog.
        if (voicers.isEmpty()) {
            showToast("发音人加载中，请稍候");
            loadVoicers();
            return;
        }
        String[] names = new String[voicers.size()];
        for (int i = 0; i < names.length; i++) names[i] = voicers.get(i).getName();
        new AlertDialog.Builder(this).setTitle(ROLE_NAMES[role] + "的发音人")
                .setItems(names, (d, which) -> {
                    // which is a position in names, which was built in the same order as voicers,
                    // so the two indexes match.
                    roleVoicers[role] = voicers.get(which);
                    renderRoles();
                }).show();
    }

    private void renderRoles() {
        tvRoleA.setText(ROLE_NAMES[0] + "：" + voicerName(roleVoicers[0]));
        tvRoleB.setText(ROLE_NAMES[1] + "：" + voicerName(roleVoicers[1]));
        for (Line line : lines) line.renderRole();
    }

    private static String voicerName(Voicer v) {
        return v == null ? "未选择" : v.getName();
    }

    private void addLine(int role) {
        if (working) return;
        Line line = new Line();
        line.role = role;
        line.view = getLayoutInflater().inflate(R.layout.item_dialogue_line, llLines, false);
        line.tvRole = line.view.findViewById(R.id.tv_line_role);
        line.etText = line.view.findViewById(R.id.et_line);
        // Tapping the tag hands the line to the other role.
        line.tvRole.setOnClickListener(v -> {
            if (working) return;
            line.role = 1 - line.role;
            line.renderRole();
        });
        line.view.findViewById(R.id.tv_line_delete).setOnClickListener(v -> {
            if (working) return;
            // The row is removed by identity from both the list and the container so they keep
            // matching.
            lines.remove(line);
            llLines.removeView(line.view);
        });
        line.renderRole();
        lines.add(line);
        llLines.addView(line.view);
    }

    /**
     * Blank rows, judged after trimming, are skipped rather than rejected. Everything below is
     * checked before working is set, so a refused start changes no state.
     */
    private void start() {
        if (working) return;
        List<Line> filled = new ArrayList<>();
        for (Line line : lines) {
            if (line.text().length() > 0) filled.add(line);
        }
        // Three rows with one blank still pass, since two lines are filled.
        if (filled.size() < 2) {
            showToast("请至少输入两句对话");
            return;
        }
        // Only roles that own a filled line are checked, so a dialogue spoken only by role A runs
        // with role B unset.
        for (Line line : filled) {
            if (roleVoicers[line.role] == null) {
                showToast("请先为" + ROLE_NAMES[line.role] + "选择发音人");
                return;
            }
        }
        if (!Conf.login || Conf.user == null) {
            showToast("请先登录");
            startActivity(new Intent(this, Login2Activity.class));
            return;
        }
        // Any earlier result being played is stopped, because resultUrl and the result panel are
        // cleared next.
        stopPlayer();
        working = true;
        resultUrl = null;
        llResult.setVisibility(View.GONE);
        lineUrls.clear();
        tvStart.setEnabled(false);
        // Starts the chain at index 0. A line is submitted only after the audio of the line before
        // it has arrived.
        synthLine(filled, 0);
    }

    /** Submits line index; its audio, once polled, moves on to the next line. */
    private void synthLine(final List<Line> filled, final int index) {
        // Past the last line every clip URL is in lineUrls, so the run moves on to joining them.
        if (index >= filled.size()) {
            concat();
            return;
        }
        final Line line = filled.get(index);
        final Voicer voicer = roleVoicers[line.role];
        // For the second of five lines this gives "第2/5句".
        final String step = "第" + (index + 1) + "/" + filled.size() + "句";
        tvProgress.setText(step + "：正在提交...");
        // The title carries the line number. The voicer's id and name come from the line's role,
        // and the two 50s and empty strings are passed unchanged for every line.
        ApiServerClient.getInstance(this).addReadText(Conf.user.getUserId(), "对话配音" + (index + 1), line.text(),
                voicer.getId(), 50, 50, "", false, "", voicer.getName(), "", "", "",
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) throws IOException, org.json.JSONException {
                        JSONObject object = new JSONObject(body.string());
                        // Any code other than 0 ends the whole run. Clips already made are not
                        // reused, because the next start clears lineUrls.
                        if (object.optInt("code") != 0) {
                            fail(object.optString("msg", "提交失败"));
                            return;
                        }
                        // For this company the polling goes to a separate progress endpoint in
                        // pollAudio.
                        boolean baiduTts = "baidu".equals(voicer.getCompany());
                        // "data" is read as the new text id, and optInt gives 0 when it is
                        // missing.
                        pollAudio(object.optInt("data"), baiduTts, 0,
                                pollCount -> tvProgress.setText(step + "：合成中" + (pollCount > 0 ? "（" + pollCount + "）" : "")),
                                new AudioCallback() {
                                    @Override
                                    public void onSuccess(String audioUrl, int textId) {
                                        lineUrls.add(audioUrl);
                                        synthLine(filled, index + 1);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        fail(step + msg);
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        fail("提交失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    /**
     * Asks for the text's audio after a short wait (none for the first ask). Each answer comes to
     * an AudioPollListener, which either ends the polling or calls this again with pollCount + 1.
     */
    void pollAudio(final int textId, final boolean baiduTts, final int pollCount,
                   final ProgressCallback progressCallback, final AudioCallback callback) {
        // When the activity is closing, this returns quietly and calls neither callback.
        if (isFinishing() || isDestroyed()) return;
        // The limit is checked before the progress report, so the count shown never reaches
        // MAX_POLL.
        if (pollCount >= MAX_POLL) {
            callback.onError("合成超时，请稍后重试");
            return;
        }
        if (progressCallback != null) progressCallback.onProgress(pollCount);
        // Even the first ask is posted, with a delay of 0, so it runs after the current callback
        // returns. Later asks wait POLL_DELAY_MS.
        handler.postDelayed(() -> {
            // Checked again because the activity may finish during the delay.
            if (isFinishing() || isDestroyed()) return;
            ResultObserver<me.dalretia.text2voice.entity.VoiceText> observer = new ResultObserver<>(
                    new AudioPollListener(this, callback, textId, baiduTts, pollCount, progressCallback));
            if (baiduTts) {
                ApiServerClient.getInstance(this).findBDProgressReadTextById(textId, observer);
            } else {
                ApiServerClient.getInstance(this).findProgressReadTextById(textId, observer);
            }
        }, pollCount == 0 ? 0 : POLL_DELAY_MS);
    }

    private void concat() {
        tvProgress.setText("正在拼接对话...");
        // A copy of the URL list goes out, with "mp3" as the format.
        ApiServerClient.getInstance(this).concatAudioByUrls(new ArrayList<>(lineUrls), "mp3",
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody body) throws IOException, org.json.JSONException {
                        JSONObject object = new JSONObject(body.string());
                        JSONObject data = object.optJSONObject("data");
                        // Success needs code 0, a "data" object and a non-empty "url". Otherwise
                        // the server's msg is shown, or the default text when msg is absent.
                        if (object.optInt("code") != 0 || data == null || TextUtils.isEmpty(data.optString("url"))) {
                            fail(object.optString("msg", "拼接失败"));
                            return;
                        }
                        working = false;
                        tvStart.setEnabled(true);
                        resultUrl = data.optString("url");
                        tvResultUrl.setText(resultUrl);
                        llResult.setVisibility(View.VISIBLE);
                        tvProgress.setText("合成完成，共" + lineUrls.size() + "句");
                        showToast("对话配音完成");
                    }

                    @Override
                    public void onError(Throwable e) {
                        fail("拼接失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    /**
     * Ends a run at any step: it unlocks the rows, enables start again and shows the message both
     * in the progress line and as a toast. lineUrls stays as it is until the next start.
     */
    private void fail(String msg) {
        working = false;
        tvStart.setEnabled(true);
        tvProgress.setText(msg);
        showToast(msg);
    }

    private void togglePlay() {
        // A non-null player means audio is playing or preparing, so the tap stops it.
        if (player != null) {
            stopPlayer();
            return;
        }
        if (TextUtils.isEmpty(resultUrl)) return;
        // Playback starts in the prepared callback, which also switches the label. stopPlayer is
        // passed as the other callback, so the player is let go through the same path as a manual
        // stop.
        player = AudioConcatActivity.playUrl(this, resultUrl, mp -> {
            mp.start();
            tvPlay.setText("停止");
        }, this::stopPlayer);
    }

    private void stopPlayer() {
        AudioConcatActivity.releasePlayer(player);
        player = null;
        tvPlay.setText("试听");
    }

    @Override
    protected void onDestroy() {
        // Drops any queued poll so that no request starts after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        stopPlayer();
        super.onDestroy();
    }

    /** One line of the dialogue: its role and its row. */
    private class Line {
        int role;
        View view;
        TextView tvRole;
        EditText etText;

        String text() {
            // Trimmed, so a row of spaces counts as empty in start and a line is sent without edge
            // spaces.
            return etText.getText().toString().trim();
        }

        void renderRole() {
            tvRole.setText(ROLE_NAMES[role]);
            // Role 0 and role 1 each get their own colour, which tells the rows apart.
            tvRole.setTextColor(getResources().getColor(role == 0 ? R.color.tool_blue : R.color.edit_role_b));
        }
    }
}
