/*
 * Text editor for composing a message of up to 760 characters, with commands that open a
 * MessageForm in one of five sending modes. Each send command builds a new form, sets its mode
 * before calling the matching init method, and opens it with this editor as the screen to return
 * to. When the character count option is on, a timer started in the constructor refreshes the
 * title every 250 ms on its own thread until the back command cancels it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextComposer extends TextBox implements Navigator
{
	public Command sendSmsCommand;
	public Command sendSmsServiceCommand;
	public Command sendTZonesCommand;
	public Command sendTZonesFreeCommand;
	public Command sendEmailCommand;
	private Command condenseCommand;
	private Command backCommand;
	private Navigator listener;
	private Display display;

	private java.util.Timer timer;
	private int lastLength = 0;

	/**
	 * Accented capitals and lowercase letters pair up by position, so index i in one string is the
	 * case partner of index i in the other.
	 */
	String upperChars = "ÁÉĚÍÝÓÚŽŠČŘĎŤŇ";
	String lowerChars = "áéěíýóúžščřďťň";

	public TextComposer(String title)
	{
		super(title, "", 760, TextField.ANY);

		sendSmsCommand = new Command("Odeslat SMS", Command.SCREEN, 1);
		sendSmsServiceCommand = new Command("SMS přes Službu", Command.SCREEN, 2);
		sendTZonesCommand = new Command("SMS přes t-zones", Command.SCREEN, 2);
		sendTZonesFreeCommand = new Command("přes t-zones free", Command.SCREEN, 2);
		sendEmailCommand = new Command("Odeslat e-mail", Command.SCREEN, 2);
		condenseCommand = new Command("Zhustit", Command.SCREEN, 2);
		backCommand = new Command("Zpět", Command.BACK, 3);

		addCommand(sendSmsCommand);
		addCommand(sendSmsServiceCommand);
		addCommand(sendTZonesCommand);
		addCommand(sendTZonesFreeCommand);
		addCommand(sendEmailCommand);
		addCommand(condenseCommand);
		addCommand(backCommand);

		if (MessengerState.showCharCount)
		{
			timer = new java.util.Timer();

			timer.schedule(new java.util.TimerTask()
			{
				public final void run()
				{
					refreshTitle(TextComposer.this);
				}
			}, 0, 250);
		}
	}

	public final void open(Display d, Navigator l)
	{
		listener = l;
		display = d;
		show();
	}

	public final void show()
	{
		setCommandListener(this);
		display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable s)
	{
		if (command == sendSmsCommand)
		{
			MessageForm messageForm = new MessageForm("Odeslání zprávy");
			messageForm.mode = 0;
			messageForm.initSmsForm(getString());
			messageForm.open(display, this);
		}
		else if (command == sendSmsServiceCommand)
		{
			MessageForm messageForm = new MessageForm("Odeslání zprávy");
			messageForm.mode = 1;
			messageForm.initSmsForm(getString());
			messageForm.open(display, this);
		}
		else if (command == sendTZonesCommand)
		{
			MessageForm messageForm = new MessageForm("Odeslání zprávy");
			messageForm.mode = 2;
			messageForm.initSmsForm(getString());
			messageForm.open(display, this);
		}
		else if (command == sendTZonesFreeCommand)
		{
			MessageForm messageForm = new MessageForm("Odeslání zprávy");
			messageForm.mode = 3;
			messageForm.initSmsForm(getString());
			messageForm.open(display, this);
		}
		else if (command == sendEmailCommand)
		{
			MessageForm emailForm = new MessageForm("Odeslat e-mail");
			emailForm.mode = 9;
			emailForm.initEmailForm(getString());
			emailForm.open(display, this);
		}
		else if (command == condenseCommand)
		{
			setString(capitalizeWords(getString()));
		}
		else
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}

			listener.show();
		}
	}

	// Shows the character count with the matching Czech plural form
	private void updateTitle()
	{
		int length = getString().length();

		// Skipping unchanged lengths avoids resetting the title on every tick; while the editor is
		// hidden, lastLength is left as it was, so the next visible tick still updates.
		if (!isShown() || lastLength == length)
			return;

		lastLength = length;

		switch (length)
		{
		case 1:
			setTitle(new StringBuffer().append(length).append(" ")
				.append("znak").toString());
			return;

		case 2:
		case 3:
		case 4:
			setTitle(new StringBuffer().append(length).append(" ")
				.append("znaky").toString());
			return;

		// Lengths 0 and 5 and up take the third plural form, e.g. 0 znaků or 12 znaků.
		default:
			setTitle(new StringBuffer().append(length).append(" ")
				.append("znaků").toString());
		}
	}

	private boolean isCzechUpper(char c)
	{
		return Character.isUpperCase(c) || upperChars.indexOf(c) >= 0;
	}

	private char toUpperCzech(char c)
	{
		int index = lowerChars.indexOf(c);

		if (index >= 0)
			return upperChars.charAt(index);

		// Characters outside the lists fall back to Character's own case mapping.
		return Character.toUpperCase(c);
	}

	private char toLowerCzech(char c)
	{
		int index = upperChars.indexOf(c);

		if (index >= 0)
			return lowerChars.charAt(index);

		return Character.toLowerCase(c);
	}

	// Removes spaces and marks each word start by flipping the letter case
	// relative to the preceding character
	private String capitalizeWords(String str)
	{
		StringBuffer buffer = new StringBuffer(str);
		int length = buffer.length();

		char previous = 0;

		for (int i = 0; i < length; ++i)
		{
			if (buffer.charAt(i) != ' ')
				continue;

			// Deleting shifts the next character into slot i, which is then recased; --i and
			// --length keep the loop on the shifted text.
			buffer.deleteCharAt(i);

			// A space at the end has nothing after it to recase.
			if (i == length - 1)
				break;

			char current = buffer.charAt(i);

			// At index 0 previous is not updated; with a leading space it is still 0, which is not
			// upper case, so the first word starts upper case.
			if (i > 0)
				previous = buffer.charAt(i - 1);

			// The new start letter takes the opposite case of the character before it: ab cd
			// becomes abCd, but AB cd becomes ABcd.
			char result = !isCzechUpper(previous) ? toUpperCzech(current) : toLowerCzech(current);

			--length;

			buffer.setCharAt(i, result);
			--i;
		}

		return buffer.toString();
	}

	/**
	 * Static bridge letting the anonymous timer task call the private updateTitle.
	 */
	static void refreshTitle(TextComposer c)
	{
		c.updateTitle();
	}
}
