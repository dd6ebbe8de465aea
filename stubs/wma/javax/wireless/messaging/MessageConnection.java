/*
 * Stand-in for the phone's messaging API (javax.wireless.messaging): a connection opened with
 * Connector.open("sms://<number>").
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
