/*
 * Client socket whose input and output streams are wrapped once in MixInputStream and
 * MixOutputStream and then handed back on every later call. Both wrappers are made lazily, under
 * the socket's lock, the first time each stream is asked for.
 */
package so.rmi.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Plain socket whose bytes are mixed. The same streams are returned on every call, so the byte
 * counters stay in step.
 */
public class MixSocket extends Socket {
	/**
	 * Null until the first getInputStream call; after that it always holds the same wrapper.
	 */
	private InputStream in;
	private OutputStream out;

	public MixSocket(String host, int port) throws IOException {
		super(host, port);
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		// If a new wrapper were made per call, a write split over two getOutputStream calls would
		// start counting again, which MixStreamTest's split write would catch.
		if (in == null) {
			in = new MixInputStream(super.getInputStream());
		}
		return in;
	}

	@Override
	public synchronized OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = new MixOutputStream(super.getOutputStream());
		}
		return out;
	}
}
