/*
 * Compresses sample data with java.util.zip.Deflater in raw mode, appends four trailer bytes, and
 * passes the result to DeflateDecoder.inflate. Each case checks that the output matches the input,
 * that the returned value equals the input's CRC-32, and that exactly the trailer is left in the
 * stream. The first block type is checked too, so that stored, fixed and dynamic blocks are each
 * known to be decoded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

public class DeflateDecoderTest
{
	/**
	 * Inflates raw DEFLATE data, first deflated with the given flush, followed by a trailer;
	 * checks the output and that the trailer is left unread.
	 */
	static void assertInflates(byte[] data, int level, int flush, int firstBlockType) throws Exception
	{
		// The true argument drops the zlib header and checksum, leaving bare DEFLATE data.
		Deflater deflater = new Deflater(level, true);
		deflater.setInput(data);
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		// Only this first call uses the given flush; with SYNC_FLUSH the data so far is closed off
		// before finish() adds the last block.
		compressed.write(buffer, 0, deflater.deflate(buffer, 0, buffer.length, flush));
		deflater.finish();
		while (!deflater.finished())
			compressed.write(buffer, 0, deflater.deflate(buffer));
		// The low bits of the first byte give the first block's type: for 0x03, (3 >> 1) & 3 is 1,
		// a fixed block.
		assertEquals(firstBlockType, (compressed.toByteArray()[0] >> 1) & 3);
		compressed.write(new byte[] { 'P', 'K', 7, 8 });

		ByteArrayInputStream in = new ByteArrayInputStream(compressed.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long checksum = DeflateDecoder.inflate(in, out);
		assertArrayEquals(data, out.toByteArray());
		CRC32 crc = new CRC32();
		crc.update(data);
		assertEquals(crc.getValue(), checksum);
		// The decoder must stop at the end of the final block and not read ahead into the four
		// trailer bytes.
		assertEquals(4, in.available());
	}

	@Test
	public void decodesStoredFixedAndDynamicBlocks() throws Exception
	{
		assertInflates("stored as it is".getBytes(), Deflater.NO_COMPRESSION, Deflater.NO_FLUSH, 0);
		assertInflates("fixed codes, fixed codes, fixed".getBytes(), Deflater.DEFAULT_COMPRESSION, Deflater.NO_FLUSH, 1);
		assertInflates(ExtractTest.text("dynamic Huffman codes ", 300), Deflater.DEFAULT_COMPRESSION, Deflater.NO_FLUSH, 2);
		// a flush ends its blocks with an empty stored block
		assertInflates("flushed, then finished".getBytes(), Deflater.DEFAULT_COMPRESSION, Deflater.SYNC_FLUSH, 1);
	}

	@Test
	public void decodesAStreamOfManyBlocksLongerThanTheWindowAndTheBuffer() throws Exception
	{
		// text with far back-references, then random bytes that are stored: about 1.3 MiB in all
		Random random = new Random(3);
		// The first 1,000,000 bytes repeat a 2000-line phrase with roughly one byte in 50 replaced
		// at random, and the last 300,000 bytes are all random.
		byte[] data = new byte[1300000];
		byte[] phrase = ExtractTest.text("a phrase that comes back ", 2000);
		for (int i = 0; i < 1000000; i++)
			data[i] = random.nextInt(50) == 0 ? (byte) random.nextInt(256) : phrase[i % phrase.length];
		byte[] tail = new byte[data.length - 1000000];
		random.nextBytes(tail);
		System.arraycopy(tail, 0, data, 1000000, tail.length);
		assertInflates(data, Deflater.DEFAULT_COMPRESSION, Deflater.NO_FLUSH, 2);
	}
}
