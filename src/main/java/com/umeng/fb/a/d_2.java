/*
 * Keeps the JSONObject passed to the constructor, which is also handed to the superclass, and
 * returns it from a().
 */
package com.umeng.fb.a;

import com.umeng.common.net.u_2;

import org.json.JSONObject;

public class d_2 extends u_2 {

	private JSONObject a;

	public d_2(JSONObject json) {
		super(json);
		this.a = json;
	}

	public JSONObject a() {
		return this.a;
	}
}
