public final class NamedNode extends AppException {

	public NamedNode() {
	
		super();
	}
	
	public NamedNode(String message) {
		
		super(message);
	}
}
