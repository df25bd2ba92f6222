import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Класс для управления данными zip-архива.
*/
public final strictfp class ZipArchive
{
	private FileTree entries;
	private String path;
	
	/**
	* Этот конструктор используется для чтения данных из файла с диска.
	* @param path путь к файлу в файловой системе телефона.
	*/
	public ZipArchive(String path) throws IOException, AppException
	{
		this.path = path;
		// Reading runs on a separate thread while this constructor waits in join(). Errors kept by
		// the reader are rethrown here, I/O errors first.
		ArchiveReader reader = new ArchiveReader(this, path);
		reader.start();
		try
		{
			reader.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		if (ArchiveReader.getIoError(reader) != null)
			throw ArchiveReader.getIoError(reader);
		if (ArchiveReader.getReadError(reader) != null)
			throw ArchiveReader.getReadError(reader);
	}
	
	public ZipArchive()
	{
		entries = new FileTree();
	}
	
	public final FileTree getEntries()
	{
		return entries;
	}
	
	/**
	* Извлекает файл из архива в заданную папку.
	*/
	public final void extractTo(String path, String toFolder) throws IOException, AppException
	{
		ZipEntryExtractor extractor = new ZipEntryExtractor(this, path, toFolder);
		extractor.start();
		try
		{
			extractor.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		if (extractor.getIoError() != null)
			throw extractor.getIoError();
		if (extractor.getRunError() != null)
			throw extractor.getRunError();
	}

	static final long readUInt32(InputStream stream) throws IOException
	{
		long value = 0;
		
		// Little-endian: bytes 50 4B 03 04 give 0x04034B50. A long keeps values above 0x7FFFFFFF
		// positive.
		value |= stream.read() & 0xFF;
		value |= (stream.read() & 0xFFL) << 8; //*256
		value |= (stream.read() & 0xFFL) << 16; //*256^2
		value |= (stream.read() & 0xFFL) << 24; //*256^3
		
		return value;
	}
	
	/**
	 * Two bytes, low byte first: 50 4B give 0x4B50.
	 */
	static final int readUInt16(InputStream in) throws IOException
	{
		int value = 0;
		
		value |= in.read() & 0xff;
		value |= in.read() << 8; //*256
		
		return value;
	}
	
	/**
	 * These static accessors let the reader thread reach private fields.
	 */
	static FileTree setEntries(ZipArchive archive, FileTree entries) {
		return archive.entries = entries;
	}
	
	static FileTree entriesOf(ZipArchive archive) {
		return archive.entries;
	}
	
	static String getPath(ZipArchive archive) {
		return archive.path;
	}
	
	static void copyBytes(ZipArchive archive, InputStream inputStream, OutputStream destination, long bytesToRead)
			throws IOException {
		/*
		* Копируем данные из потока в выходной поток порциями
		* не более 256 КБ, пока не будет скопировано bytesToRead байт.
		*/
		long bytes = bytesToRead;
		int buffer_size;
		while (bytes > 0)
		{
			// Stops early when the stream ends before bytesToRead bytes have been copied.
			buffer_size = (bytes > 262144) ? 262144 : (int) bytes;
			byte[] buffer = new byte[buffer_size];
			int read = inputStream.read(buffer); //читаем из файла
			if (read < 0)
				break;
			bytes -= read;
			destination.write(buffer, 0, read); //пишем байты на диск
			destination.flush();
			System.gc(); //Вызываем сборщик мусора, чтобы освободить память
		}
	}
}
