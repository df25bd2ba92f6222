/**
 * AppException subtype thrown when a zip header signature matches none of the expected records.
 */
public final strictfp class CorruptArchiveException extends AppException
{
	public CorruptArchiveException()
	{
		
	}
	
	public CorruptArchiveException(String message)
	{
		super(message);
	}
	
}
