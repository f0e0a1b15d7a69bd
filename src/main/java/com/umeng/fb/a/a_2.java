/*
 * Stores the constructor URL in d, returned by b(); c() returns the inherited field b, and a()
 * returns null.
 */
package com.umeng.fb.a;

import com.umeng.common.net.t_2;

import org.json.JSONObject;

public class a_2 extends t_2 {
	public String d;

	public a_2(String url) {
		super(url);
		this.d = url;
	}

	@Override
	public String b() {
		return d;
	}

	@Override
	public String c() {
		return b;
	}

	@Override
	public JSONObject a() {
		return null;
	}

}
