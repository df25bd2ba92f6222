/*
 * Starts the MIDlet with two files in c:/docs and checks the main menu's title, items and exit
 * command. It then opens the browser on the phone's roots, enters c:/ and docs/, checks the path
 * and listings on the way, and checks how a file with a long extension is labelled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	/**
	 * Longer than a browser row can show, so labels built from it get shortened.
	 */
	static final String LONG = "a-long-name-that-does-not-fit-on-the-screen-of-a-phone";

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		Phone.write(new File(Phone.C, "docs/readme.txt"), "text".getBytes());
		// An empty file whose short base name is followed by the long extension.
		Phone.write(new File(Phone.C, "docs/short." + LONG), new byte[0]);
	}

	@Test
	public void startsOnMainMenuAndBrowsesThePhonesRoots() throws Exception
	{
		List menu = (List) Phone.current();
		assertEquals("Главное меню", menu.getTitle());
		assertEquals(2, menu.size());
		assertEquals("Открыть архив", menu.getString(0));
		assertEquals("Создать архив", menu.getString(1));
		// getCommands is not public on Displayable, so the menu's command list is read through
		// reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		assertEquals("Выйти", ((Command) ((Vector<?>) getCommands.invoke(menu)).elementAt(0)).getLabel());

		Phone.mainMenu(0);
		assertTrue(Phone.current() instanceof FileBrowserCanvas);
		// containsAll is used because the roots may include more than c: and e:.
		assertTrue(Phone.entries().containsAll(Arrays.asList("c:/", "e:/")));

		Phone.choose("c:/");
		assertEquals(Arrays.asList("..", "docs/"), Phone.entries());
		assertEquals("/c:/", FileBrowserCanvas.pathOf(Phone.browser()));

		// a long name loses its extension
		Phone.choose("docs/");
		assertEquals(Arrays.asList("..", "readme.txt", "short." + LONG), Phone.entries());
		// The label keeps the base name and replaces the long extension with "...".
		assertEquals("short...", ((Vector<?>) Phone.field(Phone.browser(), "labels")).elementAt(2));
	}
}
