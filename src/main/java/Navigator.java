import javax.microedition.lcdui.CommandListener;

/**
 * A screen that handles its own commands and can be shown again by the screen it opened.
 */
public interface Navigator extends CommandListener
{
	public void show();
}
