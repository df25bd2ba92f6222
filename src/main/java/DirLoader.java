/*
 * Background thread that lists one directory read-only and appends each entry's full URL, formed
 * as the directory URL plus the entry name, to a shared Vector.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DirLoader extends Thread
{
    private final String url;
    private final Vector results;

    public DirLoader(String url, Vector results) {
        this.url = url;
        this.results = results;
    }

    public void run()
    {
        try
        {
            FileConnection c = (FileConnection)Connector.open(url, Connector.READ);
            Enumeration e = c.list();

            while(e.hasMoreElements())
                results.addElement(url + e.nextElement());

            c.close();
        }
        catch(IOException e)
        {
            // On failure the trace is printed and results keeps any entries already added.
            e.printStackTrace();
        }
    }
}
