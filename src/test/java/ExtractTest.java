/*
 * Writes real zip and jar files under the emulated roots with java.util.zip, opens them in the
 * running MIDlet, and checks both the browser listings and the files that extraction writes to
 * disk. Setup runs once for the class, and before each test the harness backs out to the main
 * menu, so the tests share the emulator and its files but all begin on the same screen. The
 * helpers build on one another: open walks to c:/arch/ and chooses an archive, and extractHere
 * walks the destination browser into a fresh folder and extracts there, after which the archive
 * browser is on screen again. One test reads an archive's central directory through ZipArchive and
 * FileTree directly, without the screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Opening zip and jar archives and extracting from them, through the running MIDlet. */
public class ExtractTest
{
	static final File ARCH = new File(Phone.C, "arch");
	/**
	 * HELLO repeats well and ends up deflated, while STORED is written with the '=' prefix so it
	 * is kept uncompressed.
	 */
	static final byte[] HELLO = text("hello, archive ", 400), INNER = "inner file".getBytes(), STORED = "kept as is".getBytes();
	/**
	 * Filled in start() from a fixed seed, so the contents are the same on every run and barely
	 * compress.
	 */
	static final byte[] RANDOM = new byte[3000];

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		// This must come before zip() is called, because the entry is written from the array's
		// contents at that moment.
		new Random(7).nextBytes(RANDOM);
		// The null after "sub/" makes an explicit folder entry, and the entries below it add
		// deeper folders implicitly.
		zip(new File(ARCH, "test.zip"), "hello.txt", HELLO, "sub/", null, "sub/inner.txt", INNER,
			"sub/deeper/random.bin", RANDOM, "=stored.txt", STORED);
		// The jar's second entry is a name whose only dot is its first character.
		zip(new File(ARCH, "lib.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(), "." + StartTest.LONG, INNER);
		Phone.write(new File(ARCH, "notes.txt"), "not an archive".getBytes());
		// This file has a .zip name but holds no zip data.
		Phone.write(new File(ARCH, "bad.zip"), "not a zip archive either".getBytes());
	}

	@Before
	public void home() throws Exception
	{
		Phone.home();
	}

	/** Writes a zip archive of names and contents; a name that starts with '=' is stored, a null content makes a folder. */
	static void zip(File file, Object... entries) throws Exception
	{
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Arguments come in pairs of name and content; an odd count indexes past the end and
			// throws.
			for (int i = 0; i < entries.length; i += 2)
			{
				String name = (String) entries[i];
				byte[] data = entries[i + 1] == null ? new byte[0] : (byte[]) entries[i + 1];
				ZipEntry entry = new ZipEntry(name.startsWith("=") ? name.substring(1) : name);
				// A stored entry needs its size and CRC set before putNextEntry, because
				// ZipOutputStream rejects a STORED entry that lacks them.
				if (name.startsWith("="))
				{
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		}
	}

	static byte[] text(String line, int times)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < times; i++)
			text.append(line).append(i % 17).append('\n');
		return text.toString().getBytes();
	}

	/** Opens c:/arch/ in the open browser and chooses the archive. */
	static void open(String archive) throws Exception
	{
		Phone.mainMenu(0);
		Phone.walk("c:/", "arch/");
		Phone.choose(archive);
	}

	/** In the destination browser: makes c:/name/, enters it and extracts into the folder shown. */
	static File extractHere(String name) throws Exception
	{
		File folder = new File(Phone.C, name);
		// The folder must exist on disk before the destination browser can walk into it.
		folder.mkdirs();
		Phone.walk("c:/", name + "/");
		Phone.options("Текущая папка");
		return folder;
	}

