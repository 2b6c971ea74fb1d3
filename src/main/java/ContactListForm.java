/*
 * Shows an imported contact list and lets the user save it. showContacts clears the form, takes a
 * leading line as the title, and passes the remaining text to MessengerState.importContacts. The
 * save command appears only when that call reports new contacts. Saving calls
 * MessengerState.mergeImportedContacts and shows the stored count in an alert. Back returns to the
 * screen given to the constructor.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Nabidne funkci importu kontktu ze vstupniho retezce
 */
public class ContactListForm extends Form implements CommandListener {

    private Command backCommand = new Command("Zpět", Command.BACK, 1);
    private Command saveCommand = new Command("Uložit kontakty", Command.OK, 1);

    private Display display;
    private Displayable previous;
    private int mode;
    /**
     * Static, so commandAction can report the count from the last showContacts call.
     */
    private static int newContactCount;
    private Alert resultAlert;

    public ContactListForm(Display display, Displayable prev) {
        super("");
        this.display = display;
        this.previous = prev;
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void showContacts(String contactListString, int m) {
        mode = m;
        while(size() > 0) {
            delete(0);
        }
        int pos = contactListString.indexOf("\n");
        // Requires pos > 0, so text that begins with a newline keeps the old title and is shown
        // whole. For example, "Kontakty\nA 123" gives the title "Kontakty" and the body "A 123".
        if(pos > 0) {
            setTitle(contactListString.substring(0, pos));
            contactListString = contactListString.substring(pos + 1);
        }
        append(contactListString);
        newContactCount = MessengerState.importContacts(contactListString);
        if(newContactCount > 0) {
            addCommand(saveCommand);
        } else {
            removeCommand(saveCommand);
        }
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable s) {
        if(c == saveCommand) {
            // zapiseme kontakty
            MessengerState.mergeImportedContacts();
            // The alert is built once and reused, and only its text changes per save.
            if(resultAlert == null) {
                resultAlert = new Alert("Výsledek", null, null, AlertType.INFO);
                resultAlert.setTimeout(2000);
            }
            resultAlert.setString("Nových kontaktů: "+newContactCount);
            // Naming this form as the next screen returns here when the 2000 ms timeout ends.
            display.setCurrent(resultAlert, this);
        } else {
            display.setCurrent(previous);
        }
    }
}
