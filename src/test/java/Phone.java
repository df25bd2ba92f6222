import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real PowerPacker MIDlet in MicroEmulator's headless runner,
 * with the phone's roots c: and e: made under target/phone, and drives it by its keys.
 */
final class Phone
{
	/**
	 * Key codes the tests send to the emulated display.
	 */
	static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	/**
	 * The roots sit under HOME because start sets user.home to HOME.
	 */
	static final File HOME = new File("target/phone").getAbsoluteFile();
	static final File C = new File(HOME, ".microemulator/filesystem/c:");
	static final File E = new File(HOME, ".microemulator/filesystem/e:");

	private Phone()
	{
	}

	/** Starts the MIDlet once per JVM on fresh, empty roots. */
	static void start() throws Exception
	{
		// Each call wipes HOME, so every class that calls this starts on empty roots.
		delete(HOME);
		C.mkdirs();
		E.mkdirs();
		System.setProperty("java.awt.headless", "true");
		// MicroEmulator keeps its file system under user.home, which puts c: and e: under HOME.
		System.setProperty("user.home", HOME.getPath());
		// Loads PowerPacker from the test class path, with the emulator's file system for file:
		// URLs.
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "PowerPacker" });
		// The main menu List appearing shows that the MIDlet is up.
		waitFor(() -> current() instanceof List);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		// This is null before the MIDlet or its display exists, and after it exits.
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	/**
	 * Waits until the MIDlet's event thread has handled all that was sent before,
	 * and the screens that this queued (Display.setCurrent is queued too).
	 */
	static void settle() throws InterruptedException
	{
		// Three rounds let the screens queued by handled events, and what those queue in turn, be
		// handled too.
		for (int round = 0; round < 3; round++)
		{
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
			// After 20 seconds with no answer the event thread is taken as stuck.
			if (!done.await(20, TimeUnit.SECONDS))
				throw new AssertionError("the MIDlet's event thread did not answer");
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the screen to change");
	}

	static void key(int code) throws InterruptedException
	{
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
		if (current() instanceof FileBrowserCanvas)
			waitFor(() -> !FileBrowserCanvas.isAnimating(browser()));
	}

	static void command(Command command) throws InterruptedException
	{
		display().commandAction(command, current());
		settle();
	}

	/** Chooses an item of the main menu ("Открыть архив", "Создать архив"). */
	static void mainMenu(int index) throws InterruptedException
	{
		((List) current()).setSelectedIndex(index, true);
		command(List.SELECT_COMMAND);
	}

	static FileBrowserCanvas browser()
	{
		return (FileBrowserCanvas) current();
	}

	@SuppressWarnings("unchecked")
	static Vector<String> entries()
	{
		return (Vector<String>) field(browser(), "entries");
	}

	static String title()
	{
		return (String) field(browser(), "headerText");
	}

	/** Moves the selection to the entry (the list starts at its first entry) without choosing it. */
	static void highlight(String entry) throws InterruptedException
	{
		int index = entries().indexOf(entry);
		if (index < 0)
			throw new AssertionError(entry + " is not in " + entries());
		// At most size + 1 presses. DOWN wraps, so any index is reached from any start.
		for (int i = 0; i <= entries().size() && (Integer) field(browser(), "selectedIndex") != index; i++)
			key(DOWN);
	}

	/** Closes screens with the right soft key until the main menu shows. */
	static void home() throws InterruptedException
	{
		// At most five presses, enough for the screen depth these tests reach.
		for (int i = 0; i < 5 && !(current() instanceof List); i++)
			key(RIGHT_SOFT);
	}

	/** Climbs the browser to the roots, then enters each folder in turn. */
	static void walk(String... folders) throws InterruptedException
	{
		// At most nine climbs to reach the list of roots.
		for (int i = 0; i < 9 && !FileBrowserCanvas.pathOf(browser()).equals("/"); i++)
			choose("..");
		for (String folder : folders)
			choose(folder);
	}

	/** Highlights the entry and presses the select key. */
	static void choose(String entry) throws InterruptedException
	{
		highlight(entry);
		key(SELECT);
	}

	/** Options, "Mark items", then marks each entry with the select key (choosing toggles a mark in marking mode). */
	static void mark(String... entries) throws InterruptedException
	{
		options("Mark items");
		for (String entry : entries)
			choose(entry);
	}

	/** Opens Options with the left soft key and chooses the command with the given label. */
	static void options(String label) throws InterruptedException
	{
		key(LEFT_SOFT);
		Command[] commands = (Command[]) field(browser(), "commands");
		int index = 0;
		// A label that is not there runs past the end with ArrayIndexOutOfBoundsException.
		while (!commands[index].getLabel().equals(label))
			index++;
		// Options opens on its first command, so index DOWN presses reach the one wanted.
		for (int i = 0; i < index; i++)
			key(DOWN);
		key(SELECT);
	}

	static java.util.List<String> sorted(Enumeration<?> names)
	{
		java.util.List<String> list = new ArrayList<String>();
		while (names.hasMoreElements())
			list.add((String) names.nextElement());
		Collections.sort(list);
		return list;
	}

	static Object field(Object object, String name)
	{
		try
		{
			// getDeclaredField sees only the object's own class, not its superclasses.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static File write(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
		return file;
	}

	static byte[] read(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	static void delete(File file)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
