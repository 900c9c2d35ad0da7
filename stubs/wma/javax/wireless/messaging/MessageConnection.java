// Stand-in for the phone's messaging API (JSR-120), which MicroEmulator 2.0.4 does not ship.
package javax.wireless.messaging;

import java.io.IOException;

/**
 * A connection opened with Connector.open("sms://number") that makes and sends messages.
 */
public interface MessageConnection extends javax.microedition.io.Connection
{
    /** Type name for newMessage that gives a TextMessage. */
    String TEXT_MESSAGE = "text";

    /**
     * Only newMessage(type) and send are declared here, while JSR-120's MessageConnection also has
     * newMessage with an address, receive, setMessageListener and numberOfSegments.
     */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
