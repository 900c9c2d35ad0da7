// Stand-in for the phone's messaging API (JSR-120), which MicroEmulator 2.0.4 does not ship.
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message
{
    /**
     * Message here declares no methods, unlike JSR-120's, which gives getAddress, setAddress and
     * getTimestamp.
     */
    void setPayloadText(String data);

    String getPayloadText();
}
