/**
 * Checked exception for application errors, with an optional message.
 */
public class AppException extends Exception
{
    public AppException()
    {
    }

    public AppException(String msg)
    {
        super(msg);
    }
}
