/*
 * Stand-in for the QQ SMS billing helper (not served by any registry). It builds the purchase
 * command from its arguments; the sending is done by the game's SmsSender, which cannot send on
 * this machine, so every purchase stays unpaid.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {
	public QQSMS(MIDlet app) {
	}

	/** Billing mode: 1 = the commands come from getCommands. */
	public static int a_4() {
		return 1;
	}

	public static String b() {
		return "0";
	}

	public static String c() {
		return "0";
	}

	public static String d() {
		return "0";
	}

	public static String e() {
		return "0";
	}

	public static String f() {
		return "0";
	}

	/** The game-centre address for platformRequest; a setting points it at this machine. */
	public static String a_3() {
		return System.getProperty("qqsms.centre", "http://localhost/");
	}

	/** {command, number} for a purchase of the given price in this game. */
	public String[] getCommands(int price, int gameId) {
		return new String[] { "Z" + gameId + "P" + price, System.getProperty("qqsms.number", "10660000") };
	}
}
