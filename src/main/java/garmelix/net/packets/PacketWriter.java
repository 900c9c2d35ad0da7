/*
 * Collects a payload in a growing byte buffer through the write methods. toByteArray then puts a
 * six-byte header in front of it: code, subcode and payload length. Writes may come in any order
 * and number. toByteArray copies the buffer as it stands, so it can be called again after more
 * writes.
 */
package garmelix.net.packets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds one packet for the server. On the wire a packet is its code, its subcode and the payload
 * length as shorts, then the payload; all numbers are big-endian and strings are written as UTF.
 */
public final class PacketWriter
{
    private final short code;
    private final short subcode;
    private final ByteArrayOutputStream bytes;
    private final DataOutputStream out;

    public PacketWriter(short code)
    {
        // The single-code form starts with a 16-byte buffer and subcode 0.
        this(code, (short) 16, (short) 0);
    }

    public PacketWriter(short code, short size, short subcode)
    {
        this.code = code;
        this.subcode = subcode;
        // A size of zero or less falls back to 16 bytes; either way the buffer grows past its
        // starting size.
        bytes = new ByteArrayOutputStream(size > 0 ? size : 16);
        out = new DataOutputStream(bytes);
    }

    public final void writeByte(byte value)
    {
        try
        {
            out.writeByte(value);
        }
        catch (IOException e)
        {
            // A byte array never fails to grow.
        }
    }

    public final void writeShort(short value)
    {
        // High byte first, so 0x1234 goes out as 0x12 then 0x34, the order DataOutputStream also
        // uses.
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public final void writeInt(int value)
    {
        // High short first, so 0x01020304 is written as the bytes 01 02 03 04.
        writeShort((short) (value >> 16));
        writeShort((short) value);
    }

    public final void writeString(String value)
    {
        try
        {
            out.writeUTF(value);
        }
        catch (IOException e)
        {
            // A byte array never fails to grow.
        }
    }

    public final byte[] toByteArray()
    {
        byte[] payload = bytes.toByteArray();
        byte[] packet = new byte[6 + payload.length];
        packet[0] = (byte) (code >> 8);
        packet[1] = (byte) code;
        packet[2] = (byte) (subcode >> 8);
        packet[3] = (byte) subcode;
        // Header bytes 4 and 5 carry the payload length big-endian; a 300-byte payload gives 0x01
        // then 0x2C.
        packet[4] = (byte) (payload.length >> 8);
        packet[5] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 6, payload.length);
        return packet;
    }
}
