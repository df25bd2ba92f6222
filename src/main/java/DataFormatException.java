/**
 * A final AppException subclass whose constructors pass an optional message to the parent.
 */
public final class DataFormatException extends AppException {

	public DataFormatException() {
	
		super();
	}
	
	public DataFormatException(String message) {
		
		super(message);
	}
}