	@Test
	public void opensOnlyZipAndJarArchivesAndBrowsesTheirFolders() throws Exception
	{
		Phone.mainMenu(0);
		Phone.walk("c:/", "arch/");
		// Names ending in .zip come before .jar, and other files follow.
		assertEquals(Arrays.asList("..", "bad.zip", "test.zip", "lib.jar", "notes.txt"), Phone.entries());
		FileBrowserCanvas openBrowser = Phone.browser();
		Phone.choose("notes.txt");
		// Choosing a file that is not an archive leaves the same browser on screen.
		assertSame(openBrowser, Phone.current());

		Phone.choose("test.zip");
		assertEquals("test.zip", Phone.title());
		// An archive's root has no ".." entry, and its folders come first.
		assertEquals(Arrays.asList("sub/", "hello.txt", "stored.txt"), Phone.entries());
		Phone.choose("sub/");
		assertEquals(Arrays.asList("..", "deeper/", "inner.txt"), Phone.entries());

		// another archive is shown from its root, not from the folder left open in this one
		Phone.home();
		open("lib.jar");
		assertEquals("lib.jar", Phone.title());
		assertEquals(Arrays.asList("META-INF/", "." + StartTest.LONG), Phone.entries());
		// a long name that starts with its only dot loses its end
		String label = (String) ((Vector<?>) Phone.field(Phone.browser(), "labels")).elementAt(1);
		assertTrue(label, label.startsWith(".a-long-name") && label.endsWith("...") && label.length() < StartTest.LONG.length());
		Phone.choose("META-INF/");
		assertEquals(Arrays.asList("..", "MANIFEST.MF"), Phone.entries());
		Phone.choose("..");
		assertEquals(Arrays.asList("META-INF/", "." + StartTest.LONG), Phone.entries());
	}

	@Test
	public void extractsOneEntryIntoTheCurrentOrTheChosenFolder() throws Exception
	{
		open("test.zip");
		FileBrowserCanvas archiveBrowser = Phone.browser();
		Phone.choose("hello.txt");
		File out = extractHere("one");
		assertSame(archiveBrowser, Phone.current());
		assertArrayEquals(HELLO, Phone.read(new File(out, "hello.txt")));

		Phone.choose("stored.txt");
		// The subfolder is made on disk after the destination browser opens, so the walk re-reads
		// c:/one/ to list it.
		new File(out, "chosen").mkdir();
		Phone.walk("c:/", "one/");
		Phone.highlight("chosen/");
		// Extracts into the highlighted folder without entering it.
		Phone.options("Выбрать папку");
		assertSame(archiveBrowser, Phone.current());
		assertArrayEquals(STORED, Phone.read(new File(out, "chosen/stored.txt")));
	}

	@Test
	public void extractsMarkedFilesAndFoldersWithAllTheyHold() throws Exception
	{
		open("test.zip");
		// a folder stays marked when the last marked file is unmarked
		Phone.mark("sub/", "stored.txt", "stored.txt");
		Phone.options("Извлечь");
		// a folder that is there already is emptied first
		File old = Phone.write(new File(Phone.C, "several/sub/old.txt"), INNER);
		File out = extractHere("several");
		// The file already in several/sub/ is gone after extraction.
		assertFalse(old.exists());
		assertArrayEquals(INNER, Phone.read(new File(out, "sub/inner.txt")));
		assertArrayEquals(RANDOM, Phone.read(new File(out, "sub/deeper/random.bin")));
		// Only sub/ was marked, since stored.txt was marked and then unmarked.
		assertFalse(new File(out, "stored.txt").exists());
		assertFalse(new File(out, "hello.txt").exists());
	}

	@Test
	public void extractsAnEntryOfAnArchiveFolderUnderItsFolders() throws Exception
	{
		open("test.zip");
		Phone.choose("sub/");
		Phone.choose("deeper/");
		Phone.choose("random.bin");
		File out = extractHere("nested");
		// An entry keeps its full path inside the archive, so it lands under sub/deeper/ and not
		// directly in the chosen folder.
		assertArrayEquals(RANDOM, Phone.read(new File(out, "sub/deeper/random.bin")));
	}

	@Test
	public void readsTheCentralDirectoryAndLeavesOutPathsThatClimbOut() throws Exception
	{
		File file = new File(Phone.E, "climb.zip");
		// Two names climb above the root with "..", one is a normal deflated file and one is
		// stored.
		zip(file, "../evil.txt", INNER, "a/../../b.txt", INNER, "a/ok.txt", RANDOM, "=c.txt", STORED);
		FileTree tree = new ZipArchive("file:///e:/climb.zip").getEntries();
		// Both climbing entries are dropped, and only the safe ones remain.
		assertEquals(Arrays.asList("a/", "c.txt"), Phone.sorted(tree.listEntries("/")));
		assertEquals(Arrays.asList("ok.txt"), Phone.sorted(tree.listEntries("a/")));
		try (ZipFile zip = new ZipFile(file))
		{
			FileItem stored = tree.find("c.txt");
			assertEquals(ZipEntry.STORED, stored.type);
			// The compressed sizes read from the archive must match what ZipFile reports for the
			// same entries.
			assertEquals(zip.getEntry("c.txt").getCompressedSize(), stored.compressedSize);
			FileItem deflated = tree.find("a/ok.txt");
			assertEquals(ZipEntry.DEFLATED, deflated.type);
			assertEquals(zip.getEntry("a/ok.txt").getCompressedSize(), deflated.compressedSize);
		}
	}

