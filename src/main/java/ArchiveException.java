/**
 * Archive-level error; the no-argument constructor leaves the message unset.
 */
public final strictfp class ArchiveException extends AppException
{
	/**
	* Создает новое исключение без сообщения об ошибке.
	*/
	public ArchiveException()
	{
	}
	
	/**
	* Создает новое исключение с заданным сообщением об ошибке.
	*/
	public ArchiveException(String message)
	{
		super(message);
	}
}
