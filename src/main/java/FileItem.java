/**
 * Plain holder of a path with type, size, time, compressed size and header offset fields.
 */
public class FileItem {

	int type;
	String path;
	long size, modified;
	long compressedSize, headerOffset;
	
	FileItem() {}
	public FileItem(String path){
		this.path = path;
	}
	
}
