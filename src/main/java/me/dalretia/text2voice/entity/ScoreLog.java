package me.dalretia.text2voice.entity;

/**
 * One entry of the points ledger: amount (negative when spent), balance after it, bizType the
 * reason (1 daily check-in), createTime epoch milliseconds.
 */
public class ScoreLog {

    private long id;
    private int bizType;
    private int amount;
    private int balance;
    private long createTime;

    public long getId() {
        return id;
    }

    public int getBizType() {
        return bizType;
    }

    public int getAmount() {
        return amount;
    }

    public int getBalance() {
        return balance;
    }

    public long getCreateTime() {
        return createTime;
    }
}
