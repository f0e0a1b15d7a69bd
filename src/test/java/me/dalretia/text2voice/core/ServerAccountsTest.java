/*
 * Drives the app's ApiServerClient against a local ApiServer on port 18080, through sign-in, user
 * lookup, daily check-in points, orders, token expiry and refresh, and read-aloud texts. Each call
 * goes through Calls, which idles the main looper until the client's observer answers, so every
 * step is synchronous from the test's view. Every test starts a new server and resets the client
 * singleton, so no token, user or data carries over between tests. signIn saves the token the
 * login returns before asking for the user, because later calls rely on TokenManager's saved
 * token. The last test goes on to download the generated audio and measure it with ffmpeg.
 */
package me.dalretia.text2voice.core;

import static me.dalretia.text2voice.core.Calls.fails;
import static me.dalretia.text2voice.core.Calls.json;
import static me.dalretia.text2voice.core.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.dalretia.server.ApiServer;
import me.dalretia.server.Media;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.TokenManager;
import me.dalretia.text2voice.entity.Order;
import me.dalretia.text2voice.entity.PayOrderResult;
import me.dalretia.text2voice.entity.ScoreLog;
import me.dalretia.text2voice.entity.TokenInfo;
import me.dalretia.text2voice.entity.User;
import me.dalretia.text2voice.entity.VoiceText;
import retrofit2.HttpException;

