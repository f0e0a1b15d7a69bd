/*
 * Keeps the URL in f, returned by b(), and optionally a JSONObject in e, returned by a() and null
 * after the one-argument constructor; c() returns the inherited field a.
 */
package com.umeng.fb.a;

import com.umeng.common.net.t_2;

import org.json.JSONObject;

public class c_2 extends t_2 {
	public String f;
	public String d;
	public JSONObject e;

	public c_2(String url) {
		super(url);
		this.f = url;
	}

	public c_2(String link, JSONObject body, String url) {
		super(url);
		this.d = link;
		this.e = body;
		this.f = url;
	}

	@Override
	public JSONObject a() {
		return e;
	}

	@Override
	public String b() {
		return f;
	}

	@Override
	public String c() {
		return a;
	}

}
