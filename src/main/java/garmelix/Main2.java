package garmelix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import garmelix.chat.MapScreen;
import garmelix.forms.GameCanvas;
import garmelix.net.Log;
import garmelix.net.ServerConnection;
import garmelix.text.Strings;

/**
 * The MIDlet: shows the canvas with the start prompt, and once started is connected to the server
 * named by the MIDlet property Server-Address (this machine by default).
 */
public final class Main2 extends MIDlet
{
    public static Main2 midlet;
    private GameCanvas canvas;

    public Main2()
    {
        midlet = this;
    }

    protected final void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            GameCanvas.showDialog(Strings.get(250), Strings.get(251), "", new GameCommand(canvas));
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        setRunning(false);
    }

    public final void setRunning(boolean running)
    {
        if (running)
        {
            String address = getAppProperty("Server-Address");
            Log.connection = new ServerConnection(address != null ? address : "socket://localhost:7000");
            TileMap.loadTileTypes();
            canvas.setScreen(new MapScreen(), false);
        }
        else
        {
            if (Log.connection != null)
            {
                Log.connection.close();
            }
            canvas.stop();
        }
    }
}
