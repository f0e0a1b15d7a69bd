/*
 * Covers sign-in, profile, agreement and account-cancel screens under Robolectric, with ApiServer
 * started before and stopped after each test. QQ sign-in goes through Steps.signInWithQq. WeChat
 * answers are made by packing a response into the Bundle the WeChat SDK sends and building the
 * entry screen from the intent that produces. The Bmob-era screens are built by bmobScreen with
 * their action-bar theme. Assertions check the screens, the shared static state in Conf and
 * TokenManager, and the accounts ApiServer holds; waitFor polls for results that arrive after a
 * click returns.
 */
package me.dalretia.text2voice.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.dalretia.server.ApiServer;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.Steps;
import me.dalretia.text2voice.activity.AccountCancelActivity;
import me.dalretia.text2voice.activity.RuleActivity;
import me.dalretia.text2voice.activity.UserInfoActivity;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.wxapi.WXEntryActivity;
import me.dalretia.text2voice.wxapi.WXPayEntryActivity;

/** Sign-in (QQ, WeChat, Bmob password and SMS sign-up), the profile, the agreement page, account cancellation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AccountScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Steps.serverUp();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void qqSignInShowsTheNewUsersProfile() throws Exception {
        // signInWithQq returns the sign-in screen, which must be finishing once the user is signed
        // in.
        assertTrue(Steps.signInWithQq().isFinishing());
        assertEquals("QQ用户", Conf.user.getNick());
        assertTrue(TokenManager.hasToken());

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)).setup().get();
        assertEquals("QQ用户", text(info, R.id.tv_nickname));
        // The row text joins a fixed prefix, the user's id and a copy hint.
        assertEquals("ID：260" + Conf.user.getId() + " 点击复制", text(info, R.id.tv_user_id));
    }

    @Test
    public void nickEditReachesTheServerAndShows() throws Exception {
        assertTrue(Steps.signInWithQq().isFinishing());
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)).setup().get();
        info.findViewById(R.id.row_nick).performClick();
        // The nick row starts the editor for a result, and the same intent both builds
        // EditInfoActivity and later routes its result back.
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, edit).setup().get();
        assertEquals("QQ用户", text(editor, R.id.et_value));

        ((EditText) editor.findViewById(R.id.et_value)).setText("小明");
        editor.findViewById(R.id.tv_save).performClick();
        assertTrue(editor.isFinishing());
        // Results are not passed between hand-built screens, so the editor's result code and
        // intent are given to info directly.
        shadowOf(info).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        waitFor(() -> "小明".equals(text(info, R.id.tv_nickname)));
        String userId = Conf.user.getUserId();
        // The account stored by ApiServer, turned into JSON with its Gson, must carry the new
        // nick, so the edit reached the server.
        assertEquals("小明", ApiServer.GSON.toJsonTree(ApiServer.get().accounts.byUserId(userId)).getAsJsonObject().get("nick").getAsString());
    }

    @Test
    public void weChatAnswerSignsIn() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        resp.state = "none";
        // With a null class name the SDK targets its default entry screen, and the intent it
        // started is built here as WXEntryActivity.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(resp, null)).setup().get();

        // Conf.login is polled because sign-in completes after the entry screen is set up.
        waitFor(() -> Conf.login);
        assertEquals("微信用户", Conf.user.getNick());
        assertTrue(TokenManager.hasToken());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatPayAnswerIsReportedToThePayScreens() throws Exception {
        PayResp resp = new PayResp();
        // A user cancel must be reported as a failed payment.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                weChatAnswer(resp, WXPayEntryActivity.class.getName())).setup().get();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one the pay entry screen sent.
        Intent result = sent.get(sent.size() - 1);
        assertEquals("ACTION_PAY_RESULT", result.getAction());
        // The default is true, so a missing success extra also fails this check.
        assertFalse(result.getBooleanExtra("success", true));
        assertEquals("已取消支付", result.getStringExtra("message"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void emptyFieldIsRefusedWithItsMessage() {
        LoginActivity login = bmobScreen(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        // Only the name is left empty, so only it should be refused.
        login.findViewById(R.id.tv_login).performClick();

        EditText name = login.findViewById(R.id.et_name);
        // getError returns a CharSequence, so String.valueOf is used to compare it; the filled
        // password field must have no error.
        assertEquals("此项不能为空", String.valueOf(name.getError()));
        assertNull(((EditText) login.findViewById(R.id.et_password)).getError());
        assertFalse(login.isFinishing());
    }

    @Test
    public void phoneSignUpWithSmsCodeThenPasswordLogin() throws Exception {
        String tel = "13800138000";
        Reg3Activity reg3 = bmobScreen(Reg3Activity.class, new Intent(app, Reg3Activity.class).putExtra("tel", tel).putExtra("reg", true));
        reg3.findViewById(R.id.tv_code).performClick();
        ShadowLooper.idleMainLooper();
        // The sent code is read back from the latest toast by stripping every non-digit, so that
        // toast must hold the code and no other digits.
        String code = ShadowToast.getTextOfLatestToast().toString().replaceAll("\\D", "");
        ((EditText) reg3.findViewById(R.id.et_code)).setText(code);
        reg3.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();

        // A correct code moves on to Reg4Activity, built from the intent Reg3 queued.
        Reg4Activity reg4 = bmobScreen(Reg4Activity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) reg4.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) reg4.findViewById(R.id.et_age)).setText("20");
        reg4.findViewById(R.id.tv_ok).performClick();
        // Reg4 finishes only after sign-up completes, so it is polled.
        waitFor(reg4::isFinishing);
        assertEquals(tel, Conf.user.getUsername());

        // Clearing Conf.user makes the next username and age checks depend only on the password
        // login.
        Conf.user = null;
        LoginActivity login = bmobScreen(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_name)).setText(tel);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(tel, Conf.user.getUsername());
        // The age typed at sign-up comes back as the string 20.
        assertEquals("20", Conf.user.getAge());
    }

    @Test
    public void privacyPolicyOpensFromSignIn() {
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, new Intent(app, Login2Activity.class)).setup().get();
        login.findViewById(R.id.tv_private).performClick();
        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        assertEquals("隐私政策", ((Toolbar) rule.findViewById(R.id.toolBar)).getTitle().toString());
        WebView web = rule.findViewById(R.id.webview);
        // The policy is a web page, and getLastLoadedUrl shows which address the WebView was told
        // to load.
        assertEquals("https://voice.app.example/privateRule.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void accountCancelDeletesItOnTheServerAndSignsOut() throws Exception {
        assertTrue(Steps.signInWithQq().isFinishing());
        String userId = Conf.user.getUserId();
        AccountCancelActivity cancel = Robolectric.buildActivity(AccountCancelActivity.class, new Intent(app, AccountCancelActivity.class)).setup().get();
        cancel.findViewById(R.id.tv_cancel_account).performClick();
        // With the confirm box unticked, the cancel button must raise no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((CheckBox) cancel.findViewById(R.id.cb_confirm)).setChecked(true);
        cancel.findViewById(R.id.tv_cancel_account).performClick();
        // The confirm dialog's positive button carries out the cancellation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sign-out is polled, then the user, the token and the server's account must all be gone.
        waitFor(() -> !Conf.login);
        assertNull(Conf.user);
        assertFalse(TokenManager.hasToken());
        assertNull(ApiServer.get().accounts.byUserId(userId));
    }

    /** The intent WeChat starts the app's entry screen with, carrying resp. */
    private Intent weChatAnswer(BaseResp resp, String entryClass) {
        Bundle bundle = new Bundle();
        // resp writes its fields into the Bundle that travels with the SDK's start request.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entryClass;
        args.content = "weixin://sendresp?appid=" + app.getString(R.string.APP_ID);
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // send starts the target screen; that start is taken off the queue and the wx_token_key
        // extra is added before the intent is returned.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /** The Bmob-era screens use the action bar (their manifest theme). */
    private static <T extends Activity> T bmobScreen(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // The theme is set on the unstarted activity, before setup runs onCreate, so it is in
        // place when the layout is inflated.
        c.get().setTheme(R.style.UcActionBarTheme);
        return c.setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Steps.waitFor(10, done);
    }
}
