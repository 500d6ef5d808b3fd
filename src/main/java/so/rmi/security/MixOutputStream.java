/*
 * Scrambles every written byte before passing it on: XOR with the low byte of a per-byte counter,
 * swap the nibbles, then exchange bits 6 and 1. MixInputStream's decode applies these steps in
 * reverse from the same starting counter, so the two stay in step only when bytes are read in the
 * order written.
 */
package so.rmi.security;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Mix bit in file
 *
 */
public class MixOutputStream extends FilterOutputStream {
	private int count=0x1234;
	private byte[] buf;

	public MixOutputStream(OutputStream out) {
		super(out);
		buf=new byte[1024];
	}
	/**
	 * With count 0x1234 and input 0x00: 0x00^0x34 is 0x34, the nibble swap gives 0x43, and bits 6
	 * and 1 are both set so nothing changes; the output is 0x43 and count becomes 0x1235.
	 */
	private int code(final int b) {
		int value = b & 0xFF;
		value = value ^ count;
		value = value & 0xFF;
		// rotate right 4 bit
		value = (value & 0xF) << 4 | (value & 0xF0) >> 4;

		// XOR with 0x42 runs only when bits 6 and 1 differ, which exchanges them.
		if ((value & 0x40) == 0) {
			// bit 6=0/bit 1!=0 => bit 6=1
			if ((value & 0x02) != 0) {
				value ^= 0x42;
			}
		}
		else {
			// bit 6=1/bit 1==0 => bit 6=0
			if ((value & 0x02) == 0) {
				value ^= 0x42;
			}
		}
		count++;
		return  value & 0xFF;
	}
	@Override
	public synchronized void write(int b) throws IOException {
		out.write(code(b));
	}
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		// Any negative term sets the sign bit of the OR; offset 2 and length 5 on a 4-byte array
		// give 4-7=-3 and throw.
		if ((off | len | (b.length - (len + off)) | (off + len)) < 0) {
			throw new IndexOutOfBoundsException();
		}
		while (len>0) {
			// Encodes at most 1024 bytes at a time into the reused buffer; the counter still
			// advances once per byte, as in single-byte writes.
			int min = Math.min(len, buf.length);
			for(int i=0;i<min;++i) {
				buf[i] = (byte) code(b[off+i]);
			}
			out.write(buf, 0, min);
			off += min;
			len -= min;
		}
	}

}
