/*
 * Drives the running MIDlet through the Phone harness by key presses and checks the browser's
 * private state, which it reads by reflection. A folder holding more files than fit on screen is
 * walked with UP and DOWN to check that the selection wraps at both ends and stays inside the
 * visible rows. Mark all and Unmark all are then tried in the destination browser, the right soft
 * key backs out screen by screen to the main menu, and the exit command is fired.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The browsers' own keys and commands, and leaving the MIDlet, through the running MIDlet. */
public class BrowserCommandsTest
{
	static int field(String name)
	{
		// Works only while a FileBrowserCanvas is the current screen, since it casts both the
		// screen and the field's value.
		return (Integer) Phone.field(Phone.browser(), name);
	}

	static void assertSelectionVisible()
	{
		int selected = field("selectedIndex"), offset = field("scrollOffset");
		// The visible window runs from scrollOffset up to scrollOffset plus visibleRows, so with
		// offset 5 and 8 visible rows the selection must lie in 5 to 12.
		assertTrue(offset <= selected && selected < offset + field("visibleRows"));
	}

	@Test
	public void movesMarksAndClosesWithTheRightSoftKey() throws Exception
	{
		Phone.start();
		// Thirty one-byte files, f10.txt to f39.txt, so the listing holds ".." plus 30 entries.
		for (int i = 10; i < 40; i++)
			Phone.write(new File(Phone.C, "many/f" + i + ".txt"), new byte[1]);
		Phone.mainMenu(0);
		Phone.walk("c:/", "many/");
		int size = Phone.entries().size();
		assertTrue(size > field("visibleRows"));

		// The list opens on its first entry, so UP wraps round to the last.
		Phone.key(Phone.UP);
		assertEquals(size - 1, field("selectedIndex"));
		assertSelectionVisible();
		Phone.key(Phone.DOWN);
		// DOWN from the last entry wraps back to the first.
		assertEquals(0, field("selectedIndex"));
		for (int i = 1; i < size; i++)
		{
			Phone.key(Phone.DOWN);
			assertEquals(i, field("selectedIndex"));
			assertSelectionVisible();
		}
		for (int i = size - 2; i >= 0; i--)
		{
			Phone.key(Phone.UP);
			assertEquals(i, field("selectedIndex"));
			assertSelectionVisible();
		}
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(Phone.current() instanceof List);

		Phone.mainMenu(1);
		FileBrowserCanvas archiveBrowser = Phone.browser();
		Phone.options("Добавить");
		Phone.walk("c:/", "many/");
		FileBrowserCanvas destinationBrowser = Phone.browser();
		Phone.options("Mark all");
		boolean[] marked = (boolean[]) Phone.field(destinationBrowser, "marked");
		// Index 0 is "..", which is left out of the check.
		for (int i = 1; i < size; i++)
			assertTrue(marked[i]);
		Phone.options("Unmark all");
		for (int i = 1; i < size; i++)
			assertFalse(marked[i]);

		Phone.key(Phone.RIGHT_SOFT); // leaves marking
		assertEquals(0, field("mode"));
		Phone.key(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.field(destinationBrowser, "dialogOpen"));
		Phone.key(Phone.RIGHT_SOFT); // closes Options
		assertFalse((Boolean) Phone.field(destinationBrowser, "dialogOpen"));
		assertSame(destinationBrowser, Phone.current());
		// Closing the destination browser hands control back to the archive browser that started
		// the adding.
		Phone.key(Phone.RIGHT_SOFT);
		assertSame(archiveBrowser, Phone.current());
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(Phone.current() instanceof List);

		MIDlet packer = MIDletBridge.getCurrentMIDlet();
		Phone.command((Command) Phone.field(packer, "exitCommand"));
		// The exit completes asynchronously, so the test polls for the current MIDlet to change
		// instead of calling settle, which needs the old MIDlet's display.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != packer);
		assertNotSame(packer, MIDletBridge.getCurrentMIDlet());
	}
}
