package org.microemu.cldc.sms;

import java.util.Date;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Test-only SMS channel. It takes the place of MicroEmulator's WMA connection on the tests'
 * class path: like that one it opens nothing, so every send fails, until a test sets paid; then
 * it accepts each message and counts it.
 */
public class Connection implements MessageConnection, ClosedConnection {
    public static boolean paid;
    public static int sent;

    public javax.microedition.io.Connection open(String name) {
        return paid ? new Connection() : null;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String address;
            private String text;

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
                return this.text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public Message newMessage(String type, String address) {
        return this.newMessage(type);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    public void send(Message message) {
        ++sent;
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
