import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowserCanvas extends Canvas implements CommandListener {
	
	/**
	 * Labels that get the phone and memory-stick icons instead of the folder icon; directory
	 * labels lose their trailing slash, so a root entry such as "c:/" matches.
	 */
	private final static String DEVICE_MEMORY_SYMBOL = "c:";
	private final static String MEMORY_STICK_SYMBOL = "e:";
	
	/**
	 * Values of mode: SINGLE_SELECTION acts on the highlighted entry, and MARKING acts on every
	 * marked entry between firstFileIndex and lastFileIndex.
	 */
	private final static int SINGLE_SELECTION = 0;
	private final static int MARKING = 1;
	
	private PowerPacker packer;
	private Display display;
	
	/**
	 * Options listed in the dialog, with commandEnabled running parallel to it; when
	 * extraCommandsEnabled is set, the last two slots are the marking slots, which toggleMarkMode,
	 * markAll and the unmark-all branch of handleCommand overwrite in place.
	 */
	private Command[] commands;
	private boolean[] commandEnabled;
	/**
	 * Global switch set through setCommandEnabled(-1, ...); while false, the selected command is
	 * neither shown in the centre nor run by the select key.
	 */
	private boolean enabled = true;
	
	private String headerText;
	
	private Form deleteForm = new Form("Delete file");
	private Command yesCommand = new Command("Yes", Command.OK, 1);
	private Command noCommand = new Command("No", Command.BACK, 2);
	
	private Command markItemsCommand = new Command("Mark items", Command.SCREEN, 1);
	private Command markAllCommand = new Command("Mark all", Command.SCREEN, 2);
	private Command unmarkAllCommand = new Command("Unmark all", Command.SCREEN, 3);
	
	private Command finishCommand = new Command("Finish", Command.OK, 3);
	/**
	 * Command fired when a selectable entry is chosen; finishCommand is turned into
	 * List.SELECT_COMMAND before it reaches the packer.
	 */
	private Command selectedCommand = finishCommand;
	static Command deleteCommand = new Command("Delete", Command.ITEM, 4);
	
	private final int canvasWidth;
	private final int canvasHeight;
	
	/**
	 * Synthetic first entry below the root; choosing it strips the last segment from currentPath.
	 */
	private static String parentEntry =  "..";
	
	private int selectedIndex = 0, commandIndex = 0;
	
	/**
	 * currentPath starts and ends with '/', and directory entries carry their own trailing slash,
	 * so appending an entry gives the next path; displayPath is the header text, shortened when
	 * too wide.
	 */
	private String currentPath = "/", displayPath = "/";
	private int depth = 0;
	
	/**
	 * entries holds the raw names used for paths and selection tests, and labels holds the
	 * width-fitted text that is drawn; indexes below dirCount are the parent entry and the
	 * directories.
	 */
	private Vector entries = new Vector(), labels = new Vector();
	private int dirCount = 0;
	private int[] groupEnds;

	
	/**
	 * Inclusive index range used by marking, mark all, unmark all and the dispatch of marked
	 * paths; loadEntries computes it.
	 */
	private int firstFileIndex, lastFileIndex;	
	private boolean[] marked;
	/**
	 * True when no entry is marked; it greys out the selected command in the dialog and blocks
	 * running it from there.
	 */
	private boolean noneMarked = true;
	private boolean extraCommandsEnabled;

	
	private boolean showDirs;
	private boolean showAll;
	
	private boolean deleteAllowed;
	
	private Image folderIcon;
	private Image fileIcon, downArrowIcon, upArrowIcon;
	
	private Image selectionHighlight, dialogHighlight;
	
	private Image traversingIcon, tickIcon, phoneIcon, msIcon;
	
	private int mode = SINGLE_SELECTION;
	
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	private int largeLineHeight = largeFont.getHeight();
	private int smallLineHeight = smallFont.getHeight();
	
	/**
	 * Number of small rows that fit below the header; scrollOffset and visibleEnd are the first
	 * and one-past-last visible indexes, and they always move together, so they stay visibleRows
	 * apart.
	 */
	private int visibleRows;
	private int scrollOffset, visibleEnd;
	
	/**
	 * The dialog rectangle is drawn from the left edge with width dialogX, from dialogY down to
	 * dialogBottomY; opening moves these values toward dialogTopY and dialogMaxWidth.
	 */
	private int dialogY, dialogX;
	private int dialogTopY, dialogMaxWidth, dialogBottomY;
	private volatile boolean animating = false;
	private boolean dialogOpen = false;
	private Thread animator = new RepaintThread(this);
	
	/**
	 * suspended blocks every key except -11 and -7, and all repeats; busy shows the traversing
	 * icon during a load; currentSelectable caches isSelectable for the highlighted entry.
	 */
	private boolean suspended = false;
	private boolean busy = false;
	private boolean currentSelectable = false;
	
	/**
	 * Extensions without the dot, compared case-insensitively by isSelectable and used to group
	 * files in loadEntries; null means no filter.
	 */
	private String[] fileExtensions;
	private EntrySource fileStructure = null;
	
	public FileBrowserCanvas(Display display, String[] fileExtensions, PowerPacker aPacker, Command[] commands, boolean showDirs, boolean showAll, boolean extraCommandsEnabled) {
		
		this.fileExtensions = fileExtensions;
		this.packer = aPacker;
		this.display = display;
		this.headerText = null;
		this.extraCommandsEnabled = extraCommandsEnabled;
		this.showDirs = showDirs;
		this.showAll = showAll;
		this.deleteAllowed = true;
		
		this.setFullScreenMode(true);
		
		this.canvasWidth = this.getWidth();
		this.canvasHeight = this.getHeight();
		
		// Called after the size is read and before the images load, because dialogHighlight is
		// built only when commands ends up non-null.
		this.setCommands(commands);
		
		this.deleteForm.addCommand(yesCommand);
		this.deleteForm.addCommand(noCommand);		
		this.deleteForm.setCommandListener(this);
				
		this.visibleRows = (canvasHeight - 3 * largeLineHeight) / smallLineHeight;
		this.scrollOffset = 0;
		this.visibleEnd = visibleRows;
		
		// The dialog grows upward from the line above the soft-key bar, is at most three quarters
		// of the screen wide, and starts closed with zero width.
		this.dialogBottomY = this.canvasHeight - largeLineHeight;
		this.dialogMaxWidth = 3 * canvasWidth / 4;
		this.dialogX = 0;
		this.dialogY = dialogBottomY;		
		
		try {
			
			folderIcon = Image.createImage("/res/folder.png");
			fileIcon = Image.createImage("/res/file.png");
			downArrowIcon = Image.createImage("/res/downArrow.png");
			upArrowIcon = Image.createImage("/res/upArrow.png");
			selectionHighlight = ImageFactory.createGradientImage(0xADFBFF, canvasWidth, smallLineHeight);
			if (this.commands != null) {
			
				dialogHighlight = ImageFactory.createGradientImage(0xADFBFF, dialogMaxWidth, largeLineHeight);
			}
			
			traversingIcon = Image.createImage("/res/traversing.png");
			tickIcon = Image.createImage("/res/tick.png");
			
			phoneIcon = Image.createImage("/res/phone.png");
			msIcon = Image.createImage("/res/ms.png");
			
		} catch (IOException e) {
			
			// A failed load leaves this image and the ones after it null; the stack trace is the
			// only report.
			e.printStackTrace();
		}
	}
	
	private void updateDialogLayout() {
		
		if (this.commands != null) {
			
			dialogTopY = this.canvasHeight - (this.commands.length + 1) * (largeLineHeight - 2);
		}
	}
	
	/**
	 * With extraCommandsEnabled, the two marking commands are appended after the caller's
	 * commands, even when cmds is null; every command starts enabled, and the dialog height is
	 * recomputed.
	 */
	public final void setCommands(Command[] cmds) {
		
		if (extraCommandsEnabled) {
			
			this.commands = null;
			
			if (cmds == null) {
				
				commands = new Command[2];
				commands[0] = markItemsCommand;
				commands[1] = markAllCommand;
				
			} else {
				
				commands = new Command[cmds.length + 2];
				System.arraycopy(cmds, 0, commands, 0, cmds.length);
				commands[cmds.length] = markItemsCommand;
				commands[cmds.length + 1] = markAllCommand;
			}
			
		} else {
			this.commands = cmds;
		}
		
		this.commandEnabled = null;
		
		if (commands != null) {
			
			this.commandEnabled = new boolean[commands.length];
			
			for (int i = 0; i < commands.length; ++i) {
				
				this.commandEnabled[i] = true;
			}
		}
		
		updateDialogLayout();
		
		if (this.isShown()) {
			
			this.repaint();
		}
	}
	
	/**
	 * Does nothing unless extraCommandsEnabled; otherwise it returns to single selection and drops
	 * the last two commands, so the marking slots must still be at the end.
	 */
	public final void removeMarkCommands(boolean depth) {
		
		if (!this.extraCommandsEnabled) {
			
			return;
		}
		
		this.mode = SINGLE_SELECTION;
		
		final Command[] oldCommands = this.commands;
		
		this.commands = new Command[oldCommands.length - 2];
		
		System.arraycopy(oldCommands, 0, this.commands, 0, this.commands.length);
		
		updateDialogLayout();
		
		if (this.isShown()) {
			
			this.repaint();
		}
	}
	
	/**
	 * Changing the source resets the path to the root and reloads the entries before returning.
	 */
	public final void setFileStructure(EntrySource fileStructure) {
		
		this.fileStructure = fileStructure;
		this.currentPath = this.displayPath = "/";
		this.depth = 0;
		
		refreshEntries();
	}
	
	public final void setTitle(String title) {
		
		this.headerText = title;
		
		if (this.isShown()) {
			
			this.repaint();
		}
	}
	
	/**
	 * Index -1 switches the global enabled flag; other indexes count only the caller's commands,
	 * so the two appended marking commands cannot be disabled here.
	 */
	public final void setCommandEnabled(int commandIndex, boolean enable) {
		
		if (commandIndex == -1) {
			
			this.enabled = enable;
			return;
			
		} else if (commandIndex >= (extraCommandsEnabled ? 
				this.commandEnabled.length - 2 : this.commandEnabled.length)) {
			
			throw new IllegalArgumentException("Ivalid command index");		
		}
		
		this.commandEnabled[commandIndex] = enable;
	}
	
	/**
	 * Drops the leading slash, e.g. "/e:/Music/" becomes "e:/Music/".
	 */
	public final String getCurrentPath() {
		
		return currentPath.substring(1);
	}
	
	/**
	 * Null restores finishCommand, which paint shows as a tick and handleCommand turns into
	 * List.SELECT_COMMAND.
	 */
	public final void setSelectedCommand(Command aCommand) {
        
        this.selectedCommand = (aCommand == null ? finishCommand : aCommand);
	}
	
	public final void paint(Graphics gr) {
		
		gr.setColor(0);
		gr.fillRect(0, 0, canvasWidth, canvasHeight);
		
		gr.setColor(0x0EFCFF);
		gr.setFont(largeFont);
		gr.drawString(this.headerText == null ? displayPath : headerText, 0, 0, 0);
		
		gr.setFont(smallFont);
		
		for (int
				y = largeLineHeight + smallLineHeight, i = scrollOffset, limit = 
					visibleEnd < entries.size() ? visibleEnd : entries.size();
					i < limit; y += smallLineHeight) {
			
			// The highlight is drawn under the label, and the darker colour set here applies only
			// to the selected label, since the colour is reset right after the label is drawn.
			if (selectedIndex == i) {
				
				gr.setColor(0x033C3C);
				gr.drawImage(selectionHighlight, 0, y, Graphics.LEFT | Graphics.TOP);
			}
			
			String label = (String) labels.elementAt(i);
			
			gr.drawString(label,
					folderIcon.getWidth() + 2, y, 0);
			
			gr.setColor(0x0DEAED);
			
			Image icon = fileIcon;
			
			// Only indexes below dirCount, the parent entry included, get a folder or storage
			// icon; every other row gets the file icon.
			if (i < dirCount) {
				
				if (label.equals(DEVICE_MEMORY_SYMBOL)) {
					
					icon = phoneIcon;
					
				} else if (label.equals(MEMORY_STICK_SYMBOL)) {
					
					icon = msIcon;
					
				} else {
				
					icon = folderIcon;
				}
			} 
			
			gr.drawImage(icon, 0, y + smallLineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			
			if (this.mode == MARKING) {
				
				if (marked != null && marked[i]) {
					
					gr.drawImage(tickIcon, canvasWidth, y + smallLineHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
				}
			}
			
			++i;
		}
		
		if (this.visibleEnd < this.entries.size()) {
			
			gr.drawImage(downArrowIcon, canvasWidth - 20, canvasHeight - largeLineHeight - 20,
					0);
		}
		
		if (this.scrollOffset > 0) {
			
			gr.drawImage(upArrowIcon, canvasWidth - 20, largeLineHeight, 0);
		}
		
		gr.setColor(0x0EFCFF);
		gr.drawLine(0, canvasHeight - largeLineHeight, canvasWidth, canvasHeight - largeLineHeight);
		
		if (dialogOpen) {
			
			gr.drawImage(tickIcon, canvasWidth / 2, canvasHeight  - largeLineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			gr.drawString("Back", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
			
		} else {
			
			// The left label is hidden while the dialog slides; with exactly one command its own
			// label is shown, because code -6 then runs that command directly.
			if (!animating && this.commands != null) {
			
				gr.drawString(commands.length == 1 ? commands[0].getLabel() : "Options", 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
			
			gr.drawString((mode == MARKING ? "Cancel" : "Close"),
					canvasWidth, canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
			
			// The centre shows a tick for finishCommand or a highlighted directory, otherwise the
			// selected command's label, and nothing at all when the entry is not selectable or
			// commands are globally off.
			if (currentSelectable && enabled) {
				
				if (selectedCommand == finishCommand ||
						selectedIndex < dirCount) {
					
					gr.drawImage(tickIcon, canvasWidth / 2, canvasHeight  - largeLineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
					
				} else {
					
					gr.setFont(largeFont);
					gr.drawString(selectedCommand.getLabel(), canvasWidth / 2, canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}

		if (this.busy) {

			gr.drawImage(this.traversingIcon, canvasWidth, 0, Graphics.TOP | Graphics.RIGHT);
		}
		
		// Each paint moves the top up 1 pixel and widens the dialog by 2 pixels until both targets
		// are reached, then sets dialogOpen; when dialogOpen is already true, the same steps run
		// in reverse until the rectangle is back at zero width on the bottom line.
		if (animating) {
			
			if (dialogOpen) {
				
				if (dialogY >= dialogBottomY && dialogX <= 0) {
					
					dialogOpen = false;
					animating = false;
					
				} else {
					
					if (dialogY < dialogBottomY) {
						
						++dialogY;
					}
					
					if (dialogX > 0) {
						
						dialogX -= 2;
					}
				}
			} else {
				
				// E.g. on a 240x320 screen with a 20-pixel line, the top moves from 300 to 248 in
				// 52 paints and the width reaches 180 in 90 paints, so the dialog opens on the
				// 90th paint.
				if (dialogY <= dialogTopY && dialogX >= dialogMaxWidth) {
					
					dialogOpen = true;
					commandIndex = 0;
					animating = false;
					
				} else {
					
					if (dialogY > dialogTopY) {
						
						--dialogY;
					}
					
					if (dialogX < dialogMaxWidth) {
						
						dialogX += 2;
					}
				}
			}
		}
		
		if (animating || dialogOpen) {
			
			gr.setColor(0x00000000);
			gr.fillRect(0, dialogY, dialogX, dialogBottomY - dialogY);
			
			gr.setColor(0x0EFCFF);
			gr.drawRect(0, dialogY, dialogX, dialogBottomY - dialogY);
			
			if (dialogOpen && !animating) {
			
				gr.setColor(0x0DEAED);
				gr.setFont(largeFont);
				
				// A command is greyed when it is disabled, or when it is the selected command
				// while commands are globally off or nothing is marked; this matches the test that
				// blocks running it.
				for (int i = commands.length - 1; i >= 0; --i) {
					
					int y = dialogTopY + i * smallLineHeight;
					
					if(commandIndex == i) {
						
						gr.setColor(0x033C3C);  	
						gr.drawImage(dialogHighlight, 0, y, Graphics.LEFT | Graphics.TOP);
					}
					
					if ((commandEnabled != null && !commandEnabled[i]) ||
							(commands[i] == selectedCommand && (!enabled || noneMarked))) {
						
						gr.setColor(0x00078688);
					}
					
					gr.drawString(commands[i].getLabel(),
							1, y, 0);

					gr.setColor(0x0DEAED);
				}
			}
		}
	}
	
	public final void keyPressed(int keyCode) {
		
		// Codes -11 and -7 are handled even while suspended or animating; every other code is
		// ignored in those states.
		if (keyCode == -11 || keyCode == -7 || (!suspended && !animating)) {
		
			switch (keyCode) {
				
				case -11:
					
					// Suspends the canvas and gives control back to the packer.
					suspended = true;
					packer.resume(this);
					return;
			
				case -36:
				case -1:
				case KEY_NUM2:
					
					moveUp();
					return;
					
				case -37:
				case -2:
				case KEY_NUM8:
					
					moveDown();
					return;
					
				case -8:
					
					// The delete form opens only for a real entry; its Yes answer later dispatches
					// deleteCommand for the selection or the marks.
					if (deleteAllowed && entries.size() > 0 && !entries.elementAt(selectedIndex).equals(parentEntry)) {
						
						display.setCurrent(deleteForm);
					}
					
					break;
					
				case -7:
					
					// Cancels an opening animation at once, starts closing an open dialog, leaves
					// marking mode, or else returns to the packer; during a closing animation it
					// does nothing.
					if (this.animating && !dialogOpen) {
						
						closeDialog();
						
					} else if (!animating) {
					
						if (this.dialogOpen) {
						
							openDialog();
						
						} else if (mode == MARKING) {
							
							toggleMarkMode(false);
							
						} else {
						
							packer.resume(this);
						}
					} else {
						
						return;
					}
					break;
			
				case -6:
					
					// A single command runs directly, and several open the options dialog.
					if (this.commands == null) {
						
						return;
						
					}	else if (commands.length == 1) {
						
						handleCommand(commands[0]);
						
					} else {
						
						openDialog();
					}
					
					break;
					
				case KEY_NUM5:
				case -5:
					
					if (!dialogOpen) {
						
						if (selectedIndex < dirCount && mode != MARKING) {
							
							// busy is painted synchronously before the blocking reload so the
							// traversing icon shows; loadEntries clears it.
							busy = true;
							this.repaint();
							this.serviceRepaints();
							
							final String selectedItem = (String) entries.elementAt(selectedIndex);
							
							if (selectedItem.equals(parentEntry)) {
								
								// Cuts back to the previous '/', e.g. "/e:/Music/" finds the slash
								// at index 3 and becomes "/e:/".
								int pos = currentPath.lastIndexOf('/', currentPath.length() - 2);
								currentPath = pos != -1 ? currentPath.substring(0, pos + 1) : "/";
								
								--depth;
									
							} else if (selectedIndex < dirCount) {
								
								currentPath += selectedItem;
								
								++depth;
							}
							
							int pathWidth = largeFont.stringWidth(currentPath);
							
							// Keeps the first four characters and the last segment, e.g.
							// "/e:/Music/Rock/Live/" becomes "/e:/.../Live/".
							if (pathWidth > canvasWidth) {
								
								int pos = currentPath.lastIndexOf('/', currentPath.length() - 2);
								displayPath = currentPath.substring(0, 4).concat("...").concat(currentPath.substring(pos));
								
							} else {
							
								displayPath = currentPath;
							}
							
							refreshEntries();
							
							return;
							
						} else if (currentSelectable) {
							
							if (mode == MARKING) {
								
								// Unmarking rescans from firstFileIndex because another entry may
								// still be marked; marking needs no scan.
								if (marked[selectedIndex]) {
					 			
									marked[selectedIndex] = false;
									
									noneMarked = true;
									
									for (int i = firstFileIndex; i < marked.length; ++i) {
										
										if (marked[i]) {
											
											noneMarked = false;
											break;
										}
									}
								} else {
									
									marked[selectedIndex] = true;
									
									noneMarked = false;
								}
								
								this.repaint();
								
							} else if (enabled) {
							
								handleCommand(selectedCommand);
							
							}
							
						}
					} else {
					
						// The same test that greys the entry in paint, so a greyed command cannot
						// be run; the dialog then closes without animation.
						if (commandEnabled[commandIndex] &&
								!(commands[commandIndex] == selectedCommand && (!enabled || noneMarked))) {
					
							handleCommand(commands[commandIndex]);
							closeDialog();
						}
					}
					
					break;
			}
		}
	}
	
	/**
	 * Yes dispatches deleteCommand for the current selection or marks; either answer returns the
	 * display to this canvas.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		
		if (command == yesCommand) {
			
			dispatchPathAction(deleteCommand);
		}
		
		display.setCurrent(this);
	}
	
	/**
	 * Puts the dialog straight back to its closed geometry, interrupts the animator thread and
	 * resets the highlighted command.
	 */
	private void closeDialog() {
		
		dialogY = dialogBottomY;
		dialogX = 0;
		this.animator.interrupt();
		dialogOpen = false;
		commandIndex = 0;
		this.repaint();
	}
	
	/**
	 * Held keys repeat only the movement codes, and only while not suspended.
	 */
	public final void keyRepeated(int keyCode) {
		
		if (!suspended) {
			
			switch (keyCode) {
				
				case -36:
				case -1:
				case KEY_NUM2:
					
					moveUp();
					return;
					
				case -37:
				case -2:
				case KEY_NUM8:
					
					moveDown();
					return;					
			}
		}
	}
	
	/**
	 * Marking commands are handled here; finishCommand is sent as List.SELECT_COMMAND, and any
	 * other command goes to the packer unchanged along with the current path or marks.
	 */
	private void handleCommand(Command command) {
		
		if (command == markItemsCommand) {
			
			toggleMarkMode(false);
			return;
			
		} else if (command == markAllCommand) {
			
			// In single selection, Mark all first enters marking mode and then marks everything;
			// in marking mode it only marks.
			switch (mode) {
			
				case SINGLE_SELECTION:
					
					toggleMarkMode(true);
					
					return;
					
				case MARKING:
					
					markAll();
					
					break;
			}
			
			return;
			
		} else if (command == unmarkAllCommand) {
			
			for (int i = firstFileIndex; i <= lastFileIndex; ++i) {
				
				marked[i] = false;
			}
			
			noneMarked = true;
			
			// Puts Mark all back into the last slot.
			commands[commands.length - 1] = markAllCommand;
			
			this.repaint();
			
			return;
			
		} else if (command == this.finishCommand) {
			
			dispatchPathAction(List.SELECT_COMMAND);
			
			return;
		}
		
		dispatchPathAction(command);
	}
	
	/**
	 * Entering marking mode puts selectedCommand into the Mark items slot, so the dialog offers
	 * the action for the marks; leaving restores Mark items. The marks themselves are kept.
	 */
	private void toggleMarkMode(boolean markAll) {
		
		switch (mode) {
		
			case SINGLE_SELECTION:
	
				commands[commands.length - 2] = selectedCommand;
				mode = MARKING;
				
				if(markAll) {
					
					markAll();
				}
				break;
				
			case MARKING:
				
				commands[commands.length - 2] = markItemsCommand;
				mode = SINGLE_SELECTION;
				break;
		}
		
		closeDialog();
	}
	
	/**
	 * A new RepaintThread is made on every call because a Java Thread cannot be started twice; the
	 * direction comes from dialogOpen, so this call also starts closing an open dialog.
	 */
	private void openDialog() {
		
		animating = true;
		animator = null;
		animator = new RepaintThread(this);
		animator.start();
	}
	
	/**
	 * Marks the firstFileIndex..lastFileIndex range and turns the last slot into Unmark all.
	 */
	private void markAll() {
		
		for (int i = firstFileIndex; i <= lastFileIndex; ++i) {
			
			marked[i] = true;
		}
		
		noneMarked = false;
		
		commands[commands.length - 1] = unmarkAllCommand;
		
		this.repaint();
	}
	
	/**
	 * In the dialog, cycles the command highlight with wraparound; in the list, wraps from the top
	 * to the last entry and scrolls so that the last visibleRows entries show.
	 */
	private void moveUp() {
		
		if (this.dialogOpen) {
			
			if (commandIndex == 0) {
				
				commandIndex = commands.length - 1;
				
			} else {
				
				--commandIndex;
			}
		} else {
		
			if (entries.size() == 0) {
				
				return;	
			}
			
			if (this.selectedIndex == 0) {
				
				selectedIndex = entries.size() - 1;
				
				if (entries.size() > this.visibleRows) {
				
					this.visibleEnd = entries.size();
					this.scrollOffset = visibleEnd - visibleRows;
				}
				
			} else {
				
				--selectedIndex;
				
				// Scrolls up when the selection comes within two rows of the top, e.g.
				// scrollOffset 5 with the selection moving to 6 gives scrollOffset 4.
				if (this.scrollOffset != 0 && selectedIndex - scrollOffset < 2) {
					
					--scrollOffset;
					--visibleEnd;
				}
			}
		
			currentSelectable = isSelectable((String) entries.elementAt(selectedIndex));
		}
		
		this.repaint();
	}
	
	private void moveDown() {
		
		if (this.dialogOpen) {
			
			if (commandIndex >= commands.length - 1) {
				
				commandIndex = 0;
				
			} else {
				
				++commandIndex;
			}
		} else {
			
	
			if (entries.size() == 0) {
				
				return;	
			}
			
			if (selectedIndex >= entries.size() - 1) {
				
				selectedIndex = 0;
				
				if (entries.size() > this.visibleRows) {
				
					this.visibleEnd = this.visibleRows;
					this.scrollOffset = 0;
				}	
			} else {
				
				++selectedIndex;
				
				// Scrolls down when the selection is within three rows of visibleEnd, e.g.
				// visibleEnd 16 with the selection moving to 14 gives visibleEnd 17 and
				// scrollOffset 1.
				if (this.visibleEnd < this.entries.size() &&
						visibleEnd - selectedIndex < 3) {
					
					++this.visibleEnd;
					++this.scrollOffset;
				}
			}
		
			currentSelectable = isSelectable((String) entries.elementAt(selectedIndex));
		}
		
		this.repaint();
	}
	
	/**
	 * Null leaves the current list untouched; otherwise the entries, labels, scroll window,
	 * selection and marks are rebuilt from scratch.
	 */
	public final void loadEntries(Enumeration items) {
		
		if (items == null) {
			
			return;
		}		
		
		entries.removeAllElements();
		labels.removeAllElements();
		
		dirCount = 0;
		this.scrollOffset = 0;
		
		this.visibleEnd = this.visibleRows;
		
		selectedIndex = 0;
		currentSelectable = false;
		
		Vector fileItems = new Vector();
		
		// The parent entry goes first and counts as a directory.
		if (!currentPath.equals("/")) {
			
			entries.addElement(parentEntry);
			labels.addElement(parentEntry);
			
			++dirCount;
		}
		
		for (String item; items.hasMoreElements(); ) {
			
			// A trailing slash marks a directory; directories keep the order of the enumeration,
			// and files are collected separately so they can be sorted or grouped below.
			if ((item = (String) items.nextElement()).endsWith("/")) {
				
				entries.addElement(item);
				labels.addElement(shortenLabel(item.substring(0, item.length() - 1)));
				
				++dirCount;
				
			} else {
				
				fileItems.addElement(item);
			}
		}
		
		if (fileExtensions == null) {
		
			EntrySorter.sortStrings(fileItems);
			
		} else {
			
			this.groupEnds = EntrySorter.groupByExtension(fileItems, fileExtensions, true);
			IntArrays.prefixSum(groupEnds, dirCount);
		}
		
		for (items = fileItems.elements(); items.hasMoreElements(); ) {
			
			String item = (String) items.nextElement();
			
			entries.addElement(item);
			labels.addElement(shortenLabel(item));
		}
		
		if (entries.size() > 0) {
		
			currentSelectable = isSelectable((String) entries.elementAt(selectedIndex));
			
			// The markable range starts at 0 when the first entry is selectable, at 1 to skip the
			// parent entry when directories are selectable, and otherwise at the first file; it
			// ends just before the first unselectable entry after that.
			firstFileIndex = currentSelectable ? 0 : showDirs ? 1 : dirCount;
			lastFileIndex = entries.size() - 1;
			
			for (int i = firstFileIndex; i < entries.size(); ++i) {
				
				if (!isSelectable((String) entries.elementAt(i))) {
					
					lastFileIndex = i - 1;
					break;
				}
			}
			
			// Sized to the whole list so it is indexed by entry position; it is rebuilt on every
			// load, so marks never survive a reload.
			marked = null;
			marked = new boolean[entries.size()];
		}
		
		noneMarked = true;
		busy = false;
		
		if (this.isShown()) {
			
			this.repaint();
		}
	}
	
	/**
	 * The PathTask runs on its own thread but is joined at once, so the caller blocks until it
	 * ends; an interrupt while waiting is only printed.
	 */
	private void refreshEntries() {
		
		try {
			
			Thread pathThread = new PathTask(this);	
			pathThread.start();
			pathThread.join();
		
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks key handling before reporting the stop to the packer.
	 */
	final void onSecurityStop() {

		this.suspended = true;
		this.packer.handleSecurityStop();
	}
	
	private String shortenLabel(String label) {
		
		int ellipsisWidth = smallFont.stringWidth("...");
		// Room left after the icon, and in marking mode also after space for the tick; labels are
		// fitted using the mode at load time.
		int allowedW = mode == MARKING ? canvasWidth - ((folderIcon.getWidth() + 2) << 1) : canvasWidth - folderIcon.getWidth() + 2;
		int fullW;
		
		if ((fullW = smallFont.stringWidth(label)) > allowedW) {
			
			int cutLength = 1, excessWidth = fullW + ellipsisWidth -  allowedW, i = label.length() - 1;
		
			// Grows cutLength one trailing character at a time until the last cutLength characters
			// are wider than the excess, so it ends one past the number of characters that must
			// go.
			while (i > 0 && smallFont.substringWidth(label, i, cutLength) <= excessWidth) {
				
				++cutLength;
				--i;
			}
		
			int dotIndex = label.lastIndexOf('.');
			
			// When the part from the last dot onward is at least cutLength characters, the
			// extension is dropped instead, e.g. "song.mp3" with cutLength 3 becomes "song...".
			if (dotIndex > 0 && label.length() - dotIndex >= cutLength) {
				
				label = label.substring(0, dotIndex).concat("...");
			
			} else {
			
				label = label.substring(0, label.length() - cutLength).concat("...");
			}
		
		}
		
		return label;
	}
	
	private boolean isSelectable(String entry) {
		
		if (entry.equals(parentEntry)) {
			
			return false;
			
		} else if (entry.endsWith("/")) {
			
			return showDirs;
			
		} else if (fileExtensions != null && !showAll) {
			
			// Characters after the last dot, e.g. "a.MP3" gives 3 and matches "mp3"; with no dot
			// the whole name is compared, and a trailing dot gives 0 and rejects the entry.
			int extLen = entry.length() - entry.lastIndexOf('.') - 1;
			
			if (extLen < 1) {
				
				return false;
			}
			
			String entryExt = entry.substring(entry.length() - extLen, entry.length());
			
			for (int i = 0; i < fileExtensions.length; ++i) {
				
				if (fileExtensions[i].equalsIgnoreCase(entryExt)) {
				
					return true;
				}
			}
			
			return false;
			
		} else {
			
			// Without a filter, or with showAll set, files are selectable only when showAll is
			// set.
			return showAll;
		}
	}
	
	/**
	 * Single selection sends a one-element array whose element stays null for an empty list;
	 * marking sends the URLs of the marked entries in range, or null when none are marked.
	 */
	private void dispatchPathAction(Command action) {
		
		switch (mode) {
		
			case SINGLE_SELECTION:
				
				final String[] fileName = new String[1];
				
				if (entries.size() > 0) {
				
					fileName[0] = "file://" + currentPath + entries.elementAt(selectedIndex);
				}
				
				packer.pathAction(this, action, fileName);
					
				return;
				
			case MARKING:
				
				final String[] selected;
				
				if (entries.size() > 0) {
				
					final Vector tmpSet = new Vector();
					
					for (int i = firstFileIndex; i <= lastFileIndex; ++i) {
						
						if (marked[i]) {
							
							tmpSet.addElement("file://" + currentPath + entries.elementAt(i));
						}
					}
									
					if (tmpSet.size() != 0) {
					
						selected = new String[tmpSet.size()];
						tmpSet.copyInto(selected);
						
					} else {
						
						selected = null;
					}
				} else {
					
					selected = null;
				}
				packer.pathAction(this, action, selected);
				
		}
	}
	
	protected final void sizeChanged(int width, int height) {
		
		// Only full-screen mode is reapplied; canvasWidth and canvasHeight are final and keep the
		// size read in the constructor.
		this.setFullScreenMode(true);
    }
	
	protected final void showNotify() {
		
		// Every show reloads the current directory, which resets the selection, scrolling and
		// marks.
		if (this.fileStructure == null) {
			
			throw new IllegalStateException("Cannot run whithout file structure");
		}
		
		suspended = false;
		refreshEntries();
	}
	
	protected final void hideNotify() {
		
		// a hide may be reported after the canvas was shown again (progress form, then back)
		this.suspended = !this.isShown();
	}
	
	/**
	 * These static accessors let other classes in the package read private state.
	 */
	static final String pathOf(FileBrowserCanvas browser) {
		
		return browser.currentPath;
	}

	static final EntrySource fileStructureOf(FileBrowserCanvas browser) {
		
		return browser.fileStructure;
	}
	
	static final boolean isAnimating(FileBrowserCanvas browser) {
		
		return browser.animating;
	}
}
