package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message to a friend's phone number (the recommend-a-friend and forward-notice
 * forms) through the phone's messaging. It is sent off the UI thread; a failure is dropped, as the
 * form has already closed.
 */
final class AccountService implements Runnable {
	private final String phone;
	private final String text;

	private AccountService(final String phone, final String text) {
		super();
		this.phone = phone;
		this.text = text;
	}

	static void send(final String phone, final String text) {
		new Thread(new AccountService(phone, text)).start();
	}

	public final void run() {
		try {
			final MessageConnection connection = (MessageConnection) Connector.open("sms://" + this.phone);
			final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(this.text);
			connection.send(message);
			connection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
