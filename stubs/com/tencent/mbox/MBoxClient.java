/*
 * Stand-in for the QQ game-centre client (not served by any registry; no game centre exists on
 * this machine). It keeps the scores uploaded during this run and answers the ranking request
 * with them; the community page has nothing to open here.
 */
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class MBoxClient {
	private final InfoListener listener;
	/** Uploaded scores, best first, and the names beside them. */
	private final Vector scores = new Vector();
	private final Vector names = new Vector();

	public MBoxClient(MIDlet app, String config, InfoListener listener, Canvas canvas, int width, int height,
			int leftSoftKey, int rightSoftKey, int channel, int gameId, String extra) {
		this.listener = listener;
	}

	/** 2005 asks for the ranking: rows "score|name" joined by "|#|", best first. */
	public void a(int request) {
		if (request != 2005) {
			return;
		}
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < scores.size(); i++) {
			if (i > 0) {
				rows.append("|#|");
			}
			rows.append(scores.elementAt(i)).append('|').append(names.elementAt(i));
		}
		listener.a(12, new ResponseInfo(0, rows.toString()));
	}

	/** Opens the QQ community: there is none on this machine. */
	public void a(int page, int section) {
	}

	/** Uploads a score and answers with a short message. */
	public void a(int score, String name, int a, int b, String c, String d, String e) {
		int i = 0;
		while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= score) {
			i++;
		}
		scores.insertElementAt(Integer.valueOf(score), i);
		names.insertElementAt(name, i);
		listener.a(3, new ResponseInfo(0, "积分" + score + "上传成功"));
	}
}
