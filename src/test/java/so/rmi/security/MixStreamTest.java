/*
 * Tests MixOutputStream and MixInputStream on their own, and then through a socket made by
 * MixClientSocketFactory in mode "no". The first test writes 3000 bytes and reads them back with a
 * single read, readFully and skip, checking that the position counters on both sides stay in step.
 * The second checks that the bytes on the wire differ from the plain ones and that each side
 * decodes what the other sent.
 */
package so.rmi.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class MixStreamTest {

    @Test
    public void mixedBytesReadBackPlainWithSkipInStep() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // data[i] is the low byte of i * 7; for example, data[40] is 280 - 256 = 24.
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MixOutputStream out = new MixOutputStream(bytes);
        // A single-byte write followed by an array write, so both write paths must advance the
        // same position.
        out.write(data[0]);
        out.write(data, 1, data.length - 1);
        out.flush();
        byte[] mixed = bytes.toByteArray();
        assertEquals(0x43, mixed[0]);
        // This only shows that the output is not the plain input; the exact mixed bytes are
        // checked just through the round trip.
        assertFalse(Arrays.equals(data, mixed));

        MixInputStream in = new MixInputStream(new ByteArrayInputStream(mixed));
        assertEquals(0, in.read());
        byte[] part = new byte[1499];
        new DataInputStream(in).readFully(part);
        assertArrayEquals(Arrays.copyOfRange(data, 1, 1500), part);
        // skip must advance the position the same way reading would: after 1 + 1499 bytes read and
        // 500 skipped, the next byte is data[2000].
        assertEquals(500, in.skip(500));
        byte[] rest = new byte[1000];
        new DataInputStream(in).readFully(rest);
        assertArrayEquals(Arrays.copyOfRange(data, 2000, 3000), rest);
        // End of stream comes after exactly 3000 bytes, so skip consumed bytes and added none.
        assertEquals(-1, in.read());
    }

    @Test
    public void plainModeSocketSendsAndReadsMixedBytes() throws Exception {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            // Mode "no" gives an unencrypted socket; the rest of the test shows that its streams
            // still mix.
            Socket client = new MixClientSocketFactory("no", null, null).createSocket("127.0.0.1", ss.getLocalPort());
            Socket server = ss.accept();
            byte[] ping = "ping\n".getBytes("UTF-8");
            // each call gives the same stream, so the second write goes on counting from the first
            client.getOutputStream().write(ping, 0, 2);
            client.getOutputStream().write(ping, 2, ping.length - 2);
            client.getOutputStream().flush();

            byte[] raw = new byte[ping.length];
            new DataInputStream(server.getInputStream()).readFully(raw);
            assertFalse(Arrays.equals(ping, raw));
            byte[] plain = new byte[ping.length];
            // A fresh MixInputStream counts from zero, so it decodes the bytes only if the
            // client's two writes continued one count.
            new DataInputStream(new MixInputStream(new ByteArrayInputStream(raw))).readFully(plain);
            assertArrayEquals(ping, plain);

            byte[] pong = "pong\n".getBytes("UTF-8");
            // The server mixes its own reply, which the client's wrapped input stream must decode
            // back to plain text.
            OutputStream answer = new MixOutputStream(server.getOutputStream());
            answer.write(pong);
            answer.flush();
            byte[] read = new byte[pong.length];
            new DataInputStream(client.getInputStream()).readFully(read);
            assertArrayEquals(pong, read);
            client.close();
            server.close();
        } finally {
            ss.close();
        }
    }
}
