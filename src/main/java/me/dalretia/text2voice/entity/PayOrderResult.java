/*
 * Read-only result of creating an order: the orderId plus a nested PayParams. Neither class has
 * setters or a constructor, so their fields are filled only from outside this code.
 */
package me.dalretia.text2voice.entity;

/**
 * An order made by the app server for payment: its orderId and what the pay client needs
 * (WeChat Pay's request fields, or Alipay's orderString).
 */
public class PayOrderResult {

    private String orderId;
    private PayParams payParams;

    public String getOrderId() {
        return orderId;
    }

    public PayParams getPayParams() {
        return payParams;
    }

    /**
     * Static nested, so it holds no link to an outer instance. For WeChat Pay the request fields
     * carry data; for Alipay only orderString does, and the unused strings stay null.
     */
    public static class PayParams {
        private String appId;
        private String partnerId;
        private String prepayId;
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;
        private String orderString;

        public String getAppId() {
            return appId;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getSign() {
            return sign;
        }

        public String getOrderString() {
            return orderString;
        }
    }
}
