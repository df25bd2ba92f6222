/**
* Класс для вычисления контрольной суммы данных по
* алгоритму CRC32.<br>
* Пример использования:<br>
* <pre>
*  Crc32 crc = new Crc32();
*  crc.update('a');
*  
*  assertEquals(crc.getValue(),0xe8b7be43L);
* </pre>
*/
public final strictfp class Crc32
{
	/**
	* Текущее значение контрольной суммы.
	*/
	private int crc = 0;
	
	/**
	* Таблица значений, используемая для ускорения вычисления
	* контрольной суммы.
	*/
	private static int[] crcTable = new int[256];
	
	/**
	 * Each entry is the CRC of one byte value, using the reflected polynomial 0xEDB88320 with low
	 * bits first.
	 */
	static
	{
		int c;
		for (int n = 0; n < 256; n++)
		{
			c = n;
			int k = 8;
			while (--k >= 0)
			{
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[n] = c;
		}
	}
	
	/**
	* Возвращает текущее контрольное значение суммы.
	*/
	public final long getValue()
	{
		return crc&0xffffffffL;
	}
	
	/**
	* Добавляет один байт к контрольной сумме.
	*/
	public final void update(int b)
	{
		// crc is kept inverted, so its initial 0 acts as the standard all-ones start value.
		int c = ~crc;
		crc = ~ (crcTable[(c ^ b)&0xff] ^ (c >>> 8));
	}
}
