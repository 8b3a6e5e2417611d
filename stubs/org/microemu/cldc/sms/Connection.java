package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the carrier's premium-SMS billing, which is not rebuilt. MicroEmulator's
 * Connector.open("sms://...") loads org.microemu.cldc.sms.Connection by name and calls
 * openConnection; this class replaces the one in microemu-jsr-120 (whose open returns null)
 * because target/classes comes before the jars on the class path. Every message is refused as
 * unpaid.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
	/** Test code only: true makes send succeed, as if the carrier had billed the message. */
	public static boolean paid;

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		this.address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, this.address);
	}

	public Message newMessage(String type, String address) {
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no incoming messages");
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("unpaid");
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address, payload;

		public String getAddress() {
			return this.address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return this.payload;
		}

		public void setPayloadText(String text) {
			this.payload = text;
		}
	}
}
