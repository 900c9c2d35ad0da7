package garmelix;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import garmelix.forms.GameCanvas;
import garmelix.net.Log;
import garmelix.text.Strings;

/**
 * Sends the payment SMS through the phone's messaging API, count times, on its own thread, and
 * shows how it went. One sender runs at a time.
 */
public final class SmsSender extends Thread
{
    private static SmsSender running;

    private final int count;
    private final String text;
    private final String number;

    public SmsSender(String count, String text, String number)
    {
        this.count = Integer.parseInt(count.trim());
        this.text = text;
        this.number = number;
        running = this;
        start();
    }

    /**
     * 1 when a new SMS can be sent, 0 while one is being sent.
     */
    public static int status()
    {
        return running == null ? 1 : 0;
    }

    public final void run()
    {
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection) Connector.open("sms://" + number);
            for (int i = 0; i < count; i++)
            {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
            }
            GameCanvas.showMessage(Strings.get(135), Strings.get(259));
        }
        catch (Exception e)
        {
            Log.log("sms: " + e);
            GameCanvas.showMessage(Strings.get(135), Strings.get(260));
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                Log.log("sms close: " + e);
            }
            running = null;
        }
    }
}
