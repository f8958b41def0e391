import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one purchase command as a text message. send() returns when the message went out or
 * failed; sent is true only when it went out, until release().
 */
public class SmsSender {
	static boolean sent = false;
	private static SmsSender instance = null;
	private String number = null;
	private String command = null;

	static SmsSender getInstance() {
		if (instance == null) {
			instance = new SmsSender();
		}
		return instance;
	}

	void init(String number, String command) {
		this.number = number;
		this.command = command;
	}

	void send() {
		sent = false;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(command);
			connection.send(message);
			sent = true;
		} catch (Throwable e) {
			System.out.println("SMS not sent: " + e);
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	/** Ends this purchase, so the next one is sent anew. */
	void release() {
		sent = false;
		number = null;
		command = null;
	}
}
