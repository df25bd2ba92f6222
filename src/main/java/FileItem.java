public class FileItem {

	int type;
	String path;
	long size, modified;
	
	FileItem() {}
	public FileItem(String path){
		this.path = path;
	}
	
}
