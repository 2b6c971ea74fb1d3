/*
 * Shows a contact import result, using its first line as the title. The remaining text goes to
 * MailClient.importContacts, which returns how many new contacts it found. The save command
 * appears only when that count is positive. Choosing it calls MailClient.mergeImported and shows a
 * two-second alert with the count.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ImportResultForm extends Form implements CommandListener {

	private Display display;
	private Displayable previous;
	
	private Command backCommand=new Command("Zpět", Command.BACK, 1),
	saveCommand=new Command("Uložit kontakty", Command.OK, 1);
	
	public ImportResultForm(Display display, Displayable previous) {
		super("");
		this.display=display;
		this.previous=previous;
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * Static, so the count is shared across instances and holds the result of the latest
	 * showResult call.
	 */
	private static int newContacts;
	
	public final void showResult(String text, int count) {
		while(size()>0) delete(0);
		int i=text.indexOf("\n");
		// The test is i>0, not i>=0, so text that starts with a newline stays whole and the
		// current title is kept.
		if(i>0) {
			setTitle(text.substring(0, i));
			text=text.substring(i+1);
		}
		append(text);
		newContacts=MailClient.importContacts(text);
		
		// The form is reused, so the command must be removed on zero or it would stay from an
		// earlier import.
		if(newContacts>0) addCommand(saveCommand); else removeCommand(saveCommand);
		display.setCurrent(this);
	}

	private Alert resultAlert;

	public final void commandAction(Command cmd, Displayable displayable) {
		if(cmd==saveCommand) {
			MailClient.mergeImported();
			// The alert is created once and reused; only its text changes.
			if(resultAlert==null) {
				resultAlert=new Alert("Výsledek", null, null, AlertType.INFO);
				resultAlert.setTimeout(2000);
			}
			resultAlert.setString("Nových kontaktů: "+newContacts);
			// When the alert times out, the display returns to this form.
			display.setCurrent(resultAlert, this);
		} else {
			display.setCurrent(previous);
		}
	}
}
