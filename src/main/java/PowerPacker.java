/*
 * Drives the archiver's screens: the main menu leads either to a browser for opening a zip or jar
 * from disk or to an empty new archive, and the archive browser then adds files, creates folders
 * or extracts marked entries through a destination browser. commandAction handles the menu and the
 * name box, while pathAction handles the file browsers. They share the current archive, its entry
 * tree, the browser to return to after a name box, and the queue of paths to extract, which the
 * extract command must fill before a folder command reads it.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class PowerPacker extends MIDlet implements CommandListener
{
	private Display display = Display.getDisplay(this);
	private Command exitCommand = new Command("Выйти", Command.EXIT, 0);
	
	private static final String[] mainMenuItems = { "Открыть архив", "Создать архив" };
	private List mainMenu = new List("Главное меню", List.IMPLICIT, mainMenuItems, null);
	
	private static final String[] archiveExtensions = { "zip", "jar" };
	private Command addItemCommand = new Command("Добавить", Command.SCREEN, 1);
	private Command newFolderCommand = new Command("Новая папка", Command.SCREEN, 2);
	private Command extractCommand = new Command("Извлечь", Command.ITEM, 3);
	private Command applyCommand = new Command("Применить", Command.SCREEN, 3);
	private Command[] archiveCommands = { addItemCommand, newFolderCommand, applyCommand };
	private FileBrowserCanvas openBrowser = new FileBrowserCanvas(display, archiveExtensions, this, null, false, false, false);
	
	private Command currentFolderCommand = new Command("Текущая папка", Command.SCREEN, 1);
	private Command selectFolderCommand = new Command("Выбрать папку", Command.ITEM, 2);
	private Command[] folderCommands = { currentFolderCommand, selectFolderCommand };
	/**
	 * One browser serves both for picking disk files to add and for picking an extraction folder;
	 * setCommands swaps its command set between those uses.
	 */
	private FileBrowserCanvas destinationBrowser = new FileBrowserCanvas(display, mainMenuItems, this, null, true, true, true);
	private FileBrowserCanvas archiveBrowser = new FileBrowserCanvas(display, null, this, archiveCommands, true, true, true);
	
	private ZipArchive archive;
	private FileTree entries;
	private FileBrowserCanvas previousBrowser;
	
	private FifoQueue selectedPaths;
	
	private Form progressForm = new Form("Идет запаковка");
	
	public PowerPacker()
	{
		// The constructor replaces the form built in the field initializer, so the unpacking title
		// is what shows both while opening an archive and while extracting.
		progressForm = new Form("Идет распаковка");
	}
	
	public void startApp()
	{
		openBrowser.setFileStructure(new FileLister());
		destinationBrowser.setFileStructure(new FileLister());
		archiveBrowser.setSelectedCommand(extractCommand);
		archiveBrowser.setCommandEnabled(2, false);
		// The -1 command is turned on again after files are added, or when an opened archive's
		// root lists entries, so it stays off for an empty tree.
		archiveBrowser.setCommandEnabled(-1, false);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable == mainMenu)
		{
			if (command == exitCommand)
				notifyDestroyed();
			
			else if (command == List.SELECT_COMMAND)
				switch (mainMenu.getSelectedIndex())
				{
					case 0: //открыть архив
						display.setCurrent(openBrowser);
						break;
					
					case 1: //создать архив
						// A new archive has no disk path and starts with the empty FileTree made
						// by the no-argument constructor.
						archive = new ZipArchive();
						entries = archive.getEntries();
						archiveBrowser.setFileStructure(entries);
						archiveBrowser.setCommandEnabled(-1, false);
						archiveBrowser.setTitle("Новый архив");
						display.setCurrent(archiveBrowser);
				}
		}
		else if (displayable instanceof NameInputBox) //текстовое окошко
		{
			if (command == NameInputBox.okCommand) //создание папки внутри архива
			{
				// previousBrowser is set only by newFolderCommand, so a folder is added only when
				// the box was opened from the archive browser.
				if (previousBrowser == archiveBrowser)
				{
					String name = ((NameInputBox) displayable).getSafeName();
					// The trailing slash marks the entry as a folder, the same test
					// collectSelected and collectChildren use to descend.
					entries.addEntry(new FileItem(archiveBrowser.getCurrentPath() + name + "/"));
				}
			}
			// Both OK and Cancel end here and return to the browser that opened the box.
			display.setCurrent(previousBrowser);
		}
	}
	
	public void pathAction(Displayable displayable, Command command, String[] paths)
	{
		if (command == FileBrowserCanvas.deleteCommand) //удаление файлов и папок
		{
			for (int i = 0; paths != null && i < paths.length; i++)
			{
				if (displayable == archiveBrowser) //из дерева архива
				{
					entries.removeEntry(paths[i].substring(8));
					continue;
				}
				try //с диска телефона
				{
					FileConnection file = (FileConnection) Connector.open(paths[i], Connector.READ_WRITE);
					// A directory goes through FileLister.deleteRecursive before delete() runs on
					// the path itself; an IOException is printed and the loop moves to the next
					// path.
					if (file.isDirectory())
						FileLister.deleteRecursive(paths[i]);
					file.delete();
					file.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			return;
		}
		if (displayable == destinationBrowser)
		{
			if (command == List.SELECT_COMMAND) //добавление файлов в архив
			{
				try
				{
					FileTreeBuilder.addFileItems(entries, archiveBrowser.getCurrentPath(),
						paths, destinationBrowser.getCurrentPath());
					archiveBrowser.setCommandEnabled(-1, true);
					display.setCurrent(archiveBrowser);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				return;
			}
			else if (command == currentFolderCommand || command == selectFolderCommand) //извлечение файлов из архива
			{
				try
				{
					display.setCurrent(progressForm);
					destinationBrowser.setCommands(null);
					
					String destination = (command == currentFolderCommand) ?
						"file:///" + destinationBrowser.getCurrentPath() : paths[0];
					
					// Paths are extracted in queue order; an exception ends the loop and leaves
					// the remaining paths queued until resume or collectSelected drops them.
					while (selectedPaths.size() != 0)
						archive.extractTo((String) selectedPaths.dequeue(), destination);
				}
				catch (AppException ae)
				{
					ae.printStackTrace();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				display.setCurrent(archiveBrowser);
				return;
			}
		}
		else if (displayable == archiveBrowser) //управление файлами внутри архива
		{
			if (command == addItemCommand) //добавляем новые файлики
			{
				destinationBrowser.setCommands(null);
				display.setCurrent(destinationBrowser);
				return;
			}
			else if (command == newFolderCommand) //создаем папку внутри архива
			{
				// Stores the screen to return to and to add the folder into once the name box
				// closes.
				previousBrowser = (FileBrowserCanvas) display.getCurrent();
				display.setCurrent(new NameInputBox("Новая папка", this));
			}
			else if (command == extractCommand)
			{
				//убираем file:///
				Vector actualPaths = new Vector();
				for (int i = 0; i < paths.length; i++)
					actualPaths.addElement(paths[i].substring(8));
				collectSelected(actualPaths);
				destinationBrowser.setCommands(folderCommands);
				destinationBrowser.removeMarkCommands(false);
				display.setCurrent(destinationBrowser);
				return;
			}
			else if (command == applyCommand)
			{
				System.out.println("Apply pressed");
			}
		}
		else if (displayable == openBrowser) //открытие архива с диска
		{
			if (command == List.SELECT_COMMAND)
			{
				try
				{
					display.setCurrent(progressForm);
					archive = null;
					// The constructor blocks until its reader thread finishes and rethrows that
					// thread's I/O or format error; archive was cleared first, so after a failure
					// it stays null instead of holding the previous archive.
					archive = new ZipArchive(paths[0]);
					
					entries = archive.getEntries();
					archiveBrowser.setFileStructure(entries);
					archiveBrowser.setTitle(paths[0].substring(paths[0].lastIndexOf('/') + 1));
					
					// Enabled only when the archive root lists at least one entry.
					archiveBrowser.setCommandEnabled(-1, entries.listEntries("/").hasMoreElements());
					
					display.setCurrent(archiveBrowser);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					display.setCurrent(openBrowser);
				}
				catch (AppException app)
				{
					app.printStackTrace();
					display.setCurrent(openBrowser);
				}
			}
		}
	}
	
	public void handleSecurityStop()
	{
		
	}
	
	public void resume(Displayable displayable)
	{
		// Backing out of any browser drops the queued extract paths; the open and archive browsers
		// return to the main menu, the destination browser to the archive browser.
		selectedPaths = null;
		if (displayable == openBrowser || displayable == archiveBrowser)
			display.setCurrent(mainMenu);
		else if (displayable == destinationBrowser)
			display.setCurrent(archiveBrowser);
	}
	
	//складывает пути отмеченных файлов во внутреннюю очередь
	private void collectSelected(Vector paths)
	{
		// A fresh queue is built for each extraction: every marked path is queued before its
		// children, so docs/ comes ahead of docs/a.txt, and only names ending in a slash are
		// descended into.
		selectedPaths = null;
		selectedPaths = new FifoQueue();
		for (Enumeration e = paths.elements(); e.hasMoreElements();)
		{
			String p = (String) e.nextElement();
			selectedPaths.addElement(p);
			if (p.endsWith("/"))
				collectChildren(p);
		}
	}
	
	//рекурсивно добавляет в очередь содержимое папки
	private void collectChildren(String parent)
	{
		String p;
		// Child names are relative to parent, so parent + p builds the full tree path, as in docs/
		// plus sub/ giving docs/sub/; recursion goes as deep as the folders nest.
		for (Enumeration e = entries.listEntries(parent); e.hasMoreElements();)
		{
			p = (String) e.nextElement();
			selectedPaths.addElement(parent + p);
			if (p.endsWith("/"))
				collectChildren(parent + p);
		}
	}
}
