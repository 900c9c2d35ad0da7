// Stand-in for the phone's messaging API (JSR-120), which MicroEmulator 2.0.4 does not ship.
package javax.wireless.messaging;

/**
 * A message that a MessageConnection makes and sends; the client needs nothing from it directly.
 */
public interface Message
{
}
