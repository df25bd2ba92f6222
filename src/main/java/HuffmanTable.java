/**
* Класс для генерации и хранения таблицы кодов Хаффмена.<br>
* Коды строятся по массиву длин кодов так же, как в формате deflate.
*/
public final strictfp class HuffmanTable
{
	/**
	* <b>codeLengths</b> - это массив длин кодов, где адрес
	* массива (начиная с нуля) соответствует коду, а значение -
	* длине этого кода.<br>
	* Длина нулевая, если кода с таким адресом нет.<br>
	* <b>codes</b> хранит значения кодов.
	*/
	private int[] codes;
	private byte[] codeLengths;
	
	/**
	* Длина самого длинного кода в таблице.
	*/
	private byte maxLength = 0;
	private int minLength;

	/**
	* Создает таблицу Хаффмена по массиву длин кодов.<br>
	* @param codeLengths массив длин кодов, где нулевые элементы
	* обозначают отсутствие кода с таким адресом.
	*/
	HuffmanTable(byte[] codeLengths)
	{
		// The caller's array is kept, not copied. Codes of unused symbols stay -1.
		this.codeLengths = codeLengths;
		codes = new int[codeLengths.length];
		for (int i = 0; i < codes.length; i++)
			codes[i] = -1;
		// countLengths runs first because it sets maxLength, which assignCodes and findMinLength
		// depend on.
		assignCodes(countLengths());
		findMinLength();
	}
	
	private HuffmanTable(){}
	
	/**
	* Присваивает значения кодам в соответствии с их длинами.
	* @param counts количество кодов каждой длины.
	*/
	private void assignCodes(int[] counts)
	{
		int[] ties = new int[maxLength + 1];
		System.arraycopy(counts, 1, ties, 1, ties.length - 1); //количества кодов каждой ненулевой длины
		
		int code = 0;
		
		int[] nextCode = new int[maxLength + 1];
		
		for (byte i = 1; i <= maxLength; i++)
		{
			// Canonical codes as in deflate: lengths {2,1,3,3} give nextCode 0, 2 and 6, so the
			// symbols get 10, 0, 110 and 111. Index 0 of ties stays 0, so unused symbols shift
			// nothing.
			code = (code + ties[i - 1]) << 1;
			nextCode[i] = code;
		}
		
		for (int i = 0; i < codes.length; i++)
		{
			byte len;
			if ((len = codeLengths[i]) != 0)
			{
				codes[i] = nextCode[len];
				nextCode[len]++;
			}
		}
	}
	
	/**
	* Подсчитывает количество кодов каждой длины и находит
	* максимальную длину.
	* @return количество кодов для каждой длины.
	*/
	private int[] countLengths()
	{
		// 32 slots accept lengths up to 31.
		int[] count = new int[32];
		
		for (int i = 0; i < codeLengths.length; i++)
		{
			byte len;
			if ((len = codeLengths[i]) != 0)
				count[len]++;
			if (len > maxLength)
				maxLength = len;
		}
		return count;
	}
	
	/**
	* Находит в массиве длин кодов самый маленький
	* ненулевой элемент.
	*/
	private void findMinLength()
	{
		// With all lengths zero, both minimum and maximum stay 0.
		minLength = maxLength;
		
		for (int i = 0; i < codeLengths.length; i++)
		{
			if (codeLengths[i] == 0)
				continue;
			
			if (codeLengths[i] < minLength)
				minLength = codeLengths[i];
		}
	}
	
	/**
	* Ищет в таблице символ с заданным кодом.
	* @param code двоичная строка, по которой ищется код.
	* @param codeLength длина двоичной строки.
	* @return номер найденного кода или -1, если
	* кода с таким значением и длиной нет.
	* @throws IllegalArgumentException длина кода должна быть доступной в таблице
	* (не меньше, чем минимальная, и не более максимальной).
	*/
	public final int findSymbol(int code, int codeLength)
	{
		// Lengths outside the table throw instead of returning -1. The scan is linear in the
		// alphabet size.
		if (codeLength < minLength || codeLength > maxLength)
			throw new IllegalArgumentException("No codes of such length");
		
		for (int i = 0; i < codeLengths.length; i++)
			if (codeLengths[i] == codeLength && codes[i] == code) {return i;}
		
		return -1;
	}
	
	public final int getMaxLength()
	{
		return maxLength;
	}
	
	public final int getMinLength()
	{
		return minLength;
	}
}
