/*
 * Exercises FileTree and EntrySorter directly, without the MIDlet. Adding an entry creates any
 * missing folders on its path, and adding a folder that already exists keeps what it holds. find
 * returns the added item itself and null for a missing name inside an existing folder, while
 * listing or searching a folder that does not exist throws InvalidIndexException. groupByExtension
 * reorders a vector in place and returns how many names fell under each extension.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The archive's tree and the browsers' sorting that the jobs rest on. */
public class FileTreeTest
{
	@Test
	public void makesFoldersOnTheWayAndKeepsAFolderAddedTwice()
	{
		FileTree tree = new FileTree();
		FileItem file = new FileItem("a/b/c.txt");
		tree.addEntry(file);
		tree.addEntry(new FileItem("x/"));
		tree.addEntry(new FileItem("x/y.txt"));
		// Adding x/ again after x/y.txt must not replace the folder and lose its file.
		tree.addEntry(new FileItem("x/"));

		assertEquals(Arrays.asList("a/", "x/"), Phone.sorted(tree.listEntries("/")));
		assertEquals(Arrays.asList("b/"), Phone.sorted(tree.listEntries("a/")));
		assertEquals(Arrays.asList("c.txt"), Phone.sorted(tree.listEntries("a/b/")));
		assertEquals(Arrays.asList("y.txt"), Phone.sorted(tree.listEntries("x/")));
		// find returns the very FileItem that was added, not a copy.
		assertSame(file, tree.find("a/b/c.txt"));
		assertTrue(tree.find("x/") instanceof DirNode);
		// A missing file in an existing folder gives null, while a missing folder throws, as the
		// next two tests show.
		assertNull(tree.find("a/b/missing.txt"));
	}

	@Test(expected = InvalidIndexException.class)
	public void listingAFolderThatIsNotThereThrows()
	{
		FileTree tree = new FileTree();
		tree.addEntry(new FileItem("a/b.txt"));
		tree.listEntries("a/missing/");
	}

	@Test(expected = InvalidIndexException.class)
	public void findingInAFolderThatIsNotThereThrows()
	{
		new FileTree().find("missing/b.txt");
	}

	@Test
	public void groupsByExtensionInTheArraysOrderThenSortsTheOthers()
	{
		Vector<String> names = new Vector<String>(Arrays.asList("b.JAR", "z.txt", "b.zip", "c.jar", "noext", "a.zip", "a.txt"));
		// Groups follow the array's order and ignore case, so b.JAR joins the jar group; the
		// counts are 0 for rar, 2 for zip and 2 for jar.
		int[] lengths = EntrySorter.groupByExtension(names, new String[] { "rar", "zip", "jar" }, true);
		assertArrayEquals(new int[] { 0, 2, 2 }, lengths);
		// Each group is sorted, and the names that fit no group come last in sorted order,
		// including the one with no extension.
		assertEquals(Arrays.asList("a.zip", "b.zip", "b.JAR", "c.jar", "a.txt", "noext", "z.txt"), names);
	}
}
