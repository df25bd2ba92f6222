import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Deleting with the C key, through the running MIDlet. */
public class DeleteTest
{
	/** Presses the C key on the entry and answers the "Delete file" form. */
	static void delete(String entry, String answer) throws Exception
	{
		// Kept so the test can check that answering the form leads back to this browser.
		FileBrowserCanvas browser = Phone.browser();
		Phone.highlight(entry);
		Phone.key(Phone.CLEAR);
		assertEquals("Delete file", ((Form) Phone.current()).getTitle());
		// answer names the browser's field that holds the Yes or No command.
		Phone.command((Command) Phone.field(browser, answer));
		assertSame(browser, Phone.current());
	}

	@Test
	public void deletesFilesFoldersAndArchiveEntriesOnlyOnYes() throws Exception
	{
		Phone.start();
		File folder = new File(Phone.C, "del");
		for (String name : new String[] { "keep.txt", "gone.txt", "dir/a.txt", "dir/sub/b.txt" })
			Phone.write(new File(folder, name), name.getBytes());
		Phone.mainMenu(0);
		Phone.walk("c:/", "del/");

		delete("keep.txt", "noCommand");
		assertTrue(new File(folder, "keep.txt").exists());
		delete("gone.txt", "yesCommand");
		assertFalse(new File(folder, "gone.txt").exists());
		// The folder goes with everything it holds, including dir/sub/b.txt.
		delete("dir/", "yesCommand");
		assertFalse(new File(folder, "dir").exists());
		assertEquals(Arrays.asList("..", "keep.txt"), Phone.entries());

		// on ".." or in an empty list there is nothing to delete
		FileBrowserCanvas openBrowser = Phone.browser();
		Phone.highlight("..");
		Phone.key(Phone.CLEAR);
		assertSame(openBrowser, Phone.current());
		Phone.home();
		Phone.mainMenu(1);
		FileBrowserCanvas archiveBrowser = Phone.browser();
		// The new archive has no entries, so the C key opens no form.
		Phone.key(Phone.CLEAR);
		assertSame(archiveBrowser, Phone.current());

		CreateTest.newFolder("x");
		CreateTest.newFolder("y");
		Phone.choose("y/");
		CreateTest.newFolder("inner");
		Phone.choose("..");
		// Deleting the archive folder y/ takes inner/ with it, leaving only x/.
		delete("y/", "yesCommand");
		assertEquals(Arrays.asList("x/"), Phone.entries());
		delete("x/", "noCommand");
		assertEquals(Arrays.asList("x/"), Phone.entries());

		// once the last entry is gone the select key has nothing to act on, though adding turned it on
		Phone.options("Добавить");
		Phone.walk("c:/", "del/");
		Phone.choose("keep.txt");
		delete("keep.txt", "yesCommand");
		delete("x/", "yesCommand");
		Phone.key(Phone.SELECT);
		assertSame(archiveBrowser, Phone.current());
	}
}
