/*
 * Collects the recipient for a composed text and sends it through MessengerState and a
 * ResponseForm. A caller sets mode, then calls initSmsForm or initEmailForm, then open; the init
 * methods read mode, so it must be set first. Modes 0 to 3 use the phone number field and mode 1
 * also adds a send-time field, while any other mode uses the e-mail and subject fields. Back
 * returns to the Navigator given to open.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MessageForm extends Form implements Navigator
{
	private Command sendCommand;
	private Command addressCommand;
	private Command backCommand;
	private Navigator listener;
	private Display display;
	private TextField recipientField;
	private TextField emailField;
	private TextField subjectField;
	private DateField timeField;
	private String messageText;
	/**
	 * Set by the caller before init: 0 to 3 for SMS variants and 9 for e-mail; fillRecipient
	 * treats every mode other than 9 as SMS.
	 */
	public int mode;
	/**
	 * Time preset into the time field, kept so formatTimestamp can tell whether the user changed
	 * it.
	 */
	private long timestamp;

	public MessageForm(String title)
	{
		super(title);

		sendCommand = new Command("Odeslat", Command.ITEM, 1);
		addressCommand = new Command("Adresář", Command.ITEM, 1);
		backCommand = new Command("Zpět", Command.BACK, 2);

		recipientField = new TextField("Příjemce:", "", 32, TextField.PHONENUMBER);
		emailField = new TextField("E-mail příjemce:", "", 64, TextField.EMAILADDR);
		subjectField = new TextField("Předmět:", "", 64, TextField.ANY);
		timeField = new DateField("Čas odeslání", DateField.DATE_TIME);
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

	public final void commandAction(Command c, Displayable s)
	{
		if (c == addressCommand)
		{
			// A new contact list each time, shown without its New and Delete commands.
			AddressList addressList = new AddressList(display, this);
			addressList.setEditMode(false);
		}
		else if (c == sendCommand)
		{
			String requestCode;

			// The inline assignments keep the entered address in MessengerState so it can prefill the
			// next form. Only mode 1 sends a time.
			if (mode == 0)
				requestCode = MessengerState.buildMessage((byte) mode, MessengerState.lastRecipient = recipientField.getString(), messageText, null, null);
			else if (mode == 1)
				requestCode = MessengerState.buildMessage((byte) mode, MessengerState.lastRecipient = recipientField.getString(), messageText, null, timeField.getDate());
			else if (mode == 2)
				requestCode = MessengerState.buildMessage((byte) mode, MessengerState.lastRecipient = recipientField.getString(), messageText, null, null);
			else if (mode == 3)
				requestCode = MessengerState.buildMessage((byte) mode, MessengerState.lastRecipient = recipientField.getString(), messageText, null, null);
			else
				requestCode = MessengerState.buildMessage((byte) mode, MessengerState.lastEmailRecipient = emailField.getString(), messageText, subjectField.getString(), null);

			// listener is cast to Displayable so ResponseForm can return to it; a Navigator that
			// is not also a Displayable fails here with ClassCastException. The text is saved as a
			// draft after the request is handed over.
			new ResponseForm(display, (Displayable) listener, this,
				"http://sms-gateway.example/oskarek/main.php", requestCode, null);

			MessengerState.draftText = messageText;
			MessengerState.saveDraft();
		}
		else
		{
			// Only the back command reaches here, returning to the Navigator passed to open.
			listener.show();
		}
	}

	// Returns null when the user left the preset time unchanged
	private String formatTimestamp(Date d)
	{
		if (d.getTime() == timestamp)
			return null;

		// Six fields give fourteen digits: four for the year and two for each other part.
		StringBuffer buffer = new StringBuffer(14);

		Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(d);

		int value = calendar.get(Calendar.YEAR);
		appendPadded(buffer, value);

		// Calendar months count from 0, so 1 is added; a March date yields 3 and is written as 03.
		value = calendar.get(Calendar.MONTH) + 1;
		appendPadded(buffer, value);

		value = calendar.get(Calendar.DAY_OF_MONTH);
		appendPadded(buffer, value);

		value = calendar.get(Calendar.HOUR_OF_DAY);
		appendPadded(buffer, value);

		value = calendar.get(Calendar.MINUTE);
		appendPadded(buffer, value);

		value = calendar.get(Calendar.SECOND);
		appendPadded(buffer, value);

		return buffer.toString();
	}

	private static void appendPadded(StringBuffer buffer, int value)
	{
		// Pads to two digits only: 7 becomes 07, while larger values are written as they are.
		if (value < 10)
			buffer.append('0');

		buffer.append(value);
	}

	public final void initSmsForm(String messageText)
	{
		this.messageText = messageText;

		if (MessengerState.rememberRecipient)
			recipientField.setString(MessengerState.lastRecipient);

		append(recipientField);

		if (mode == 1)
		{
			// The same millisecond value feeds both the field and timestamp, so an untouched date
			// compares equal.
			timestamp = System.currentTimeMillis();
			timeField.setDate(new Date(timestamp));
			append(timeField);
		}

		addCommand(backCommand);
		addCommand(sendCommand);

		// The contact list is offered only when there is at least one contact.
		if (MessengerState.getContactCount() > 0)
			addCommand(addressCommand);
	}

	public final void initEmailForm(String messageText)
	{
		this.messageText = messageText;

		if (MessengerState.rememberRecipient)
			emailField.setString(MessengerState.lastEmailRecipient);

		append(emailField);
		append(subjectField);

		addCommand(backCommand);
		addCommand(sendCommand);

		if (MessengerState.getContactCount() > 0)
			addCommand(addressCommand);
	}

	public final void fillRecipient(int index)
	{
		if (mode != 9)
			recipientField.setString(MessengerState.getContactNumber(index));
		else
			emailField.setString(MessengerState.getContactEmail(index));
	}
}
