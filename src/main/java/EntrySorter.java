import java.util.Enumeration;
import java.util.Vector;

/**
* Класс для сортировки списка строк по алфавиту и их <br>
* последующей группировки по расширению.
*/
public abstract strictfp class EntrySorter
{
	/**
	* Сортирует вектор строк в алфавитном порядке по возрастанию.
	*/
	public static void sortStrings(Vector vector)
	{
		// Exchange sort in place, O(n²). compareTo orders by UTF-16 code, so "B" sorts before "a".
		String element1, element2;
		for (int i = 0; i < vector.size(); i++)
			for (int j = i + 1; j < vector.size(); j++)
			{
				try
				{
					element1 = (String) vector.elementAt(j);
					element2 = (String) vector.elementAt(i);
				}
				catch (ClassCastException cce) //вектор содержит не только строки
				{
					throw new IllegalArgumentException("Vector contains non-String elements");
				}
				
				if (element1.compareTo(element2) < 0)
				{
					vector.setElementAt(element1, i);
					vector.setElementAt(element2, j);
				}
			}
	}
	
	/**
	* Группировка элементов по расширению с предварительной
	* сортировкой в алфавитном порядке.<br>
	* Группы добавляются в вектор в порядке следования расширений
	* в массиве <b>extensions</b>.<br>Возвращаемый массив содержит
	* длины сформированных групп в том же порядке.<br>
	* Элементы, расширение которых не обнаружено в <b>extensions</b>,
	* сортируются и добавляются в конец вектора.<br>
	* Внимание: элементы вектора должны иметь тип <b>String</b>.
	*/
	public static int[] groupByExtension(Vector entries, String[] extensions, boolean leaveOthers)
	{
		String cursor;
		int type;
		int extensionLen;
		
		int[] groupLengths = new int[extensions.length];
		Vector others = new Vector();
		Vector[] groups = new Vector[extensions.length];
		Enumeration i = entries.elements();
		
		while (i.hasMoreElements()) //фильтрация по типу
		{
			try
			{
				cursor = (String) i.nextElement();
				if (extensions == null)
					type = -1;
				else
				{
					// Example: "a.zip" gives 5-1-1 = 3, so "zip" is matched. A trailing dot gives
					// 0 and the entry goes to others. With no dot, the whole name is matched.
					extensionLen = cursor.length() - cursor.lastIndexOf('.') - 1;
					type = (extensionLen < 1) ? -1
						: ExtensionMatcher.find(cursor.substring(cursor.length() - extensionLen, cursor.length()), extensions);
				}
				
				if (type == -1)
					others.addElement(cursor);
				else
				{
					if (groups[type] == null)
						groups[type] = new Vector();
					groups[type].addElement(cursor);
				}
			}
			catch (ClassCastException cce) //вектор содержит не только строки
			{
				throw new IllegalArgumentException("Vector contains non-String elements");
			}
		}
		
		// The caller's vector is refilled: groups in extensions order, then the rest.
		entries.removeAllElements();
		
		for (int j = 0; j < groups.length; j++)
		{
			if (groups[j] == null) //никаких файлов этого типа нет
			{
				groupLengths[j] = 0;
				continue;
			}
			sortStrings(groups[j]);
			groupLengths[j] = groups[j].size();
			for (Enumeration k = groups[j].elements(); k.hasMoreElements();)
				entries.addElement(k.nextElement());
		}
		
		sortStrings(others);
		
		for (Enumeration n = others.elements(); n.hasMoreElements();)
			entries.addElement(n.nextElement());
		
		// Group j starts at the sum of the earlier lengths, which lets the caller find its bounds.
		return groupLengths;
	}
}
