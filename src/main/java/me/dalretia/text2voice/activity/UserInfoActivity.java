/*
 * Shows the signed-in user's profile and lets them copy their display ID, change nickname and
 * gender, and check in for the day. After binding, it first renders the cached Conf.user. It then
 * starts three independent requests: a fresh profile, today's check-in status, and the score log
 * that gives the exact last check-in time. Each successful edit or check-in updates Conf.user,
 * saves it as JSON, re-renders, and sends an "ACTION_LOGIN" broadcast. Conf.user is the shared
 * state every method reads, so onCreate refuses to continue without it.
 */
package me.dalretia.text2voice.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.ScoreLog;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.uc.EditInfoActivity;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.CircleImageView;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the request code when opening the nickname editor and as the result code
     * expected back from it.
     */
    private static final int REQUEST_NICK = 1;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.iv_avatar)
    CircleImageView iv_avatar;
    @BindView(R.id.tv_nickname)
    TextView tv_nickname;
    @BindView(R.id.tv_user_id)
    TextView tv_user_id;
    @BindView(R.id.row_nick)
    View row_nick;
    @BindView(R.id.row_gender)
    View row_gender;
    @BindView(R.id.tv_nick_value)
    TextView tv_nick_value;
    @BindView(R.id.tv_gender_value)
    TextView tv_gender_value;
    @BindView(R.id.tv_vip_level_value)
    TextView tv_vip_level_value;
    @BindView(R.id.tv_score_value)
    TextView tv_score_value;
    @BindView(R.id.tv_reg_time_value)
    TextView tv_reg_time_value;
    @BindView(R.id.tv_vip_end_time_value)
    TextView tv_vip_end_time_value;
    @BindView(R.id.tv_last_checkin_value)
    TextView tv_last_checkin_value;
    @BindView(R.id.tv_checkin)
    TextView tv_checkin;

    /**
     * dateFormat renders full timestamps (registration, VIP end, last check-in); dateOnlyFormat
     * renders the day-only fallback that is derived from the status response.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final Gson gson = new Gson();
    /**
     * Day-level fallback for the last check-in, set by loadCheckinStatus and by the "already
     * checked in" path of checkin; empty means unknown, and renderLastCheckin uses it only when no
     * local timestamp is stored.
     */
    private String lastCheckinDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before setContentView, so views are never bound and no request is sent without a
        // logged-in user.
        if (!Conf.login || Conf.user == null) {
            showToast("请先登录");
            finish();
            return;
        }
        setContentView(R.layout.activity_user_info);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_user_id.setOnClickListener(this);
        row_nick.setOnClickListener(this);
        row_gender.setOnClickListener(this);
        tv_checkin.setOnClickListener(this);
        // Cached data is rendered before the requests so the screen is filled at once; the
        // requests may finish in any order, and each one re-renders only what it changes.
        renderUserInfo();
        refreshUserInfo();
        loadCheckinStatus();
        loadLastCheckinTime();
    }

    private void refreshUserInfo() {
        // A null user keeps the cached copy, and an error also re-renders, so the screen always
        // reflects whichever copy Conf.user holds.
        ApiServerClient.getInstance(this).getUserInfo(new ResultObserver<>(new ResultListener<User>() {
            @Override
            public void complete(User user) {
                if (user != null) {
                    Conf.user = user;
                    persistUser();
                }
                renderUserInfo();
            }

            @Override
            public void onError(Throwable e) {
                renderUserInfo();
            }
        }));
    }

    private void renderUserInfo() {
        User user = Conf.user;
        if (user == null) {
            return;
        }
        // The placeholder for an empty nickname is shown in both the header and the nickname row.
        String nick = TextUtils.isEmpty(user.getNick()) ? "未设置昵称" : user.getNick();
        tv_nickname.setText(nick);
        tv_nick_value.setText(nick);
        // For example, an id of 42 shows "ID：26042 点击复制".
        tv_user_id.setText("ID：" + getDisplayUserId() + " 点击复制");
        if (TextUtils.isEmpty(user.getPhoto())) {
            iv_avatar.setImageResource(R.drawable.icon_photo);
        } else {
            // If loading the photo URL fails, Glide falls back to the default icon.
            Glide.with(this).load(user.getPhoto()).error(R.drawable.icon_photo).into(iv_avatar);
        }
        tv_gender_value.setText(genderText(user.getGender()));
        // The VIP label comes from Utils.isVIP, not from the end time shown two lines below.
        tv_vip_level_value.setText(Utils.isVIP() ? "VIP用户" : "非VIP用户");
        tv_score_value.setText(String.valueOf(user.getScore()));
        // Times are treated as epoch milliseconds; zero or a negative value shows a placeholder
        // instead of a 1970 date.
        tv_reg_time_value.setText(user.getRegTime() > 0 ? dateFormat.format(new Date(user.getRegTime())) : "-");
        tv_vip_end_time_value.setText(user.getEndTime() > 0 ? dateFormat.format(new Date(user.getEndTime())) : "未开通");
        renderLastCheckin();
    }

    private void renderLastCheckin() {
        // A stored timestamp with time of day wins, then the day-only guess, then "not checked
        // in"; with nothing stored and lastCheckinDate set from a streak, only the date of
        // yesterday is shown.
        long localTime = Utils.getLastCheckinTime(this);
        if (localTime > 0) {
            tv_last_checkin_value.setText(dateFormat.format(new Date(localTime)));
        } else if (!TextUtils.isEmpty(lastCheckinDate)) {
            tv_last_checkin_value.setText(lastCheckinDate);
        } else {
            tv_last_checkin_value.setText("未签到");
        }
    }

    // The displayed ID is the numeric user id prefixed with "260".
    private String getDisplayUserId() {
        return "260" + (Conf.user == null ? "" : Conf.user.getId());
    }

    private void loadCheckinStatus() {
        ApiServerClient.getInstance(this).checkinStatus(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject json = new JSONObject(responseBody.string());
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Checked in today means the last date is today; a positive streak without
                        // today's check-in means the last one was yesterday; otherwise the date is
                        // unknown. Missing data, a parse failure or a network error all reset the
                        // date and enable the button.
                        boolean checkedToday = data.optBoolean("checkedInToday");
                        int streak = data.optInt("streak");
                        if (checkedToday) {
                            lastCheckinDate = dateOnlyFormat.format(new Date());
                        } else if (streak > 0) {
                            // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day before now.
                            lastCheckinDate = dateOnlyFormat.format(new Date(System.currentTimeMillis() - 24L * 60L * 60L * 1000L));
                        } else {
                            lastCheckinDate = "";
                        }
                        setCheckinState(checkedToday);
                    } else {
                        lastCheckinDate = "";
                        setCheckinState(false);
                    }
                } catch (Exception ignored) {
                    lastCheckinDate = "";
                    setCheckinState(false);
                }
            }

            @Override
            public void onError(Throwable e) {
                lastCheckinDate = "";
                setCheckinState(false);
            }
        }));
    }

    private void loadLastCheckinTime() {
        // Scans the list in server order and takes the first entry with bizType 1 as the check-in
        // record, storing its createTime locally. If there is no such entry, a null list or an
        // error, the stored time and the display are left unchanged.
        ApiServerClient.getInstance(this).getScoreLogs(null,
                new ResultObserver<>(new ResultListener<List<ScoreLog>>() {
                    @Override
                    public void complete(List<ScoreLog> logs) {
                        if (logs == null) {
                            return;
                        }
                        for (ScoreLog log : logs) {
                            if (log != null && log.getBizType() == 1) {
                                Utils.putLastCheckinTime(UserInfoActivity.this, log.getCreateTime());
                                renderLastCheckin();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    private void setCheckinState(boolean checkedToday) {
        // Once checked in, the button is disabled and not clickable, so repeat taps send no
        // further request.
        tv_checkin.setEnabled(!checkedToday);
        tv_checkin.setClickable(!checkedToday);
        if (checkedToday) {
            tv_checkin.setText("已签到");
            tv_checkin.setTextColor(0xFF999999);
            tv_checkin.setBackgroundResource(R.drawable.bg_btn_pill_gray);
        } else {
            tv_checkin.setText("签到");
            tv_checkin.setTextColor(0xFFFFFFFF);
            tv_checkin.setBackgroundResource(R.drawable.bg_btn_green_primary);
        }
        // Re-rendered here because callers set lastCheckinDate just before this call.
        renderLastCheckin();
    }

    private void checkin() {
        if (Conf.user == null) {
            return;
        }
        ApiServerClient.getInstance(this).checkin(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody responseBody) throws IOException {
                try {
                    JSONObject json = new JSONObject(responseBody.string());
                    // Code 0 is success. A "balance" in data, read as a long and cast to int,
                    // replaces the score.
                    if (json.optInt("code") == 0) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null && data.has("balance")) {
                            Conf.user.setScore((int) data.optLong("balance"));
                        }
                        // Stored before renderUserInfo so that renderLastCheckin picks up the new
                        // time.
                        Utils.putLastCheckinTime(UserInfoActivity.this, System.currentTimeMillis());
                        persistUser();
                        renderUserInfo();
                        setCheckinState(true);
                        // The server's message is preferred; if it is absent or empty, the default
                        // success text is shown.
                        String message = data != null ? data.optString("message") : "";
                        showToast(TextUtils.isEmpty(message) ? "签到成功" : message);
                        sendBroadcast(new Intent("ACTION_LOGIN"));
                    } else {
                        String msg = json.optString("msg", "签到失败");
                        // This exact "already checked in today" message is treated as a state
                        // sync: the button is disabled, the date is set to today, and the logs are
                        // re-fetched for the exact time. Any other failure only shows its message.
                        if ("今日已签到".equals(msg)) {
                            lastCheckinDate = dateOnlyFormat.format(new Date());
                            setCheckinState(true);
                            loadLastCheckinTime();
                        }
                        showToast(msg);
                    }
                } catch (Exception e) {
                    showToast("签到失败：" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("签到失败：" + e.getLocalizedMessage());
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_id:
                copyUserId();
                break;
            case R.id.row_nick:
                // The editor receives the current nickname; the new value comes back through
                // onActivityResult.
                Intent intent = new Intent(this, EditInfoActivity.class);
                intent.putExtra("type", "nick");
                intent.putExtra("value", Conf.user.getNick());
                startActivityForResult(intent, REQUEST_NICK);
                break;
            case R.id.row_gender:
                showGenderDialog();
                break;
            case R.id.tv_checkin:
                checkin();
                break;
        }
    }

    private void copyUserId() {
        // Copies the same prefixed ID that is displayed, without the "click to copy" suffix.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", getDisplayUserId()));
        showToast("已复制ID");
    }

    // Dialog items are male, female, unknown; gender codes are 1, 2 and anything else (sent as 0).
    private void showGenderDialog() {
        int currentGender = Conf.user == null ? 0 : Conf.user.getGender();
        // Maps gender codes to dialog rows: 1 → 0, 2 → 1, anything else → 2.
        int checkedItem = currentGender == 1 ? 0 : currentGender == 2 ? 1 : 2;
        new AlertDialog.Builder(this)
                .setTitle("性别")
                .setSingleChoiceItems(new String[]{"男", "女", "未知"}, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // This is the inverse of the row mapping, so row 2 sends 0. A tap closes
                        // the dialog and sends the request at once, without a confirm step.
                        int gender = which == 0 ? 1 : which == 1 ? 2 : 0;
                        modifyGender(gender);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void modifyGender(int gender) {
        // Only gender is sent; the other fields are passed as null.
        ApiServerClient.getInstance(this).modifyUser(null, gender, null, null,
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody responseBody) throws IOException {
                        try {
                            JSONObject json = new JSONObject(responseBody.string());
                            int code = json.optInt("code");
                            // A non-zero code aborts. A body that is not JSON or cannot be read
                            // aborts as well.
                            if (code != 0) {
                                showToast(json.optString("msg", "修改失败"));
                                return;
                            }
                        } catch (Exception e) {
                            showToast("修改失败：" + e.getLocalizedMessage());
                            return;
                        }
                        // Local state changes only after a code-0 reply, so a failed request
                        // leaves Conf.user and the screen unchanged.
                        Conf.user.setGender(gender);
                        persistUser();
                        renderUserInfo();
                        sendBroadcast(new Intent("ACTION_LOGIN"));
                        showToast("修改成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("修改失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    private void modifyNick(String nick) {
        // Sends Conf.user.getUserId() with the new nickname. Success and failure are handled the
        // same way as in modifyGender.
        ApiServerClient.getInstance(this).modifyUserNick(Conf.user.getUserId(), nick,
                new ResultObserver<>(new ResultListener<ResponseBody>() {
                    @Override
                    public void complete(ResponseBody responseBody) throws IOException {
                        try {
                            JSONObject json = new JSONObject(responseBody.string());
                            int code = json.optInt("code");
                            if (code != 0) {
                                showToast(json.optString("msg", "修改失败"));
                                return;
                            }
                        } catch (Exception e) {
                            showToast("修改失败：" + e.getLocalizedMessage());
                            return;
                        }
                        // Stores the nickname exactly as sent, already trimmed by
                        // onActivityResult.
                        Conf.user.setNick(nick);
                        persistUser();
                        renderUserInfo();
                        sendBroadcast(new Intent("ACTION_LOGIN"));
                        showToast("修改成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("修改失败：" + e.getLocalizedMessage());
                    }
                }));
    }

    private void persistUser() {
        // Serializes the whole Conf.user with Gson under the key "users", replacing the previous
        // value.
        Utils.putString(this, "users", gson.toJson(Conf.user));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when REQUEST_NICK is both the request and the result code and the "nick" extra
        // is non-empty; the value is trimmed before sending.
        if (requestCode == REQUEST_NICK && resultCode == REQUEST_NICK && data != null) {
            String nick = data.getStringExtra("nick");
            if (!TextUtils.isEmpty(nick)) {
                modifyNick(nick.trim());
            }
        }
    }

    /**
     * Uses the same code mapping as the gender dialog: 1 is male, 2 is female, and any other value
     * is unknown.
     */
    private String genderText(int gender) {
        if (gender == 1) {
            return "男";
        }
        if (gender == 2) {
            return "女";
        }
        return "未知";
    }
}
