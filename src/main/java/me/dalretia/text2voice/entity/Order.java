/*
 * A user order record stored through the Bmob SDK. Only money, success, user and userEmail have
 * setters, so the app can fill in just those four fields. The remaining fields, such as title,
 * ispay, orderid, the payment times, transId, mark and score, can only be read here; they get
 * their values when the object is loaded from the backend.
 */
package me.dalretia.text2voice.entity;

import cn.bmob.v3.BmobObject;

public class Order extends BmobObject {

	private String money;

	private Boolean success;

	private CoreUser user;

	private String userEmail;

	// 服务端订单：ispay 1 已支付；时间为毫秒
	private String title;

	private int ispay;

	private int ordertype;

	private String productId;

	private String orderid;

	private String paytype;

	private long updatetime;

	private long callbackTime;

	private String transId;

	private String mark;

	private int score;

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	/**
	 * Returns the boxed Boolean as it is, so the result is null when success was never set or
	 * loaded; unboxing it into a primitive boolean would then throw a NullPointerException.
	 */
	public Boolean isSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public CoreUser getUser() {
		return user;
	}

	public void setUser(CoreUser user) {
		this.user = user;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getTitle() {
		return title;
	}

	public int getIspay() {
		return ispay;
	}

	public int getOrdertype() {
		return ordertype;
	}

	public String getProductId() {
		return productId;
	}

	public String getOrderid() {
		return orderid;
	}

	public String getPaytype() {
		return paytype;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public long getCallbackTime() {
		return callbackTime;
	}

	public String getTransId() {
		return transId;
	}

	public String getMark() {
		return mark;
	}

	public int getScore() {
		return score;
	}

}
