import java.io.IOException;
import java.util.Vector;

public final class FileTreeBuilder {
	
	public static void addFileItems(FileTree tree, String basePath, String[] entries, String startPath) throws IOException {
		
		// skips the "file://" prefix, the start path and the separator after it
		for (int i = 0, prefixLength = startPath.length() + 8; i < entries.length; ++i) {
			
			final String entry = entries[i];
			String path = basePath + entry.substring(prefixLength);
			
			tree.addEntry(new FileItem(path));
			
			if (entries[i].endsWith("/")) {
				
				try {
					
					Vector tmpSet = new Vector();

					// Joining the loader means tmpSet is complete before the recursion; an
					// interrupt skips that directory's children.
					Thread loader = new DirLoader(entries[i], tmpSet);
					loader.start();
					loader.join();
					
					if (tmpSet.size() != 0) {
					
						String[] tmp = new String[tmpSet.size()];
						tmpSet.copyInto(tmp);
						
						addFileItems(tree, basePath, tmp, startPath);
					}
					
				} catch (InterruptedException ex) {
					
					ex.printStackTrace();
				}
			}
		}
	}
}
