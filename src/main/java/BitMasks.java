/**
 * powerOfTwo doubles 1 x times, so 3 gives 8; lowBitMask shifts in x one-bits, so 3 gives 7.
 */
public final strictfp class BitMasks
{
	private BitMasks() {}
	
	public static int powerOfTwo(int x)
	{
		int result = 1;
		for (int i = 0; i < x; i++)
			result += result;
		
		return result;
	}
	
	public static int lowBitMask(int bits)
	{
		int mask = 0;
		
		for (int i = 0; i < bits; i++)
		{
			mask = mask << 1;
			mask += 1;
		}
		
		return mask;
	}
}