/** The app's ApiServerClient against the app server's stand-in: sign-in and tokens, points, orders, texts. */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountsTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Kept as a field so tests can reach server.accounts to shorten token lifetimes or expire
        // tokens.
        server = ApiServer.start(18080);
        // Clears the client singleton so it is rebuilt on this test's application and server.
        Calls.resetClient();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /** Signs in as WXEntryActivity does: the code's tokens are saved, then the user is asked for. */
    private User signIn(String code) throws Exception {
        TokenInfo t = ok((c, o) -> c.appLoginWx(code, o));
        // Saved before getUserInfo, because that call sends the saved token; an unknown token gets
        // a 401, as shown further down.
        TokenManager.save(t);
        return ok(ApiServerClient::getUserInfo);
    }

    @Test
    public void signInSavesTheTokenAndUserInfoComesBack() throws Exception {
        User u = signIn("code-a");
        assertTrue(TokenManager.hasToken());
        assertFalse(TokenManager.isExpired());
        assertEquals("微信用户", u.getNick());
        User found = ok((c, o) -> c.findUserById(u.getUserId(), o));
        assertEquals(u.getUserId(), found.getUserId());
        // Signing in again with the same code gives the same user, and a different code gives a
        // new one.
        assertEquals(u.getUserId(), signIn("code-a").getUserId());
        assertNotEquals(u.getUserId(), signIn("code-b").getUserId());
    }

    @Test
    public void checkinAddsPointsOnceADay() throws Exception {
        signIn("code-a");
        assertEquals(0, json(ApiServerClient::checkin).getInt("code"));
        // A second check-in on the same day answers a non-zero code rather than an HTTP error.
        assertNotEquals(0, json(ApiServerClient::checkin).getInt("code"));
        // The score is read by signing in again, which fetches a fresh user from the server; one
        // check-in is worth 5 points, matching the single log entry.
        assertEquals(5, signIn("code-a").getScore());
        List<ScoreLog> log = ok((c, o) -> c.getScoreLogs(null, o));
        assertEquals(1, log.size());
        assertEquals(5, log.get(0).getAmount());
        assertTrue(json(ApiServerClient::checkinStatus).getJSONObject("data").getBoolean("checkedInToday"));
    }

    @Test
    public void anOrderStaysUnpaid() throws Exception {
        signIn("code-a");
        // Creates an order and reads back its number. Nothing pays it, so is-paid stays 0 both
        // when looked up by number and in the user's order list, where it comes first.
        PayOrderResult pay = ok((c, o) -> c.createMembershipOrder(1, "alipay", o));
        String no = pay.getOrderId();
        Order order = ok((c, o) -> c.getOrderByOrderNo(no, o));
        assertEquals(0, order.getIspay());
        List<Order> all = ok((c, o) -> c.findOrderByUserId("", o));
        assertEquals(no, all.get(0).getOrderid());
        assertEquals(0, all.get(0).getIspay());
    }

    @Test
    public void aBadTokenGets401ClearsTheTokensAndSaysLoginExpired() throws Exception {
        // "at" is a token this server never issued, and its 3600 s lifetime means the client sends
        // it without refreshing first.
        TokenManager.save(LocalStoreTest.token(3600));
        Throwable e = Calls.<User>fails(ApiServerClient::getUserInfo);
        // The failure arrives in onError as Retrofit's HttpException, carrying the status.
        assertEquals(401, ((HttpException) e).code());
        assertFalse(TokenManager.hasToken());
        assertEquals("", TokenManager.getRefreshToken());
        // Robolectric's shadow application records sent broadcasts, so this finds the client's
        // login-expired broadcast among them.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ApiServerClient.ACTION_LOGIN_EXPIRED.equals(i.getAction())));
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        server.accounts.accessTtlSeconds = 30; // within the client's 60 s margin: expired at once
        User u = signIn("code-a");
        String old = TokenManager.getAccessToken();
        // Marks the server's access tokens expired, so getUserInfo can only succeed if the client
        // refreshes and then sends a new token.
        server.accounts.expireAccessTokens();
        User again = ok(ApiServerClient::getUserInfo);
        assertEquals(u.getUserId(), again.getUserId());
        // The refreshed access token is different from the one saved at sign-in.
        assertNotEquals(old, TokenManager.getAccessToken());
        assertTrue(TokenManager.hasToken());
    }

    @Test
    public void textsAreAddedFoundPagedAndSpoken() throws Exception {
        String uid = signIn("code-a").getUserId();
        int first = add(uid, "早安", "早上好，今天天气晴朗。");
        int second = add(uid, "晚安", "晚上好");
        VoiceText t = ok((c, o) -> c.findReadTextById(first, o));
        assertEquals("早安", t.getTitle());
        assertEquals("早上好，今天天气晴朗。", t.getContent());
        List<VoiceText> page0 = ok((c, o) -> c.findAllTextByPage(uid, 0, 1, o));
        List<VoiceText> page1 = ok((c, o) -> c.findAllTextByPage(uid, 1, 1, o));
        // With page size 1, page 0 holds the later text and page 1 the earlier one, so paging runs
        // newest first.
        assertEquals(second, (int) page0.get(0).getId());
        assertEquals(first, (int) page1.get(0).getId());

        // The audio URL is filled in later, so the text is re-fetched every 200 ms for up to 60 s
        // until it appears.
        for (long end = System.currentTimeMillis() + 60_000; t.getAudioUrl() == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            t = ok((c, o) -> c.findReadTextById(first, o));
        }
        File mp3 = File.createTempFile("text", ".mp3");
        try (InputStream in = new URL(t.getAudioUrl()).openStream()) {
            Files.copy(in, mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // More than one second long.
        assertTrue(Media.duration(mp3) > 1);
        Matcher m = Pattern.compile("max_volume: (-?[\\d.]+) dB").matcher(Media.run("ffmpeg", "-i", mp3.getPath(), "-af", "volumedetect", "-f", "null", "-"));
        // A peak above -30 dB means the file holds audible sound, not silence.
        assertTrue(m.find() && Double.parseDouble(m.group(1)) > -30);
    }

    private int add(String uid, String title, String content) throws Exception {
        // The new text's id comes back as the data field of the {code,msg,data} envelope.
        return json((c, o) -> c.addReadText(uid, title, content, 1, 50, 50, null, false, null, "小燕", null, null, null, o)).getInt("data");
    }
}
