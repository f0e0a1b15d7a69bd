// Stand-in for the app server (part of stubs/server): sign-in, tokens, users, points, invites, orders.
package me.dalretia.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sign-in and tokens (v2/auth/), users, points (check-in, score logs, invite rewards, points to VIP
 * days), phone binding with SMS codes kept here, orders. Orders stay unpaid: no payment service
 * reports back, so nothing ever marks one paid.
 */
public class AccountRoutes implements Routes {

    /** Points a daily check-in gives; an invite reward for each side. */
    static final int CHECKIN_POINTS = 5, INVITE_POINTS = 20;

    /** Points-ledger entry; the JSON of the app's entity.ScoreLog. */
    static class ScoreLog {
        long id;
        int bizType;
        int amount;
        int balance;
        long createTime;
    }

    /** One order; the JSON of the app's entity.Order. money is in fen. */
    static class Order {
        String orderid;
        String title;
        int ispay;
        int ordertype;
        String productId;
        String paytype;
        int money;
        long updatetime;
        long callbackTime;
        String transId;
        String mark;
        int score;
        transient String userId;
    }

    private final AtomicLong logIds = new AtomicLong(1);
    private final Map<String, List<ScoreLog>> logs = new HashMap<>();
    private final Map<String, LocalDate> lastCheckin = new HashMap<>();
    private final Map<String, Integer> streak = new HashMap<>();
    /** userId -> points it may still be given as an invite reward (set when an invite code is bound). */
    private final Map<String, Integer> inviteRewards = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private ApiServer server;

    @Override
    public void register(ApiServer s) {
        server = s;
        Accounts acc = s.accounts;
        // type wx: the code from the WeChat stand-in names the account; type qq: openId plus token
        s.route("v2/auth/login", r -> {
            String type = r.need("type");
            Accounts.Account a;
            if ("wx".equals(type)) {
                a = acc.signIn("wx:" + r.need("code"), r.str("appType"), "微信用户");
            } else if ("qq".equals(type)) {
                r.need("accessToken");
                a = acc.signIn("qq:" + r.need("openId"), r.str("appType"), "QQ用户");
            } else {
                throw new ApiError(400, "不支持的登录方式 " + type);
            }
            return acc.issue(a);
        });
        s.route("v2/auth/refresh", r -> {
            Map<String, Object> t = acc.refresh(r.str("refresh_token"));
            if (t == null) throw new HttpError(401, "登录已过期");
            return t;
        });

        s.route("v2/user/info", Req::user);
        s.route("v2/user/find", r -> {
            Accounts.Account a = acc.byUserId(r.need("userId").trim());
            if (a == null) throw new ApiError(404, "用户不存在");
            return a;
        });
        s.route("v2/user/modify", r -> {
            Accounts.Account a = r.user();
            synchronized (a) {
                if (r.str("sex") != null) a.gender = r.intv("sex", 0);
                if (r.str("nick") != null) {
                    if (r.str("nick").trim().isEmpty()) throw new ApiError(400, "昵称不能为空");
                    a.nick = r.str("nick").trim();
                }
                if (r.str("avatar") != null) a.photo = r.str("avatar");
                a.updateTime = System.currentTimeMillis();
            }
            return a;
        });
        s.route("v2/user/delete", r -> {
            acc.delete(r.user());
            return null;
        });
        s.route("v2/user/updateTime", r -> {
            r.user().updateTime = System.currentTimeMillis();
            return null;
        });
        s.route("v2/user/deviceId", r -> {
            r.user().deviceId = r.need("deviceId");
            return null;
        });
        s.route("v2/user/inviteCode", this::bindInvite);
        s.route("v2/user/qiandao", this::inviteReward);
        s.route("v2/user/vip", this::pointsToVip);
        s.route("v2/user/money", r -> setMoney(r.user(), r));
        s.route("v2/user/moneyById", r -> {
            if (r.longv("id", -1) != r.user().id) throw new ApiError(403, "只能修改自己的收益");
            return setMoney(r.user(), r);
        });
        s.route("v2/user/membership", r -> {
            Accounts.Account a = r.user();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("vipLevel", a.vipLevel);
            m.put("endTime", a.endTime);
            m.put("isVip", a.endTime > System.currentTimeMillis());
            return m;
        });

        // SMS codes are issued here (no SMS is sent); the code is printed to the server's output
        s.route("v2/sms/send", r -> {
            String phone = phone(r.need("phone"));
            String code = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
            synchronized (smsCodes) {
                smsCodes.put(phone, code);
            }
            System.out.println("[app server stand-in] SMS code for " + phone + ": " + code);
            return null;
        });
        s.route("v2/user/bindPhone", r -> {
            String phone = phone(r.need("phone"));
            synchronized (smsCodes) {
                if (!r.need("code").equals(smsCodes.get(phone))) throw new ApiError(1, "验证码错误");
                smsCodes.remove(phone);
            }
            r.user().phone = phone;
            return null;
        });
        s.route("v2/user/phone", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("phone", r.user().phone);
            return m;
        });

