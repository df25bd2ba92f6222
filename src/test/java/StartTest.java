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
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		Phone.write(new File(Phone.C, "docs/readme.txt"), "text".getBytes());
	}

	@Test
	public void startsOnMainMenuAndBrowsesThePhonesRoots() throws Exception
	{
		List menu = (List) Phone.current();
		assertEquals("Главное меню", menu.getTitle());
		assertEquals(2, menu.size());
		assertEquals("Открыть архив", menu.getString(0));
		assertEquals("Создать архив", menu.getString(1));
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		assertEquals("Выйти", ((Command) ((Vector<?>) getCommands.invoke(menu)).elementAt(0)).getLabel());

		Phone.mainMenu(0);
		assertTrue(Phone.current() instanceof FileBrowserCanvas);
		assertTrue(Phone.entries().containsAll(Arrays.asList("c:/", "e:/")));

		Phone.choose("c:/");
		assertEquals(Arrays.asList("..", "docs/"), Phone.entries());
		assertEquals("/c:/", FileBrowserCanvas.pathOf(Phone.browser()));
	}
}