	@Test
	public void aFileThatIsNotAnArchiveOrAFailedExtractionLeadsBackToTheBrowser() throws Exception
	{
		Phone.mainMenu(0);
		Phone.walk("c:/", "arch/");
		FileBrowserCanvas openBrowser = Phone.browser();
		Phone.choose("bad.zip");
		assertSame(openBrowser, Phone.current());

		File gone = new File(Phone.E, "gone.zip");
		zip(gone, "gone.txt", INNER);
		Phone.walk("e:/");
		Phone.choose("gone.zip");
		FileBrowserCanvas archiveBrowser = Phone.browser();
		// The archive is removed after its listing was read, so the extraction that follows has
		// nothing to read.
		assertTrue(gone.delete());
		Phone.choose("gone.txt");
		File out = extractHere("failed");
		assertSame(archiveBrowser, Phone.current());
		// A failed extraction returns to the archive browser and writes no file.
		assertFalse(new File(out, "gone.txt").exists());
	}

	@Test
	public void aGreyedExtractCommandDoesNothing() throws Exception
	{
		open("test.zip");
		FileBrowserCanvas archiveBrowser = Phone.browser();
		Phone.options("Mark items");
		// With nothing marked the Extract command is greyed out, and choosing it keeps the archive
		// browser on screen.
		Phone.options("Извлечь");
		assertSame(archiveBrowser, Phone.current());
		Phone.key(Phone.RIGHT_SOFT); // closes Options
		Phone.key(Phone.RIGHT_SOFT); // leaves marking

		// a new archive is empty, and its browser's commands are off
		Phone.home();
		Phone.mainMenu(1);
		// The select key does nothing in an empty new archive.
		Phone.key(Phone.SELECT);
		assertSame(archiveBrowser, Phone.current());
		assertEquals("Новый архив", Phone.title());
	}

	@Test
	public void afterExtractingAddingCanStillMarkSeveralFiles() throws Exception
	{
		open("test.zip");
		Phone.choose("hello.txt");
		extractHere("before");
		Phone.choose("hello.txt");
		// Closes the second extraction's destination browser without extracting.
		Phone.key(Phone.RIGHT_SOFT); // and one left with Close
		Phone.home();
		Phone.mainMenu(1);
		Phone.options("Добавить");
		Phone.walk("c:/", "arch/");
		Phone.mark("lib.jar", "notes.txt");
		Phone.options("Finish");
		// Both marked files arrive, so single selection from the earlier extraction did not carry
		// over into adding.
		assertEquals(Arrays.asList("lib.jar", "notes.txt"), Phone.entries());
	}

	@Test
	public void afterAddingMarkedFilesTheExtractionStartsInSingleSelection() throws Exception
	{
		Phone.mainMenu(1);
		Phone.options("Добавить");
		Phone.walk("c:/", "arch/");
		Phone.mark("notes.txt");
		Phone.options("Finish");
		Phone.home();
		open("test.zip");
		Phone.choose("hello.txt");
		File out = extractHere("afterAdding");
		// Marking mode from the adding does not carry over: choosing one entry leads straight to
		// extraction.
		assertArrayEquals(HELLO, Phone.read(new File(out, "hello.txt")));
	}

	@Test
	public void theSelectKeyDoesNothingInAnEmptyArchiveOpenedAfterAnother() throws Exception
	{
		// No entries are given, so the archive holds none.
		zip(new File(Phone.E, "empty.zip"));
		open("test.zip");
		Phone.home();
		Phone.mainMenu(0);
		Phone.walk("e:/");
		Phone.choose("empty.zip");
		FileBrowserCanvas archiveBrowser = Phone.browser();
		assertEquals(Collections.emptyList(), Phone.entries());
		Phone.key(Phone.SELECT);
		assertSame(archiveBrowser, Phone.current());
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(Phone.current() instanceof List);
	}
}
