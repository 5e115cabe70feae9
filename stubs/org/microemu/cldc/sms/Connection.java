/*
 * Stand-in for the phone's SMS network. MicroEmulator opens "sms://" URLs through this class (it
 * looks up org.microemu.cldc.<protocol>.Connection). Sending appends "number<TAB>text" to the file
 * named by the system property sms.outbox (default sms-outbox.txt) and prints the same line.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String number;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.number = url.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String line = number + "\t" + ((Text) message).text;
        String outbox = System.getProperty("sms.outbox", "sms-outbox.txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
            out.write(line + "\n");
        }
        System.out.println(line);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
