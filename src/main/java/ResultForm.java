/*
 * Displays a text reply on a form whose back command returns to a fixed screen; showText can be
 * called repeatedly because it clears earlier content first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ResultForm extends Form implements CommandListener
{
	private Command backCommand;
	private Display display;
	private Displayable returnTo;

	public ResultForm(Display d, Displayable rt)
	{
		super("");

		display = d;
		backCommand = new Command("Zpět", Command.BACK, 1);
		returnTo = rt;

		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void showText(String text, int requestCode)
	{
		while (size() > 0)
			delete(0);

		// The first line, if present, becomes the title
		int index = text.indexOf("\n");

		// A newline at position 0 gives no title, so such text is shown whole, leading newline
		// included.
		if (index > 0)
		{
			setTitle(text.substring(0, index));
			text = text.substring(index + 1);
		}

		append(text);
		display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		display.setCurrent(returnTo);
	}
}
