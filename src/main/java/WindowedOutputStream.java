/*
 * Passes every byte to the wrapped stream, updates a Crc32 over it, and keeps a copy in a 1 MiB
 * history buffer. writeRepeated copies earlier output forward as length and distance
 * back-references, through the same single-byte path, so the checksum covers the copies too. When
 * the buffer fills, the wrapped stream is flushed and the newest 32 KiB are moved to the front, so
 * distances up to 32 KiB stay valid.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class WindowedOutputStream extends OutputStream {
	
	private OutputStream out;
	private byte[] buffer = new byte[0x100000]; //includes last 32k from previous operation
	private int position = 0;
	private Crc32 checksum = new Crc32();
	
	WindowedOutputStream(OutputStream out) {
		
		this.out = out;
	}
	
	public final void write(byte[] tmp) throws IOException {
		
		for (int i = 0; i < tmp.length; ++i) {
			
			// Widens to 0..255, e.g. (byte) 0xF0 becomes 240 rather than -16.
			int nb = tmp[i];
			
			if (nb < 0) {
			
				nb = 0xff & nb;
			}
			
			write(nb);
		}
	}
	
	public final void write(int nb) throws IOException {
		
		out.write(nb);
		checksum.update(nb);
		
		buffer[position] = (byte) nb;
		
		// On filling index 1048575, bytes 1015808..1048575 move to 0..32767 and writing resumes at
		// 32768.
		if (position == buffer.length - 1) {
			
			out.flush();
			
			System.arraycopy(buffer, buffer.length - 0x8000, buffer, 0, 0x8000);
			position = 0x8000;
			
		} else {
		
			++position;
		}
	}
	
	public final void close() throws IOException {
		
		// OutputStream.close does nothing, so the wrapped stream is only flushed here, not closed.
		out.flush();	
		buffer = null;
		
		System.gc();
		
		super.close();
	}
	
	public final void writeRepeated(int length, int offset) throws IOException {
		
		// The offset counts back from the next write position and may reach only bytes still held
		// in the buffer.
		if (offset < 1 || offset > position || length < 0) {
			
			throw new IOException("Invalid back-reference");
		}
		
		// When length exceeds offset, the pattern repeats, e.g. history "ab" with offset 2 and
		// length 5 gives two copies plus one byte: "ababa".
		final byte[] tmp = new byte[length > offset ? offset : length];
		
		System.arraycopy(buffer, position - offset, tmp, 0, tmp.length);
		
		if (length <= offset) {
			
			write(tmp);
			return;
		}
			
		final int reps = length / offset;
		final int rem = length % offset;
		
		for (int p = 0; p < reps; ++p) {
			
			write(tmp);
		}
		
		for (int p = 0; p < rem; ++p) {
			
			int nb = tmp[p];
			
			if (nb < 0) {
			
				nb = 0xff & nb;
			}
			
			write(nb);
		}
	}
	
	public final long getChecksum() {
		
		return checksum.getValue();
	}
}
