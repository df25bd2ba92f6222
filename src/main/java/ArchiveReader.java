import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
* Класс для последовательного чтения zip-архива и формирования
* файлового дерева по его содержимому.
*/
final class ArchiveReader extends Thread
{
	private final String path;
	
	/**
	 * run() cannot throw checked exceptions, so failures are kept here and read by ZipArchive
	 * after join().
	 */
	private AppException readError;
	private IOException ioError;
	
	private final ZipArchive archive;
	
	public ArchiveReader(ZipArchive archive, String path)
	{
		this.archive = archive;
		this.path = path;
	}
	
	public final void run()
	{
		try
		{
			FileConnection in = (FileConnection) Connector.open(path, Connector.READ);
			InputStream stream = in.openInputStream();
			
			Vector centralEntries = new Vector();
			// Every zip record begins with a little-endian four-byte signature, and the loop
			// dispatches on it until the end record returns. At end of stream the reads yield
			// 0xFFFFFFFF, which falls to the default branch.
			int header = (int) ZipArchive.readUInt32(stream); //сигнатура первого хидера
			
			while (true)
				switch (header)
				{
					// Only central directory records create items; local headers and their file
					// data are skipped.
					case 0x02014b50: //запись центрального каталога
						boolean utf8Path = false;
						
						FileItem item = new FileItem();
						ZipArchive.readUInt16(stream); //версия создателя
						ZipArchive.readUInt16(stream); //версия для распаковки
						int flags = ZipArchive.readUInt16(stream);
						if ((flags & (1 << 11)) != 0) //проверяем бит 11 - признак utf-8
							utf8Path = true;
						// At this position the central record holds the compression method.
						item.type = ZipArchive.readUInt16(stream);
						ZipArchive.readUInt16(stream); //время
						ZipArchive.readUInt16(stream); //дата
						ZipArchive.readUInt32(stream); //crc32
						item.compressedSize = ZipArchive.readUInt32(stream);
						ZipArchive.readUInt32(stream); //исходный размер
						int pathLength = ZipArchive.readUInt16(stream);
						int extraLength = ZipArchive.readUInt16(stream);
						int commentLength = ZipArchive.readUInt16(stream);
						stream.skip(8); //номер диска и атрибуты
						item.headerOffset = ZipArchive.readUInt32(stream);
						byte[] buffer = new byte[pathLength];
						stream.read(buffer);
						item.path = new String(buffer, utf8Path ? "UTF8" : "ISO8859_1");
						stream.skip(extraLength);
						if (commentLength != 0)
						{
							buffer = new byte[commentLength];
							stream.read(buffer);
						}
						
						// Entries with an absolute path or a ".." segment are dropped, so no item
						// can point outside the extraction folder.
						if (isContainedPath(item.path))
							centralEntries.addElement(item);
						
						header = (int) ZipArchive.readUInt32(stream);
						break;
					
					case 0x04034b50: //локальный заголовок файла
						stream.skip(2); //версия для распаковки
						int generalBits = ZipArchive.readUInt16(stream);
						boolean hasDataDescriptor = (generalBits & (1 << 3)) != 0; //следует ли за данными дескриптор
						
						// Skips compression method, time, date and CRC (2+2+2+4 bytes).
						stream.skip(10);
						long compressedSize = ZipArchive.readUInt32(stream);
						
						stream.skip(4); //исходный размер
						
						int pathLen = ZipArchive.readUInt16(stream);
						int extraLen = ZipArchive.readUInt16(stream);
						stream.skip(pathLen + extraLen);
						
						if (hasDataDescriptor)
						{
							// When bit 3 is set the sizes in this header are zero, so the data
							// must be inflated just to find where it ends.
							DeflateDecoder.inflate(stream, new NullOutputStream());
							int nextHeader = (int) ZipArchive.readUInt32(stream);
							// The descriptor signature is optional. Without it, the four bytes
							// just read were the CRC and two sizes remain (8 bytes). With it, the
							// CRC and both sizes remain (12 bytes).
							if (nextHeader != 0x08074b50) //сигнатура дескриптора данных
								stream.skip(8);
							else
								stream.skip(12);
						}
						else //пропускаем только сжатое содержимое
							stream.skip(compressedSize);
						
						header = (int) ZipArchive.readUInt32(stream);
						break;
					
					case 0x05054b50: //цифровая подпись центрального каталога
						int length = ZipArchive.readUInt16(stream);
						stream.skip(length);
						header = (int) ZipArchive.readUInt32(stream);
						break;
					
					case 0x06054b50: //конец центрального каталога
						// The tree is built here, after every central record has been collected.
						ZipArchive.setEntries(archive, new FileTree(centralEntries));
						stream.skip(8); //номера дисков и количество записей
						ZipArchive.readUInt32(stream);
						ZipArchive.readUInt32(stream);
						int archiveCommentLength = ZipArchive.readUInt16(stream);
						if (archiveCommentLength != 0)
						{
							buffer = new byte[archiveCommentLength];
							stream.read(buffer);
						}
						stream.close();
						in.close();
						
						return;
					
					default:
						throw new CorruptArchiveException("Given file is either corrupt or not a zip archive");
				}
		}
		catch (CorruptArchiveException cae)
		{
			cae.printStackTrace();
			readError = cae;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			ioError = ioe;
		}
		catch (DataFormatException dfe)
		{
			dfe.printStackTrace();
			readError = dfe;
		}
	}
	
	/**
	* Проверяет, что путь записи относительный и не выходит
	* за пределы папки распаковки.
	*/
	private static boolean isContainedPath(String entryPath)
	{
		// Backslashes are normalised first so "..\x" is caught too. Example: "a/../b" fails on its
		// middle segment, while "dir/" passes.
		String p = entryPath.replace('\\', '/');
		if (p.startsWith("/"))
			return false;
		int start = 0;
		// "<=" also visits the empty segment after a trailing slash.
		while (start <= p.length())
		{
			int end = p.indexOf('/', start);
			if (end < 0)
				end = p.length();
			if (p.substring(start, end).equals(".."))
				return false;
			start = end + 1;
		}
		return true;
	}
	
	/**
	* Возвращает ошибку ввода-вывода, полученную при чтении архива.<br>
	* Если ошибки не было, то возвращается <b>null</b>.
	*/
	static IOException getIoError(ArchiveReader reader)
	{
		return reader.ioError;
	}
	
	/**
	* Возвращает ошибку, связанную с форматом архива.<br>
	* Если ошибки не произошло, то возвращается <b>null</b>.
	*/
	static AppException getReadError(ArchiveReader reader)
	{
		return reader.readError;
	}
}
