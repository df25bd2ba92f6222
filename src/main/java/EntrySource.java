import java.io.IOException;
import java.util.Enumeration;

/**
* Класс для получения имен дочерних объектов файлового пути.
*/
public abstract strictfp class EntrySource
{
	/**
	* Возвращает список дочерних файлов и папок заданного пути.
	* Имена папок оканчиваются символом слеша.
	*/
	public abstract Enumeration listEntries(String path) throws IOException;
}
