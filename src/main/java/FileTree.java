import java.util.Enumeration;
import java.util.Vector;

/**
 * A directory tree data structure for the file system.
 */
public final class FileTree extends EntrySource
{
    // Root node
    private DirNode root = new DirNode("/");

    // Queue to record all the file paths in the order in which they've been received.
    private FifoQueue pending = new FifoQueue();

    // total number of files loaded
    private int count;

    /**
     * Builds the tree without queuing paths in pending; count includes repeated items.
     */
    FileTree(Vector fileList)
    {
        Enumeration e = fileList.elements();

        while (e.hasMoreElements())
        {
            count++;

            FileItem item = (FileItem)e.nextElement();

            insert(item);
        }
    }

    FileTree()
    {
    }

    public Enumeration listEntries(String path)
    {
        DirNode tmp = root;

        int count = 1;
        String token = "";

        // getSegment returns "" once the levels run past the last segment, which ends the walk.
        while(!(token = getSegment(path, count)).equals(""))
        {
            if (!tmp.children.containsKey(token))
                throw new InvalidIndexException();

            tmp = (DirNode)tmp.children.get(token);

            count++;
        }

        // Keys are child names, with directories ending in '/'.
        return tmp.children.keys();
    }

    /**
     * Inserts a file path into the directory tree.
     * @param item
     */
    private void insert(FileItem item)
    {
        DirNode tmp = root;
        StringBuffer buff = new StringBuffer();

        int currLevel = 1;

        while(true)
        {
            String token = getSegment(item.path, currLevel);

            // buff collects the segments so each new DirNode gets its path without the leading
            // '/', e.g. "/usr/bin/ls" creates "usr/" and "usr/bin/".
            buff.append(token);

            if (token.equals(""))
                return; // exit when all segments of a path have been processed

            try
            {
                // Inserting the same file path again replaces the earlier item under that key.
                if (!token.endsWith("/"))
                {
                    // a segment that does not end with a '/' is a file
                    tmp.children.put(token, item);
                    return;
                }

                else if (tmp.children.containsKey(token))
                    // if the temp node contains the token, push tmp to the token's node
                    // equivalent to: cd token
                    tmp = (DirNode)tmp.children.get(token);

                else
                {
                    // temp doesn't contain a node for the directory
                    DirNode aux = new DirNode(buff.toString());
                    tmp.children.put(token, aux);

                    tmp = aux;
                }
            }
            catch(NullPointerException e)
            {
                throw new InvalidIndexException();
            }

            currLevel++;
        }
    }

    /**
     * Adds a FileItem to the tree. The basic premise of this algorithm
     * is that in a tree, each node, except the leaf nodes, represents
     * a sub-directory, while all leaf nodes represent files. This way if
     * a new item is inserted it would always appear at the level corresponding
     * to the number of segments in its relative path.
     *
     * Thus: the node for File 1 below would appear at level 4
     * /usr/bin/some_stuff/File1
     *
     * while the node for File 2 below would appear at level 2
     * /media/File2
     *
     * @param item The item to insert
     */
    public void addEntry(FileItem item)
    {
        // If insert throws, the path is not recorded in pending.
        insert(item);

        pending.addElement(item.path);
    }

    /**
     * Extracts a specific segment of a path based on the level.
     * Example:
     *
     * If given the path /usr/bin/sparrow and requested for segment 3,
     * the method below will return "sparrow"
     *
     * @param path The path to extract the segment from
     * @param levels The level at which the current segment is.
     * @return the segment of the path
     */
    private static String getSegment(String path, int levels)
    {
        // Levels count from 1.
        if (levels < 1)
            throw new IllegalArgumentException("Level cannot be less than 1");

        // always operate on a local copy of the path
        String str = path.toString();

        // make sure that the path starts with /
        if (!str.startsWith("/"))
            str = "/".concat(str);

        // For "/usr/bin/ls", level 1 gives "usr/", level 2 "bin/", level 3 "ls" and level 4 "". A
        // trailing '/' makes the level after it "".
        int currLevel = 0;
        int start = 0, end = 0;

        // use a sliding-window algorithm to extract a path segment
        while(currLevel < levels)
        {
            int mid = str.indexOf("/", end + 1);

            // if the last "/" char hasn't been reached
            if (mid != -1)
            {
                start = end;
                end = mid;

                currLevel++;
            }
            else if (currLevel == levels - 1)
            {
                start = end;
                // end is the index of a '/', so it becomes the last index and the final segment
                // runs to the end of the string.
                end = end < str.length()  ? str.length() - 1: str.length();
                break;
            }
            else
            {
                // Fewer segments than requested; callers treat "" as the end of the path.
                return "";
            }
        }

        return str.substring(start + 1, end + 1);// omit the leading '/'
    }

    /**
     * Removes a file, or a directory with all its contents, from the tree.
     * @param path The path of the item to remove
     */
    public void removeEntry(String path)
    {
        // Starting the search at length - 2 skips a directory's trailing '/': "/usr/bin/" yields
        // parent "/usr/" and name "bin/", and "/usr/bin/ls" yields "/usr/bin/" and "ls".
        int nameStart = path.lastIndexOf('/', path.length() - 2) + 1;

        ((DirNode)find(path.substring(0, nameStart))).children.remove(path.substring(nameStart));
    }

    public FileItem find(String path)
    {
        DirNode tmp = root;

        int count = 1;
        String token = "";

        while(!(token = getSegment(path, count)).equals(""))
        {
            // Returns at the first file segment, ignoring later segments; a missing file gives
            // null, while a missing directory throws.
            if (!token.endsWith("/"))
                return (FileItem)tmp.children.get(token);

            if (!tmp.children.containsKey(token))
                throw new InvalidIndexException();

            tmp = (DirNode)tmp.children.get(token);

            count++;
        }

        return tmp;
    }
}
