/*
 * Keeps one socket open for the client's lifetime: the constructor connects and starts the reader,
 * send writes whole packets from any thread, and close ends both sides by clearing active, which
 * the reader loop and send both check.
 */
package garmelix.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

import garmelix.Main2;
import garmelix.net.packets.PacketWriter;

/**
 * The link to the game's server: a socket opened with Connector. A reader thread takes each packet
 * the server sends (code, subcode and payload length as shorts, then the payload) and hands it to
 * Packets on the display's thread, so it never runs in the middle of a paint or a key.
 */
public final class ServerConnection implements Runnable
{
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean active;

    public ServerConnection(String address)
    {
        try
        {
            socket = (StreamConnection) Connector.open(address);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            // The reader starts only after both streams are open; if opening fails active stays
            // false, and send then does nothing.
            active = true;
            new Thread(this).start();
        }
        catch (IOException e)
        {
            Log.log("connect " + address + ": " + e);
        }
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * synchronized keeps two callers' packet bytes from interleaving on the stream.
     */
    public final synchronized void send(PacketWriter packet)
    {
        if (!active)
        {
            return;
        }
        try
        {
            out.write(packet.toByteArray());
            out.flush();
        }
        catch (IOException e)
        {
            Log.log("send: " + e);
            close();
        }
    }

    public final void close()
    {
        if (!active)
        {
            return;
        }
        // active is cleared before the socket closes, so the reader's failing read is not logged
        // as an error.
        active = false;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            Log.log("close: " + e);
        }
    }

    public final void run()
    {
        try
        {
            while (active)
            {
                short code = in.readShort();
                // The subcode: every packet the client understands has 0 there.
                in.readShort();
                // The length is read unsigned, so a payload can be 0 to 65535 bytes; reading it
                // fully keeps the next header aligned even when Packets reads less.
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                Display.getDisplay(Main2.midlet).callSerially(new Packets(code, new DataInputStream(new ByteArrayInputStream(payload))));
            }
        }
        catch (IOException e)
        {
            if (active)
            {
                Log.log("read: " + e);
            }
        }
        // Reached after any read failure, so send stops writing once the server has gone.
        active = false;
    }
}
