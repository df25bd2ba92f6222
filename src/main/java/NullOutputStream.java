import java.io.OutputStream;

/**
* Поток вывода, отбрасывающий все записываемые в него данные.
*/
public final strictfp class NullOutputStream extends OutputStream
{
	public NullOutputStream()
	{
	}
	
	/**
	 * Lets ArchiveReader inflate data only to find where it ends.
	 */
	public final void write(int data)
	{
		//данные отбрасываются
	}
}
