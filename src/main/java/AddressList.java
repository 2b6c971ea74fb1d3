/*
 * Lists the contacts from MessengerState and lets the user open, add or delete them through a
 * shared ContactForm that returns here. setEditMode controls whether New and Delete are offered
 * and also puts the list on screen, so callers show the list through that method.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Contact list whose row i is always contact i in MessengerState; adding and deleting rows goes through
 * the same index so the two stay aligned.
 */
public final class AddressList extends List implements CommandListener
{
	/**
	 * Command objects are static and shared by every instance; calling addCommand with one already
	 * present leaves the list unchanged.
	 */
	private static final Command newCommand = new Command("Nový", Command.ITEM, 2);
	private static final Command deleteCommand = new Command("Smazat", Command.ITEM, 3);
	private static final Command backCommand = new Command("Zpět", Command.BACK, 1);
	private Display display;
	private Displayable returnTo;
	private boolean editMode;
	private ContactForm contactEditor;

	public AddressList(Display d, Displayable rt)
	{
		super("Adresář", List.IMPLICIT);

		display = d;
		returnTo = rt;

		for (int i = 0, count = MessengerState.getContactCount(); i < count; ++i)
			append(MessengerState.getContactName(i), null);

		contactEditor = new ContactForm(display, this);

		addCommand(newCommand);
		addCommand(deleteCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void setEditMode(boolean b)
	{
		editMode = b;

		if (editMode)
		{
			addCommand(newCommand);
			addCommand(deleteCommand);
		}
		else
		{
			removeCommand(newCommand);
			removeCommand(deleteCommand);
		}

		display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable s)
	{
		if (c == List.SELECT_COMMAND)
		{
			// Outside edit mode, choosing a row does nothing.
			if (editMode)
				contactEditor.loadContact(getSelectedIndex());
		}
		else if (c == newCommand)
		{
			// -1 is passed in place of a row index, since no existing contact is chosen.
			contactEditor.loadContact(-1);
		}
		else if (c == deleteCommand)
		{
			// getSelectedIndex yields -1 on an empty list, which the check below skips.
			int index = getSelectedIndex();

			if (index >= 0)
			{
				MessengerState.removeContact(index);
				delete(index);
			}
		}
		else if (c == backCommand)
		{
			display.setCurrent(returnTo);
		}
	}
}
