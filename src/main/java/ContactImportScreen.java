/*
 * Shows a server reply and offers to save the contacts found in it. showMessage uses the reply's
 * first line as the title, appends the rest, and passes it to MailData.importContacts. The save
 * command appears only when that call reports at least one new contact. Saving calls
 * MailData.mergeImported, shows the count in an alert and then returns to this form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A {@link Form} that imports contacts from a server reply message.
 * Displays the parsed contacts after receiving a response from
 * the server, and gives the user an option to save them.
 */
public final class ContactImportScreen extends Form implements CommandListener {
    private Command backCommand = new Command("Zpět", Command.BACK, 1);
    private Command saveCommand = new Command("Uložit kontakty", Command.OK, 1);

    private Display display;
    private Displayable returnScreen;

    /**
     * Set by showMessage and read when saving, so the alert reports the count from the last parsed
     * reply.
     */
    private static int newContactCount;
    
    private Alert resultAlert;
    
    /**
     * Create a new ContactImportScreen.
     * 
     * @param display
     * @param returnScreen
     */
    public ContactImportScreen(Display display, Displayable returnScreen) {
        super("");

        this.display = display;
        this.returnScreen = returnScreen;

        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Show the importable contacts that are contained in a
     * server reply message.
     * 
     * @param response
     * @param replyType
     */
    public final void showMessage(String response, int replyType) {
        while (this.size() > 0) this.delete(0);

        // Only a newline after position 0 splits off a title; a reply that starts with a newline
        // or has none is shown whole, and the title stays as it was.
        int title = response.indexOf("\n");
        if (title > 0) {
            this.setTitle(response.substring(0, title));
            response = response.substring(title + 1);
        }
        this.append(response);
        
        // Parse the message and extract contacts from it
        newContactCount = MailData.importContacts(response);

        if (newContactCount > 0)
            this.addCommand(saveCommand);
        else
            this.removeCommand(saveCommand);

        display.setCurrent(this);
    }

    /**
     * Inherited from {@link CommandListener}.
     * 
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            MailData.mergeImported();

            // The alert is built once and reused, with only its text changing.
            if (resultAlert == null) {
                resultAlert = new Alert("Výsledek", null, null, AlertType.INFO);
                resultAlert.setTimeout(2000);
            }
            
            resultAlert.setString("Nových kontaktů: " + newContactCount);
            // After the alert times out, this form is shown again, so back must be pressed to
            // leave.
            display.setCurrent(resultAlert, this);
            return;
        }
        
        display.setCurrent(returnScreen);
    }
}
