package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test stand-in for MicroEmulator's sms:// connection, found before the emulator's own on the
 * test class path. Like the emulator's it answers unpaid (open gives null) unless a test sets
 * paid; then it takes the message and keeps it in sent.
 */
public class Connection implements MessageConnection, ClosedConnection {
    public static boolean paid;
    public static TextMessage sent;

    public javax.microedition.io.Connection open(String name) {
        return paid ? this : null;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public Message newMessage(String type, String address) {
        return new Text();
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    public void send(Message message) {
        sent = (TextMessage) message;
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return this.address;
        }

        public Date getTimestamp() {
            return null;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
