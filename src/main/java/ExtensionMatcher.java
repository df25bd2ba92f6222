/**
* Класс для поиска расширения файла в массиве расширений.
*/
public abstract strictfp class ExtensionMatcher
{
	/**
	* Возвращает номер расширения в массиве <b>extensions</b>
	* или -1, если его там нет. Регистр букв не учитывается.
	*/
	public static int find(String extension, String[] extensions)
	{
		for (int i = 0; i < extensions.length; i++)
			if (extensions[i].equalsIgnoreCase(extension))
				return i;
		return -1;
	}
}
