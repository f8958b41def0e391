/*
 * Stand-in for the QQ game-centre SDK (not served by any registry): one answer of the client,
 * a status and its text.
 */
package com.tencent.mbox.cp;

public class ResponseInfo {
	private final int status;
	private final String text;

	public ResponseInfo(int status, String text) {
		this.status = status;
		this.text = text;
	}

	/** 0 ok, -1 failed. */
	public int a() {
		return status;
	}

	public String a_2() {
		return text;
	}
}
