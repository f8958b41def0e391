/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves for MicroEmulator:
 * the members that SmsSender calls. No "sms:" connection exists on the emulator, so
 * Connector.open never returns one and nothing is sent.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
