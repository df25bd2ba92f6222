/*
 * Directory node whose children table maps entry names to nodes.
 */
import java.util.Hashtable;

/**
 * Represents a directory
 */
final class DirNode extends FileItem
{
    Hashtable children = new Hashtable();

    public DirNode(String path)
    {
        super(path);
    }
}
