public abstract strictfp class IntArrays
{
	/**
	 * Runs from the end so each sum reads unchanged inputs: {1,2,3} with offset 0 gives {1,3,6}.
	 */
	public static final void prefixSum(int[] array, int offset)
	{
		for (int i = array.length - 1; i >= 0; i--) //для каждого элемента
		{
			for (int j = 0; j < i; j++) //складываем все предыдущие
				array[i] += array[j];
			array[i] += offset; //и прибавляем смещение
		}
	}
}
