package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a text message to a friend's phone number (the recommend-a-friend and forward-notice
 * forms). This host has no phone messaging, so the message goes as an HTTP POST (UTF number, UTF
 * text) to the messaging stand-in named by the system property sms.center, by default the one
 * stubs/SmsCenter.java runs on this machine. It is sent off the UI thread; a failure is dropped,
 * as the form has already closed.
 */
final class AccountService implements Runnable {
	private final String phone;
	private final String text;

	private AccountService(final String phone, final String text) {
		super();
		this.phone = phone;
		this.text = text;
	}

	static void register(final String phone, final String text) {
		new Thread(new AccountService(phone, text)).start();
	}

	public final void run() {
		HttpConnection connection = null;
		final DataWriter writer = new DataWriter();
		try {
			final String center = System.getProperty("sms.center");
			connection = (HttpConnection) Connector.open(center != null ? center : "http://127.0.0.1:8081/sms", Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			writer.writeUTF(this.phone);
			writer.writeUTF(this.text);
			final OutputStream out = connection.openOutputStream();
			out.write(writer.toByteArray());
			out.close();
			connection.getResponseCode();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			writer.close();
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
			}
		}
	}
}
