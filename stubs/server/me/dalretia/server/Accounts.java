// Stand-in for the app server (part of stubs/server): accounts and their tokens, in memory.
package me.dalretia.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts keyed by their sign-in ("wx:CODE", "qq:OPENID"), and the access/refresh tokens issued to
 * them. Access tokens live {@link #accessTtlSeconds}, refresh tokens {@link #refreshTtlSeconds};
 * a refresh replaces both.
 */
public class Accounts {

    /** One account; its non-transient fields are the JSON of the app's entity.User. */
    public static class Account {
        long id;
        String userId;
        String nick;
        String photo;
        int gender;
        int score;
        int vipLevel;
        long endTime;
        long regTime;
        long updateTime;
        String inviteCode;
        String deviceId;
        String makeMoney = "0.00";
        transient String key;
        transient String appType;
        transient String phone;
        transient long vipStart;
        transient float money, totalMoney;

        public long id() {
            return id;
        }

        public String userId() {
            return userId;
        }
    }

    private static class Token {
        final Account account;
        final long expiresAt;

        Token(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    public volatile long accessTtlSeconds = 7200;
    public volatile long refreshTtlSeconds = 30L * 24 * 3600;
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, Account> byUserId = new LinkedHashMap<>();
    private final Map<String, Token> access = new HashMap<>();
    private final Map<String, Token> refresh = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 10001;

    /** Finds or creates the account of a sign-in key. (inviteCode is the inviter's code it binds, none at first.) */
    public synchronized Account signIn(String key, String appType, String nick) {
        Account a = byKey.get(key);
        if (a == null) {
            a = new Account();
            a.id = nextId++;
            a.userId = String.valueOf(a.id);
            a.key = key;
            a.nick = nick;
            a.regTime = System.currentTimeMillis();
            byKey.put(key, a);
            byUserId.put(a.userId, a);
        }
        a.appType = appType;
        a.updateTime = System.currentTimeMillis();
        return a;
    }

    /** New access and refresh tokens for an account: {accessToken, refreshToken, expiresIn}. */
    public synchronized Map<String, Object> issue(Account a) {
        long now = System.currentTimeMillis();
        String at = newToken(), rt = newToken();
        access.put(at, new Token(a, now + accessTtlSeconds * 1000));
        refresh.put(rt, new Token(a, now + refreshTtlSeconds * 1000));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accessToken", at);
        m.put("refreshToken", rt);
        m.put("expiresIn", accessTtlSeconds);
        return m;
    }

    /** Swaps a valid refresh token for new tokens (the old pair stops working); null if it is bad or expired. */
    public synchronized Map<String, Object> refresh(String rt) {
        Token t = rt == null ? null : refresh.remove(rt);
        if (t == null || t.expiresAt < System.currentTimeMillis() || !byUserId.containsKey(t.account.userId)) return null;
        access.values().removeIf(x -> x.account == t.account && x.expiresAt < System.currentTimeMillis());
        return issue(t.account);
    }

    /** The account of a valid, unexpired access token, or null. */
    public synchronized Account byAccessToken(String at) {
        Token t = access.get(at);
        if (t == null) return null;
        if (t.expiresAt < System.currentTimeMillis()) {
            access.remove(at);
            return null;
        }
        return t.account;
    }

    public synchronized Account byUserId(String userId) {
        return userId == null ? null : byUserId.get(userId);
    }

    public synchronized Account byId(long id) {
        return byUserId.get(String.valueOf(id));
    }

    public synchronized List<Account> all() {
        return new ArrayList<>(byUserId.values());
    }

    /** Deletes an account and every token of it. */
    public synchronized void delete(Account a) {
        byKey.remove(a.key);
        byUserId.remove(a.userId);
        access.values().removeIf(t -> t.account == a);
        refresh.values().removeIf(t -> t.account == a);
    }

    /** Ends every access token now (refresh tokens stay good): for tests of refresh and 401. */
    public synchronized void expireAccessTokens() {
        access.clear();
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
