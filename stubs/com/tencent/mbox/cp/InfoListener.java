/*
 * Stand-in for the QQ game-centre SDK (not served by any registry): the listener that the
 * game-centre client answers through. Only the member that the game implements.
 */
package com.tencent.mbox.cp;

public interface InfoListener {
	/** requestId 12: ranking rows; requestId 3: a message for the player. */
	void a(int requestId, ResponseInfo info);
}
