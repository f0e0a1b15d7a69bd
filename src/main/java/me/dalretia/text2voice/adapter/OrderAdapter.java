/*
 * Fills an order row from an Order, with the paid status colored green or red. The transaction and
 * remark rows are shown only when they have a value. Private helpers turn codes into display text.
 * Unknown values fall back to -, to the 未知 entry, or to the raw pay type.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Order;

public class OrderAdapter extends BaseSmartAdapter<Order>{

    /**
     * Indexed by the ordertype code: 0 is 未知, 1 is 会员, 2 is 加油包.
     */
    private static final String[] ORDER_TYPE_TEXT = new String[]{"未知", "会员", "加油包"};

    public OrderAdapter(Context context, int layout, List<Order> data) {
        super(context, layout, data);
    }

    @Override
    public void bindData(SmarViewHolder holder, Order data) {
        holder.setText(R.id.tv_title, isEmpty(data.getTitle()) ? "订单" : data.getTitle());

        // Only an ispay of exactly 1 counts as paid; every other value shows 未支付.
        boolean ispay = data.getIspay() == 1;
        holder.setText(R.id.tv_status, ispay ? "已支付" : "未支付");
        // The colors are ARGB ints with full alpha.
        holder.setTextColor(R.id.tv_status, ispay ? 0xFF07C160 : 0xFFEE0A24);
        holder.setText(R.id.tv_order_type, orderTypeText(data.getOrdertype()));
        holder.setText(R.id.tv_product, productName(data.getProductId()));
        holder.setText(R.id.tv_order_no, isEmpty(data.getOrderid()) ? "-" : data.getOrderid());
        holder.setText(R.id.tv_pay_type, payTypeText(data.getPaytype()));
        // A time of 0 or less counts as unset and shows -. A positive value is read as epoch
        // milliseconds by Date.
        holder.setText(R.id.tv_order_time, data.getUpdatetime() > 0 ? formatTime(data.getUpdatetime()) : "-");
        holder.setText(R.id.tv_pay_time, data.getCallbackTime() > 0 ? formatTime(data.getCallbackTime()) : "-");

        // Both optional rows set their visibility in each branch, because a recycled row may keep
        // the state left by a previous order.
        View transRow = holder.getView(R.id.ll_trans);
        if (isEmpty(data.getTransId())) {
            transRow.setVisibility(View.GONE);
        } else {
            transRow.setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_trans, data.getTransId());
        }

        View markRow = holder.getView(R.id.ll_mark);
        if (isEmpty(data.getMark())) {
            markRow.setVisibility(View.GONE);
        } else {
            markRow.setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_mark, data.getMark());
        }

        // Order keeps money as text (the fen count the server sends).
        holder.setText(R.id.tv_money, "￥" + moneyText(TextUtils.isEmpty(data.getMoney()) ? 0 : Integer.parseInt(data.getMoney().trim())));
    }

    private String orderTypeText(int orderType) {
        // Codes outside the table, negatives included, fall back to index 0.
        if (orderType >= 0 && orderType < ORDER_TYPE_TEXT.length) {
            return ORDER_TYPE_TEXT[orderType];
        }
        return ORDER_TYPE_TEXT[0];
    }

    private String productName(String productId) {
        if (isEmpty(productId)) {
            return "-";
        }
        // Unlisted product ids show -, the same as an empty id.
        switch (productId) {
            case "vip0":
                return "体验天卡";
            case "vip1":
                return "月卡";
            case "vip5":
                return "季度会员";
            case "vip4":
                return "年卡会员";
            case "score500":
                return "500积分加油包";
            case "score1500":
                return "1500积分加油包";
            case "score3000":
                return "3000积分加油包";
            default:
                return "-";
        }
    }

    private String payTypeText(String payType) {
        if (isEmpty(payType)) {
            return "-";
        }
        // Trimming and lower-casing with Locale.ROOT let values such as " AliPay " match whatever
        // the device locale is. An unrecognized value is returned as given, untrimmed.
        String value = payType.trim().toLowerCase(Locale.ROOT);
        if ("zhifubao".equals(value) || "alipay".equals(value)) {
            return "支付宝";
        }
        if ("wx".equals(value) || "weixin".equals(value) || "wechat".equals(value) || "wxpay".equals(value)) {
            return "微信支付";
        }
        return payType;
    }

    /**
     * Formats a fen count as yuan with two decimals: 1999 gives 19.99 and 5 gives 0.05. Math.abs
     * keeps the fraction digits positive, so -150 gives -1.50.
     */
    private String moneyText(int cents) {
        return String.format(Locale.CHINA, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    private String formatTime(long value) {
        // A new SimpleDateFormat is built on each call. It formats in the device's default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(value));
    }

    private boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}
