/*
 * Runs the game once per JVM on a headless emulator and plays its server over a loopback socket,
 * so tests can press keys and exchange packets. start writes a JAD that points the client at a
 * free local port and launches the MIDlet. It then waits for the first dialog, confirms it and
 * accepts the client's connection. Every other helper needs start to have run first. The server,
 * peer and streams are static and shared by all tests in the JVM. waitFor polls a condition and
 * then drains the display thread, which lets tests step over asynchronous packet handling.
 */
package garmelix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import garmelix.chat.BaseScreen;
import garmelix.forms.GameCanvas;
import garmelix.forms.Keys;
import garmelix.ui.forms.menu.Menu;

/**
 * Test helper: the MIDlet started once on MicroEmulator's headless device (240x320), as the README
 * starts it, connected to a peer on this machine that plays the server.
 */
public final class Phone
{
    private static ServerSocket server;
    private static Socket peer;
    private static DataInputStream in;
    private static DataOutputStream out;

    /** A packet the client sent. */
    public static final class Packet
    {
        public short code;
        public short sub;
        public DataInputStream data;
        public int length;
    }

    /**
     * Starts the MIDlet the first time and presses its start prompt; later calls return at once.
     */
    public static synchronized void start() throws Exception
    {
        if (server != null)
        {
            return;
        }
        // Port 0 lets the system pick a free port, bound to loopback only with a backlog of 5.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        File jad = File.createTempFile("garmelix", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        // The JAD property is how the client learns the port just chosen.
        writer.write("Server-Address: socket://localhost:" + server.getLocalPort() + "\n");
        writer.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320", "--appclassloader", "system", "garmelix.Main2" });
        // The client connects only after the start prompt is confirmed, so the prompt is awaited
        // and fired before accept.
        waitFor(new Condition() { public boolean holds() { return GameCanvas.canvas != null && dialogShown(); } });
        fire();
        // The 10 second timeouts make accept and later reads throw instead of hanging when the
        // client never connects or sends.
        server.setSoTimeout(10000);
        peer = server.accept();
        peer.setSoTimeout(10000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
    }

    public interface Condition
    {
        boolean holds();
    }

    /**
     * Waits until the condition holds, then until the display thread has finished what it was
     * doing, so a packet that made it hold is handled whole.
     */
    public static void waitFor(Condition condition) throws InterruptedException
    {
        // One 10 second deadline covers both the polling and the display-thread wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
        final boolean[] done = { false };
        // callSerially queues the runnable behind work already pending on the display thread, so
        // when it runs that work is done.
        javax.microedition.lcdui.Display.getDisplay(Main2.midlet).callSerially(new Runnable()
        {
            public void run()
            {
                synchronized (done)
                {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done)
        {
            // Waits in 100 ms steps so a missed notify still ends at the deadline; running out
            // here does not throw.
            while (!done[0] && System.currentTimeMillis() < end)
            {
                done.wait(100);
            }
        }
    }

    /** Whether the canvas shows a dialog: its text, which the canvas keeps to itself, is set. */
    public static boolean dialogShown()
    {
        try
        {
            java.lang.reflect.Field text = GameCanvas.class.getDeclaredField("dialogText");
            text.setAccessible(true);
            return text.get(GameCanvas.canvas) != null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    public static BaseScreen screen()
    {
        return GameCanvas.canvas.getScreen();
    }

    /** Waits until the screen on top is of the class. */
    public static <T extends BaseScreen> T waitForScreen(final Class<T> type) throws InterruptedException
    {
        waitFor(new Condition() { public boolean holds() { return type.isInstance(screen()); } });
        return type.cast(screen());
    }

    /** Leaves the dialog and returns to the root screen. */
    public static void home()
    {
        // If the right soft key leaves a dialog up, the left one answers it; repeating handles a
        // dialog that opens another.
        while (dialogShown())
        {
            softRight();
            if (dialogShown())
            {
                softLeft();
            }
        }
        // goBack is called until a MapScreen is on top; this loop has no limit of its own.
        while (!(screen() instanceof garmelix.chat.MapScreen))
        {
            GameCanvas.canvas.goBack();
        }
    }

    public static void press(int gameAction)
    {
        // The game action is turned into this canvas's key code before the press.
        Keys.press(GameCanvas.canvas.getKeyCode(gameAction));
    }

    public static void fire()
    {
        press(Canvas.FIRE);
    }

    public static void softLeft()
    {
        Keys.press(Menu.leftSoftKey);
    }

    public static void softRight()
    {
        Keys.press(Menu.rightSoftKey);
    }

    /** A payload, field by field. */
    public static final class Bytes
    {
        private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(bytes);

        public Bytes b(int value) throws IOException
        {
            data.writeByte(value);
            return this;
        }

        public Bytes s(int value) throws IOException
        {
            data.writeShort(value);
            return this;
        }

        public Bytes i(int value) throws IOException
        {
            data.writeInt(value);
            return this;
        }

        public Bytes u(String value) throws IOException
        {
            data.writeUTF(value);
            return this;
        }

        public byte[] get()
        {
            return bytes.toByteArray();
        }
    }

    public static Bytes bytes()
    {
        return new Bytes();
    }

    /** Sends a packet as the server: code, subcode, then the payload. */
    public static void send(int code, byte[] payload) throws IOException
    {
        out.writeShort(code);
        // Packets from this helper always carry subcode 0.
        out.writeShort(0);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    /** The next packet the client sent, skipping those with other codes. */
    public static Packet receive(int code) throws IOException
    {
        while (true)
        {
            Packet packet = new Packet();
            packet.code = in.readShort();
            packet.sub = in.readShort();
            // The length is read unsigned, as the two header bytes PacketWriter writes.
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            packet.length = payload.length;
            packet.data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            // Packets with other codes are read whole and dropped, so the stream stays aligned on
            // packet boundaries.
            if (packet.code == code)
            {
                return packet;
            }
        }
    }
}
