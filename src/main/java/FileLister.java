import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * FileLister is an Entry source that generates directory content on-demand.
 */
public final class FileLister extends EntrySource
{
    private FileConnection connection = null;

    public Enumeration listEntries(String path)
    {
        Enumeration entries = null;

        System.out.println("Getting dir content: " + path);

        try
        {
            // The root path has no file URL, so the registered roots serve as its entries.
            if (path.equals("/"))
                entries = FileSystemRegistry.listRoots();

            else
            {
                if (connection == null)
                        connection = (FileConnection) Connector.open("file://" + path, Connector.READ);

                if (connection != null)
                    entries = connection.list();
            }
        }
        catch(Throwable e)
        {
            // errors are ignored; whatever was listed so far is returned
        }
        finally
        {
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }

            // Cleared so the next call opens a connection for its own path instead of keeping this
            // closed one.
            connection = null;
        }

        return entries;
    }

    /**
     * Recursively deletes the contents of the given directory.
     * @param url
     */
    public static void deleteRecursive(String url) throws IOException
    {
        FileConnection c = null;

        try
        {
            c = (FileConnection)Connector.open(url);

            Enumeration entries = c.list();

            while(entries.hasMoreElements())
            {
                FileConnection tmp = null;

                try
                {
                    // Subdirectory names from list end in '/', so appending the name forms the
                    // child URL.
                    tmp = (FileConnection)Connector.open(url + entries.nextElement());

                    // The subdirectory is emptied first, because a directory must be empty before
                    // delete succeeds.
                    if (tmp.isDirectory())
                        deleteRecursive(tmp.getURL());

                    tmp.delete();
                }
                finally
                {
                    if (tmp != null)
                        tmp.close();
                }
            }
        }
        finally
        {
            if (c != null)
                c.close();
        }
    }
}
