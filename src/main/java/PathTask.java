/*
 * Lists the browser's current path on its own thread and hands the entries back to it; a
 * SecurityException stops the browser, while an IOException is only printed.
 */
import java.io.IOException;
import java.util.Enumeration;

final strictfp class PathTask extends Thread
{
	private final FileBrowserCanvas browser;
	
	PathTask(FileBrowserCanvas browser)
	{
		this.browser = browser;
	}
	
	public final void run()
	{
		try
		{
			Enumeration structure = FileBrowserCanvas.fileStructureOf(browser).listEntries(FileBrowserCanvas.pathOf(browser));
			browser.loadEntries(structure);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		catch (SecurityException se)
		{
			browser.onSecurityStop();
		}
	}
}
