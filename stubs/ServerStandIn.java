/*
 * Stand-in for the game's server, NOT the server: it has no game rules of its own. It listens on
 * the loopback address, prints every packet in both directions and answers only what a script file
 * tells it to (syntax at parseLine). Run it with Java 17's single-file launcher:
 *
 *     java stubs/ServerStandIn.java stubs/script.txt [port]
 *
 * Framing, both directions, big-endian: short code, short subcode, short length, length bytes.
 */

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class ServerStandIn
{
    /** One packet to send: code, subcode and the payload built from the fields. */
    record Packet(short code, short sub, byte[] payload) {}

    /** An `on` line: when code (and sub, unless anySub) arrives, send reply, or wait pause ms. */
    record Rule(short code, short sub, boolean anySub, Packet reply, long pause) {}

    /** A word; a double-quoted part in it (backslash escapes allowed) may hold blanks. */
    static final String TOKEN = "(?:[^\\s\"]|\"(?:\\\\.|[^\"\\\\])*\")+";

    static final List<Packet> onConnect = new ArrayList<>();
    static final List<Rule> rules = new ArrayList<>();
    static int port = 7000;

    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.err.println("usage: java stubs/ServerStandIn.java SCRIPT [port]");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        for (int i = 0; i < lines.size(); i++)
        {
            try
            {
                parseLine(lines.get(i).trim());
            }
            catch (RuntimeException e)
            {
                System.err.println(args[0] + ":" + (i + 1) + ": skipped, " + e.getMessage());
            }
        }
        if (args.length > 1)
            port = (int) number(args[1]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening " + server.getLocalSocketAddress() + " ("
                + onConnect.size() + " connect, " + rules.size() + " on)");
        while (true)
        {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    /**
     * One directive per line; blank lines and lines starting with # are ignored.
     *   port N
     *   connect CODE SUB FIELD...         sent right after each client connects, in file order
     *   on CODE CODE2 SUB2 FIELD...       sent when CODE arrives with any subcode
     *   on CODE/SUB CODE2 SUB2 FIELD...   sent only when CODE arrives with subcode SUB
     *   on CODE wait MS                   waits MS milliseconds before the lines after it
     * Every matching `on` line is sent, in file order. Fields: b:N byte, s:N short, i:N int,
     * u:WORD or u:"TEXT" writeUTF string, z:COUNT:N COUNT bytes of N.
     * Numbers are decimal or 0x hex, optionally negative.
     */
    static void parseLine(String line)
    {
        if (line.isEmpty() || line.startsWith("#"))
            return;
        if (!line.replaceAll(TOKEN, "").isBlank())
            throw new IllegalArgumentException("unclosed quote");
        List<String> t = new ArrayList<>();
        for (Matcher m = Pattern.compile(TOKEN).matcher(line); m.find(); )
            t.add(m.group());
        String kind = t.get(0);
        if (kind.equals("port") && t.size() == 2)
            port = (int) number(t.get(1));
        else if (kind.equals("connect") && t.size() >= 3)
            onConnect.add(packet(t, 1));
        else if (kind.equals("on") && t.size() >= 4)
        {
            String[] key = t.get(1).split("/");
            short sub = key.length == 2 ? (short) number(key[1]) : 0;
            boolean wait = t.get(2).equals("wait");
            rules.add(new Rule((short) number(key[0]), sub, key.length == 1,
                    wait ? null : packet(t, 2), wait ? number(t.get(3)) : 0));
        }
        else
            throw new IllegalArgumentException("unknown directive or too few words");
    }

    /** Builds the packet from t[from] (code), t[from + 1] (subcode) and the fields after them. */
    static Packet packet(List<String> t, int from)
    {
        short code = (short) number(t.get(from));
        short sub = (short) number(t.get(from + 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (String f : t.subList(from + 2, t.size()))
            {
                String v = f.length() > 2 ? f.substring(2) : "";
                int colon = v.indexOf(':');
                if (f.startsWith("b:"))
                    out.writeByte((int) number(v));
                else if (f.startsWith("s:"))
                    out.writeShort((int) number(v));
                else if (f.startsWith("i:"))
                    out.writeInt((int) number(v));
                else if (f.startsWith("u:"))
                    out.writeUTF(text(v));
                else if (f.startsWith("z:") && colon > 0)
                {
                    int n = (int) number(v.substring(colon + 1));
                    for (long k = number(v.substring(0, colon)); k > 0; k--)
                        out.writeByte(n);
                }
                else
                    throw new IllegalArgumentException("bad field " + f);
            }
        }
        catch (IOException e)
        {
            // writeUTF refuses strings over 65535 encoded bytes
            throw new IllegalArgumentException(e.getMessage());
        }
        return new Packet(code, sub, bytes.toByteArray());
    }

    /** Decimal or 0x hex, optionally negative. */
    static long number(String s)
    {
        boolean neg = s.startsWith("-");
        String body = neg ? s.substring(1) : s;
        boolean hex = body.startsWith("0x") || body.startsWith("0X");
        return Long.parseLong(hex ? body.substring(2) : body, hex ? 16 : 10) * (neg ? -1 : 1);
    }

    /** A bare word stays as is; a quoted one loses its quotes, \n and \f become their characters. */
    static String text(String v)
    {
        if (!v.startsWith("\""))
            return v;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < v.length() - 1; i++)
        {
            char c = v.charAt(i);
            if (c == '\\')
            {
                // any other escaped character stands for itself, e.g. \" and \\
                c = v.charAt(++i);
                c = c == 'n' ? '\n' : c == 'f' ? '\f' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static void serve(Socket client)
    {
        System.out.println("connected " + client.getRemoteSocketAddress());
        try (Socket s = client)
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            for (Packet p : onConnect)
                send(out, p);
            while (true)
            {
                short code = in.readShort();
                short sub = in.readShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                System.out.println("recv " + describe(code, sub, payload));
                for (Rule r : rules)
                    if (r.code() == code && (r.anySub() || r.sub() == sub))
                    {
                        if (r.reply() == null)
                            Thread.sleep(r.pause());
                        else
                            send(out, r.reply());
                    }
            }
        }
        catch (EOFException e)
        {
            // the client hung up
        }
        catch (IOException | InterruptedException e)
        {
            System.out.println("error " + e);
        }
        System.out.println("closed");
    }

    static void send(DataOutputStream out, Packet p) throws IOException
    {
        out.writeShort(p.code());
        out.writeShort(p.sub());
        out.writeShort(p.payload().length);
        out.write(p.payload());
        out.flush();
        System.out.println("send " + describe(p.code(), p.sub(), p.payload()));
    }

    static String describe(short code, short sub, byte[] payload)
    {
        return "code=" + code + " sub=" + sub + " len=" + payload.length
                + " [" + HexFormat.ofDelimiter(" ").formatHex(payload) + "]";
    }
}
