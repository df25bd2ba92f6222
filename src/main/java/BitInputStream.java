import java.io.IOException;
import java.io.InputStream;

/**
* Поток для побитового чтения бинарного файла.<br>
* Биты каждого байта читаются начиная с младшего.
*/
public final strictfp class BitInputStream extends InputStream
{
	/**
	* Исходный поток данных.
	*/
	private InputStream source;
	
	/**
	* Номер бита в байте, который читается.<br>
	* Если значение больше семи, то перед чтением бита
	* загружается следующий байт.
	*/
	private int bitPos = 0;
	
	/**
	* Дублирует последний прочитанный байт, чтобы не читать его
	* повторно при побитовом вводе.
	*/
	private int currentByte = 0;
	
	/**
	* Количество прочитанных байтов.
	*/
	private int byteCount = 0;
	
	/**
	* Создает новый входной поток из заданного.
	*/
	public BitInputStream(InputStream inputStream) throws IOException
	{
		// The first byte is preloaded, so currentByte always holds the byte whose bit at bitPos is
		// read next.
		source = inputStream;
		currentByte = inputStream.read();
	}

	/**
	* Считывает один бит из байта.
	*/
	public final int readBit() throws IOException
	{
		//читаем следующий байт, когда биты текущего закончились
		if (bitPos > 7)
		{
			currentByte = source.read();
			byteCount++;
			bitPos = 0;
		}
		
		// Bits come out least significant first: byte 0x06 gives 0, 1, 1, 0 and so on.
		int bit = (currentByte & BitMasks.powerOfTwo(bitPos)) >>> bitPos;
		bitPos++;
		
		return bit;
	}
	
	/**
	* Чтение набора из нескольких битов, наименьший бит
	* каждого байта приходится на младший номер набора, который
	* при этом совпадает с единицей результирующего числа
	* в том же порядке.
	*/
	public final int readBits(int count) throws IOException
	{
		if (count == 1)
			return readBit();
		
		if (count <= 8 - bitPos) //не надо читать новый байт
		{
			int bits = (currentByte >> bitPos) & BitMasks.lowBitMask(count);
			bitPos += count;
			return bits;
		}
		
		
		// Example: bitPos 5 and count 13 give 3 leading bits, 1 full byte and 2 trailing bits,
		// combined as trailing<<11 | middle<<3 | leading.
		int rightBitPadding = 8 - bitPos;
		int remainder = (count - rightBitPadding) % 8;
		int fullBytes = (count - rightBitPadding - remainder) / 8;
		
		int leadingBits = 0;
		if (rightBitPadding != 0) //байт начался
			leadingBits = (currentByte >>> bitPos) & 0xff;
		currentByte = source.read();
		byteCount++;
		bitPos = 0;
		
		int middleBits = 0;
		for (int i = 0; i < fullBytes; i++) //читаем целые байты
		{
			middleBits |= ((currentByte << (i << 3)) & BitMasks.lowBitMask((i + 1) << 3));
			currentByte = source.read();
			byteCount++;
		}
		
		int trailingBits = 0;
		if (remainder != 0) //у нас есть хвост
		{
			// After the loop currentByte is the byte holding the tail, and bitPos moves past the
			// tail bits from 0.
			trailingBits = currentByte & BitMasks.lowBitMask(remainder);
			bitPos += remainder;
		}
		
		return trailingBits << (rightBitPadding + (fullBytes << 3))
			 | middleBits << rightBitPadding
			 | leadingBits;
	}
	
	/**
	* Чтение битов в старшем порядке: первый прочитанный бит
	* становится старшим битом результата.
	*/
	public final int readBitsMsb(int count) throws IOException
	{
		// The first bit read becomes the highest: three bits 1, 0, 0 give 4. Deflate packs Huffman
		// codes this way.
		int bits = 0;
		for (int i = 0; i < count; i++)
			bits = bits << 1 | readBit();
		
		return bits;
	}
	
	/**
	* Считывает текущий байт и отбрасывает неотработанные биты.
	*/
	public final int read() throws IOException
	{
		// A partly read byte is discarded; the whole next byte is returned and the one after it is
		// preloaded.
		if (bitPos != 0) //требуется перейти к следующему байту
		{
			currentByte = source.read();
			byteCount++;
			bitPos = 0;
		}
		
		int result = currentByte;
		currentByte = source.read();
		byteCount++;
		return result;
	}
	
	/**
	* Читает заданное количество байтов данных.
	*/
	public final byte[] readBytes(int bytesToRead) throws IOException
	{
		// An unstarted current byte becomes the first byte of the block; a partly read one is
		// dropped.
		byte[] bytes = new byte[bytesToRead];
		int offset = 0;
		
		if (bitPos == 0) //текущий байт еще не начат
		{
			if (bytesToRead == 0) //пустой блок: текущий байт остается непрочитанным
				return bytes;
			bytes[0] = (byte) currentByte;
			bytesToRead--;
			offset++;
		}
		else
			bitPos = 0;
		
		source.read(bytes, offset, bytesToRead);
		byteCount += bytesToRead;
		
		bitPos = 8; //следующий байт читается, когда он понадобится
		
		return bytes;
	}
}
