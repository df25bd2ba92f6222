/*
 * Builds a new archive's tree in the running MIDlet from files written to c:/src and checks the
 * archive browser's listing after each step. Setup runs once for the class; before each test the
 * harness backs out to the main menu, so both tests start from there while sharing the emulator
 * and its files. Adding goes through a second browser on the phone's roots, and choosing one file
 * or Finish after marking returns to the archive browser. Folder names typed into the name box are
 * checked for their stored form and for Cancel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new archive's tree built from files on the phone, and folders made in it, through the running MIDlet. */
public class CreateTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		// Each file holds its own relative name as its content.
		for (String name : new String[] { "one.txt", "two.txt", "docs/a.txt", "docs/deep/b.txt" })
			Phone.write(new File(Phone.C, "src/" + name), name.getBytes());
	}

	@Before
	public void home() throws Exception
	{
		Phone.home();
	}

	/**
	 * Needs a browser on screen; the current screen after the Options command must be the name
	 * TextBox.
	 */
	static void newFolder(String name) throws Exception
	{
		Phone.options("Новая папка");
		TextBox box = (TextBox) Phone.current();
		box.setString(name);
		Phone.command(NameInputBox.okCommand);
	}

	@Test
	public void addsFilesAndWholeFoldersUnderTheArchiveFolderThatIsOpen() throws Exception
	{
		Phone.mainMenu(1);
		FileBrowserCanvas archiveBrowser = Phone.browser();
		assertEquals("Новый архив", Phone.title());
		// A new archive starts at its root, which shows no ".." entry.
		assertEquals(Collections.emptyList(), Phone.entries());

		Phone.options("Добавить");
		Phone.walk("c:/", "src/");
		Phone.choose("one.txt");
		assertSame(archiveBrowser, Phone.current());
		assertEquals(Arrays.asList("one.txt"), Phone.entries());

		newFolder("pack");
		Phone.choose("pack/");
		Phone.options("Добавить");
		// Marks a whole folder and a single file together; Finish adds both under pack/, the
		// folder that is open.
		Phone.mark("docs/", "two.txt");
		Phone.options("Finish");
		assertSame(archiveBrowser, Phone.current());
		assertEquals(Arrays.asList("..", "docs/", "two.txt"), Phone.entries());
		Phone.choose("docs/");
		// The marked folder brings its subfolder and files along.
		assertEquals(Arrays.asList("..", "deep/", "a.txt"), Phone.entries());
		Phone.choose("deep/");
		assertEquals(Arrays.asList("..", "b.txt"), Phone.entries());
	}

	@Test
	public void makesAFolderWithASafeNameOrNothingOnCancel() throws Exception
	{
		Phone.mainMenu(1);
		newFolder("new:folder?");
		// The ':' and '?' in the typed name show up as '-'.
		assertEquals(Arrays.asList("new-folder/"), Phone.entries());
		Phone.choose("new-folder/");
		newFolder("inner");
		assertEquals(Arrays.asList("..", "inner/"), Phone.entries());

		Phone.options("Новая папка");
		((TextBox) Phone.current()).setString("dropped");
		Phone.command((Command) Phone.field(Phone.current(), "cancelCommand"));
		// Cancel leaves the listing as it was.
		assertEquals(Arrays.asList("..", "inner/"), Phone.entries());

		// the main menu's screens are its own again after the name box
		Phone.home();
		Phone.mainMenu(0);
		assertTrue(Phone.entries().contains("c:/"));
	}
}
