import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
* Окошко для ввода имени новой папки внутри архива.
*/
public final strictfp class NameInputBox extends TextBox
{
	/**
	* Символы, недопустимые в имени файла.
	*/
	private static final char[] badChars = { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };
	
	/**
	 * Public so the listener can recognise OK by identity.
	 */
	public static Command okCommand = new Command("OK", Command.OK, 1);
	private static Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	
	public NameInputBox(String title, CommandListener listener)
	{
		// Names are limited to 32 characters.
		super(title, "", 32, TextField.ANY);
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(listener);
	}
	
	/**
	* Заменяет недопустимые символы имени дефисом и отбрасывает
	* дефис в конце имени.
	*/
	public final String getSafeName()
	{
		// Example: "a/b?" becomes "a-b". Only one trailing hyphen is dropped, so "a??" gives "a-".
		char[] name = getString().toCharArray();
		for (int i = 0; i < name.length; i++)
			for (int j = 0; j < badChars.length; j++)
			if (name[i] == badChars[j]) { name[i] = '-'; }
		if (name.length > 0 && name[name.length - 1] == '-')
			return new String(name, 0, name.length - 1);
		return new String(name);
	}
}
