/*
 * Stand-in for the phone's text messaging, which the host does not have: MicroEmulator's
 * Connector opens "sms://<number>" through this class. Each message sent is received here and
 * shown, number and text, as one line on the standard output:
 *   SMS to <number>: <text>
 * Nothing is sent anywhere.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private String number;

	public javax.microedition.io.Connection open(String name) {
		this.number = name.substring(name.indexOf("://") + 3);
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getPayloadText() {
				return this.text;
			}
		};
	}

	public void send(Message message) {
		System.out.println("SMS to " + this.number + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() {
	}
}
