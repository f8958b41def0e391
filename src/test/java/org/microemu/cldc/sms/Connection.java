package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only "sms:" connection. MicroEmulator's Connector loads org.microemu.cldc.&lt;scheme&gt;.Connection
 * for "sms://...". While paid is false it refuses like the emulator without this class; while true it
 * records every message sent, which makes SmsSender.sent true, so the purchase counts as paid.
 */
public class Connection implements ClosedConnection, MessageConnection {
	public static volatile boolean paid = false;
	/** "address|payload" of every message sent. */
	public static final List<String> sent = new Vector<String>();
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!paid) {
			throw new ConnectionNotFoundException("connection [sms] refused by the test");
		}
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		sent.add(address + "|" + ((Text) message).payload);
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		String payload;

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
