// Stand-in for the phone's SMS sending, reached by Connector.open("sms://...") in MicroEmulator.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * MicroEmulator's Connector makes one of these for every "sms:" URL and calls openConnection on it.
 * Sending never delivers anything: the payload text is recorded in sent, and a payment SMS is
 * refused as unpaid with an IOException unless a test has set paid.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
    /** Only a test's own call may set this; nothing else pays. */
    public static boolean paid = false;
    /** Payload texts of the messages handed to send, oldest first. */
    public static Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
        throws IOException
    {
        // "sms://12345" keeps only the number after the scheme and slashes.
        String rest = name.substring(name.indexOf(':') + 1);
        while (rest.startsWith("/"))
            rest = rest.substring(1);
        address = rest;
        return this;
    }

    public Message newMessage(String type)
    {
        // The type is ignored and a text message always comes back, whereas JSR-120 gives a binary
        // message for "binary" and throws IllegalArgumentException for an unknown type.
        return new Text();
    }

    /**
     * Records the message's text, then refuses it as unpaid unless a test has set paid.
     */
    public void send(Message msg) throws IOException
    {
        String text = ((Text) msg).getPayloadText();
        sent.addElement(text);
        if (!paid)
        {
            System.out.println("SMS to " + address + " with \"" + text + "\" refused: not paid");
            throw new IOException("SMS not paid");
        }
    }

    public void close()
    {
    }

    /** Text message as made by newMessage. */
    private static class Text implements TextMessage
    {
        private String payload;

        public void setPayloadText(String data)
        {
            payload = data;
        }

        public String getPayloadText()
        {
            return payload;
        }
    }
}