        s.route("v2/checkin", this::checkin);
        s.route("v2/checkin/status", r -> {
            Accounts.Account a = r.user();
            Map<String, Object> m = new LinkedHashMap<>();
            synchronized (this) {
                LocalDate last = lastCheckin.get(a.userId);
                m.put("checkedInToday", today().equals(last));
                m.put("streak", last != null && !last.isBefore(today().minusDays(1)) ? streak.getOrDefault(a.userId, 0) : 0);
            }
            return m;
        });
        s.route("v2/score/overview", r -> {
            Accounts.Account a = r.user();
            int paid = 0;
            synchronized (this) {
                for (ScoreLog l : logs.getOrDefault(a.userId, new ArrayList<>())) if (l.bizType == 3) paid += l.amount;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("score", a.score);
            m.put("paidPackageScore", paid);
            return m;
        });
        s.route("v2/score/logs", r -> {
            Accounts.Account a = r.user();
            long before = r.longv("beforeId", Long.MAX_VALUE);
            List<ScoreLog> out = new ArrayList<>();
            synchronized (this) {
                List<ScoreLog> all = logs.getOrDefault(a.userId, new ArrayList<>());
                for (int i = all.size() - 1; i >= 0 && out.size() < 20; i--) if (all.get(i).id < before) out.add(all.get(i));
            }
            return out;
        });

        s.route("v2/price/list", r -> {
            List<JsonElement> out = new ArrayList<>();
            String app = r.str("app");
            for (JsonElement e : Seed.array("prices")) {
                if (app == null || app.equals(e.getAsJsonObject().get("app").getAsString())) out.add(e);
            }
            return out;
        });
        s.route("v2/order/membership", r -> {
            int level = r.intv("vipLevel", 0);
            for (JsonElement e : Seed.array("prices")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("vipLevel").getAsInt() == level) {
                    return newOrder(r, 1, p.get("mark").getAsString(), "开通会员", p.get("price").getAsInt());
                }
            }
            throw new ApiError(400, "没有这个会员套餐");
        });
        s.route("v2/order/package", r -> {
            int id = r.intv("packageId", 0);
            for (JsonElement e : Seed.array("packages")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("packageId").getAsInt() == id) {
                    return newOrder(r, 2, p.get("productId").getAsString(), p.get("title").getAsString(), p.get("price").getAsInt());
                }
            }
            throw new ApiError(400, "没有这个加油包");
        });
        s.route("v2/order/list", r -> {
            String uid = r.user().userId;
            List<Order> out = new ArrayList<>();
            synchronized (orders) {
                for (Order o : orders.values()) if (o.userId.equals(uid)) out.add(0, o);
            }
            return out;
        });
        s.route("v2/order/get", r -> ownOrder(r));
        s.route("v2/order/del", r -> {
            Order o = ownOrder(r);
            synchronized (orders) {
                orders.remove(o.orderid);
            }
            return null;
        });
        // An order the app reports itself: kept as unpaid whatever orderStatus says
        s.route("v2/order/add", r -> {
            Order o = new Order();
            o.userId = r.user().userId;
            o.orderid = r.need("orderNo");
            o.ordertype = r.intv("type", 0);
            o.money = (int) r.longv("totalAmount", 0);
            o.title = r.str("title", r.str("subject"));
            o.paytype = r.str("payType");
            o.productId = r.str("param1");
            o.mark = r.str("subject");
            o.updatetime = System.currentTimeMillis();
            synchronized (orders) {
                if (orders.containsKey(o.orderid)) throw new ApiError(1, "订单号已存在");
                orders.put(o.orderid, o);
            }
            return null;
        });
    }

    private Object checkin(Req r) {
        Accounts.Account a = r.user();
        synchronized (this) {
            LocalDate last = lastCheckin.get(a.userId), today = today();
            if (today.equals(last)) throw new ApiError(1, "今日已签到");
            int days = last != null && last.equals(today.minusDays(1)) ? streak.getOrDefault(a.userId, 0) + 1 : 1;
            lastCheckin.put(a.userId, today);
            streak.put(a.userId, days);
            ScoreLog l = addPoints(a, 1, CHECKIN_POINTS);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("amount", l.amount);
            m.put("balance", l.balance);
            m.put("streak", days);
            m.put("message", "签到成功，积分+" + CHECKIN_POINTS);
            return m;
        }
    }

    /** Binds the inviter's code (his user id) once; both sides may then be given INVITE_POINTS once. */
    private Object bindInvite(Req r) {
        Accounts.Account a = r.user();
        String code = r.need("inviteCode").trim();
        Accounts.Account inviter = server.accounts.byUserId(code);
        synchronized (this) {
            if (a.inviteCode != null && !a.inviteCode.isEmpty()) throw new ApiError(1, "已经绑定过邀请码");
            if (inviter == null) throw new ApiError(1, "邀请码不存在");
            if (inviter == a) throw new ApiError(1, "不能绑定自己的邀请码");
            if (a.deviceId != null && a.deviceId.equals(inviter.deviceId)) throw new ApiError(1, "相同设备无法进行绑定");
            a.inviteCode = code;
            inviteRewards.merge(a.userId, INVITE_POINTS, Integer::sum);
            inviteRewards.merge(inviter.userId, INVITE_POINTS, Integer::sum);
        }
        return null;
    }

    /** Gives an invite reward that a binding left for the user (no more than is left). */
    private Object inviteReward(Req r) {
        r.user();
        Accounts.Account target = server.accounts.byUserId(r.need("userId").trim());
        if (target == null) throw new ApiError(404, "用户不存在");
        synchronized (this) {
            int left = inviteRewards.getOrDefault(target.userId, 0);
            int amount = Math.min(Math.max(r.intv("integral", 0), 0), left);
            if (amount <= 0) throw new ApiError(1, "没有可领取的邀请奖励");
            inviteRewards.put(target.userId, left - amount);
            return addPoints(target, 5, amount);
        }
    }

    /** Points to VIP days: every 90 points one day, all points spent (as the app's exchange screen says). */
    private Object pointsToVip(Req r) {
        Accounts.Account a = r.user();
        synchronized (this) {
            int days = a.score / 90;
            if (days < 1) throw new ApiError(1, "积分不足90分，不可以兑换VIP天数");
            long now = System.currentTimeMillis();
            a.vipStart = now;
            a.endTime = Math.max(now, a.endTime) + days * 86_400_000L;
            addPoints(a, 0, -a.score);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("days", days);
            m.put("endTime", a.endTime);
            return m;
        }
    }

    private Object setMoney(Accounts.Account a, Req r) {
        synchronized (a) {
            a.money = (float) r.dbl("money", a.money);
            a.totalMoney = (float) r.dbl("totalMoney", a.totalMoney);
            a.makeMoney = String.format(java.util.Locale.ROOT, "%.2f", a.totalMoney);
        }
        return null;
    }

    /** Adds (or, negative, takes) points with a ledger entry; bizType as the app's ScoreLogAdapter labels it. */
    synchronized ScoreLog addPoints(Accounts.Account a, int bizType, int amount) {
        if (a.score + amount < 0) throw new ApiError(1, "积分不足");
        a.score += amount;
        ScoreLog l = new ScoreLog();
        l.id = logIds.getAndIncrement();
        l.bizType = bizType;
        l.amount = amount;
        l.balance = a.score;
        l.createTime = System.currentTimeMillis();
        logs.computeIfAbsent(a.userId, k -> new ArrayList<>()).add(l);
        return l;
    }

    private Map<String, Object> newOrder(Req r, int type, String productId, String title, int fen) {
        Order o = new Order();
        o.userId = r.user().userId;
        o.orderid = "T" + System.currentTimeMillis() + String.format("%04d", logIds.getAndIncrement() % 10000);
        o.ordertype = type;
        o.productId = productId;
        o.title = title;
        o.money = fen;
        o.paytype = r.str("channel");
        o.updatetime = System.currentTimeMillis();
        synchronized (orders) {
            orders.put(o.orderid, o);
        }
        // what a payment SDK would be handed; the SDK stand-ins answer unpaid
        Map<String, Object> pay = new LinkedHashMap<>();
        pay.put("prepayId", "prepay_" + o.orderid);
        pay.put("packageValue", "Sign=WXPay");
        pay.put("nonceStr", Long.toHexString(Double.doubleToLongBits(Math.random())));
        pay.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("orderString", "out_trade_no=" + o.orderid + "&total_amount=" + String.format(java.util.Locale.ROOT, "%.2f", fen / 100.0) + "&subject=" + title);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("orderId", o.orderid);
        m.put("payParams", pay);
        return m;
    }

    private Order ownOrder(Req r) {
        String uid = r.user().userId;
        synchronized (orders) {
            Order o = orders.get(r.need("orderNo"));
            if (o == null || !o.userId.equals(uid)) throw new ApiError(404, "订单不存在");
            return o;
        }
    }

    private static String phone(String p) {
        p = p.trim();
        if (!p.matches("1\\d{10}")) throw new ApiError(400, "手机号格式不正确");
        return p;
    }

    private static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }
}
