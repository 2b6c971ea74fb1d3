/*
 * Shows one archived message, chosen by an integer index into MessengerState, as a form: the
 * sender goes in the title, followed by the time, an icon with the recipients, a subject line for
 * one archive type, and the body. showEvent rebuilds the form and makes it current. commandAction
 * either returns to the screen given at construction or hands the body to the shared SmsEditor,
 * which returns to that same screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class EventDetailForm extends Form implements CommandListener {

	private Display display;
	private Displayable returnTo;

	private Command backCommand;
	private Command useCommand;

	private int eventId;

	public EventDetailForm(Display d, Displayable returnFrom) {
		super("");

		backCommand = new Command("Zpět", Command.BACK, 1);
		useCommand = new Command("Použít", Command.OK, 2);

		display = d;
		returnTo = returnFrom;
		addCommand(backCommand);
		addCommand(useCommand);
		this.setCommandListener(this);
	}

	public void showEvent(int event) {
		eventId = event;
		String recipient = MessengerState.formatRecipients(MessengerState
				.getArchiveDestination(event), false);
		// Items are deleted from the front until none remain, so reusing the form for another
		// event does not pile up the previous event's lines.
		while (this.size() > 0)
			this.delete(0);
		this.setTitle("Od: " + MessengerState.getArchiveSource(event));
		this.append("Čas: "
				+ MessengerState.formatDateTime(MessengerState
						.getArchiveTime(event)) + "\n");
		this.append("Pro: ");
		this.append(MessengerState.getArchiveIcon(event));
		this.append(recipient + "\n");
		// Only archive type 9 gets a subject line.
		if (MessengerState.getArchiveType(event) == 9)
			this.append("Předmět: "
					+ MessengerState.getArchiveSubject(event) + "\n");
		this.append("\n" + MessengerState.getArchiveBody(event));
		display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		// The body is looked up again through eventId, so showEvent must have run before this
		// command can reuse the right message.
		if (c == useCommand) {
			SmsEditor.getInstance()
					.setString(MessengerState.getArchiveBody(eventId));
			SmsEditor.getInstance().show(display, returnTo);
		} else
			display.setCurrent(returnTo);
	}
}
