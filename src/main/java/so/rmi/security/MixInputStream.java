package so.rmi.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Mix bit in file
 *
 */
public class MixInputStream extends FilterInputStream {
	private final InputStream in;
	/**
	 * Byte position counter; only its low byte enters the XOR. It must start at the same value as
	 * in MixOutputStream, or decoding goes out of step.
	 */
	private int count=0x1234;


	public MixInputStream(InputStream in) {
		super(in);
		this.in = in;
	}

	/**
	 * Inverse of MixOutputStream.code. End of stream (-1) passes through without advancing the
	 * counter. Example: the first byte 0x43 decodes to 0x00.
	 */
	private int decode(int b) {
		if (b == -1) {
			return b;
		}
		// XOR with 0x42 runs only when bit 6 and bit 1 differ, so it swaps those two bits and
		// undoes itself.
		if ((b & 0x40) == 0) {
			// bit 6=0/bit 1!=0 => bit 6=1
			if ((b & 0x02) != 0) {
				b = b ^ 0x42;
			}
		}
		else {
			// bit 6=1/bit 1==0 => bit 6=0
			if ((b & 0x02) == 0) {
				b = b ^ 0x42;
			}
		}
		// rotate left 4 bit
		int result = (b & 0xF) << 4;
		result |= (b & 0xF0) >> 4;
		// XOR count
		result ^= count;
		// increase count
		count+=1;
		return result & 0xFF;
	}
	public synchronized int read() throws IOException {
		int b = in.read();
		return decode(b);
	}
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * mix/demix bytes
	 */
	public synchronized int read(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		int nBytes = in.read(b, off, len);
		// The counter advances only for bytes actually read.
		if (nBytes > 0) {
			for(int i=0; i<nBytes;++i) {
				b[off+i] = (byte) decode(b[off+i] & 0xFF);
			}
		}
		return nBytes;
	}

	/**
	 * Skipped bytes still advance the counter, so later bytes decode at the right position.
	 */
	public long skip(long n) throws IOException {
		long rval = super.skip(n);
		if (rval != 0) {
			// only the low byte of count is used, so truncating to int is enough
			count = (int) (count+rval);
		}
		return rval;
	}

}
