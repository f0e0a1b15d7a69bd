/*
 * Shows score ledger entries, each with a label for its business type, the creation time, a signed
 * amount and the resulting balance.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.ScoreLog;
import me.dalretia.text2voice.utils.Utils;

public class ScoreLogAdapter extends BaseSmartAdapter<ScoreLog> {

    public ScoreLogAdapter(Context context, int layoutResourceId, List<ScoreLog> data) {
        super(context, layoutResourceId, data);
    }

    @Override
    public void bindData(SmarViewHolder holder, ScoreLog item) {
        holder.setText(R.id.tv_title, bizTypeText(item.getBizType()));
        holder.setText(R.id.tv_time, Utils.getDate(item.getCreateTime()));
        // Positive amounts get a leading "+", and negative ones already carry "-". So 5 shows
        // "+5", -3 shows "-3" and 0 shows "0".
        holder.setText(R.id.tv_amount, (item.getAmount() > 0 ? "+" : "") + item.getAmount());
        // The colours are ARGB ints; zero uses the same colour as negative amounts.
        holder.setTextColor(R.id.tv_amount, item.getAmount() > 0 ? 0xFF07C160 : 0xFFEE0A24);
        holder.setText(R.id.tv_balance, "余额 " + item.getBalance());
    }

    /**
     * Codes 1 to 10 each map to a fixed label, and any other code gets the generic change label.
     */
    private String bizTypeText(int bizType){
        switch (bizType) {
            case 1:
                return "每日签到";
            case 2:
                return "会员赠送";
            case 3:
                return "购买加油包";
            case 4:
                return "合成扣费";
            case 5:
                return "邀请奖励";
            case 6:
                return "积分补偿";
            case 7:
                return "退款扣回";
            case 8:
                return "注册赠送";
            case 9:
                return "看广告";
            case 10:
                return "积分过期";
            default:
                return "积分变动";
        }
    }
}
