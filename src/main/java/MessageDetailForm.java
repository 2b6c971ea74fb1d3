/*
 * Displays one outbox message from MailClient, looked up by index. It shows the sender as the
 * title, the formatted time, the recipient with its icon, an optional subject, and then the body.
 * The index is kept so that the use command can copy this message's body into the shared
 * SmsComposer. Back returns to the screen given to the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

//sekce "detail zprava"
public final class MessageDetailForm extends Form implements CommandListener {
	
	private Display display;
	private Displayable previous;
	
	/**
	 * Set by showMessage and read by commandAction, so showMessage must run before the use command
	 * is chosen.
	 */
	private int messageIndex;
	
	private Command backCommand = new Command("Zpět", Command.BACK, 1),
	useCommand = new Command("Použít", Command.OK, 2);
	
	public MessageDetailForm(Display display, Displayable previous) {
		super("");
		this.display=display;
		this.previous=previous;
		addCommand(backCommand);
		addCommand(useCommand);
		setCommandListener(this);
	}
	
	public final void showMessage(int messageIndex) {
		this.messageIndex=messageIndex;
		
		String recipient=MailClient.getOutboxRecipient(messageIndex);
		String contactName=MailClient.findContactTitle(recipient);
		// When a contact matches, its title goes in front of the address; for example, title
		// "Home" and address "602" give "Home 602".
		if(contactName!=null) recipient=contactName+" "+recipient;

		while(size()>0) delete(0);
		setTitle("Od: "+MailClient.getOutboxSender(messageIndex));
		append("Čas: "+MailClient.formatTime(MailClient.getOutboxTime(messageIndex))+"\n");
		append("Pro: ");
		append(MailClient.getOutboxIcon(messageIndex));
		append(recipient+"\n");
		// Only messages of type 9 get a subject line.
		if(MailClient.getOutboxType(messageIndex)==9) {
			append("Předmět: "+MailClient.getOutboxSubject(messageIndex)+"\n");
		}
		// The leading newline leaves a blank line between the header and the body.
		append("\n"+MailClient.getOutboxBody(messageIndex));
		
		display.setCurrent(this);
	}

	public final void commandAction(Command cmd, Displayable displayable) {
		// Copies the stored body into the composer and opens it with clearText cleared; Back
		// returns to the previous screen instead.
		if(cmd==useCommand) {
			MailClient.clearText = false;
			String body=MailClient.getOutboxBody(messageIndex);
			SmsComposer.getInstance().setString(body);
			SmsComposer.getInstance().show(display, previous);
		} else {
			display.setCurrent(previous);
		}
	}

}
