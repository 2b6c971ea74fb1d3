/*
 * Edits one contact in a form with name, number and e-mail fields and writes it back to
 * MessengerState and the shared ContactList. loadContact fills the fields and shows the form, and
 * commandAction saves and returns to the screen given at construction. The index field carries the
 * edited contact from loadContact to commandAction, so loadContact must run before OK is handled.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ContactForm extends Form implements CommandListener {
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Zpět", Command.BACK, 1);

    private Display display;
    private Displayable previousScreen;
    private TextField nameField = new TextField("Jméno:", "", 32, TextField.URL);
    private TextField phoneField = new TextField("Číslo:", "", 32, TextField.PHONENUMBER);
    private TextField emailField = new TextField("E-mail:", "", 64, TextField.EMAILADDR);
    /**
     * Row being edited, or -1 for a new contact; only loadContact sets it.
     */
    private int index;

    public ContactForm(Display display, Displayable previousScreen) {
        super("Kontakt");

        this.display = display;
        this.previousScreen = previousScreen;

        this.append(nameField);
        this.append(phoneField);
        this.append(emailField);

        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * An index of -1 clears every field for a new contact; any other value is read through
     * MessengerState getters, so it must be a valid contact index.
     */
    public void loadContact(int i) {
        this.index = i;

        if (this.index == -1) {
            this.nameField.setString("");
            this.phoneField.setString("");
            this.emailField.setString("");
        } else {
            this.nameField.setString(MessengerState.getContactName(index));
            this.phoneField.setString(MessengerState.getContactNumber(index));
            this.emailField.setString(MessengerState.getContactEmail(index));
        }
        display.setCurrent(this);
    }

    /**
     * OK with a blank or all-space name saves nothing, and every command, OK included, ends by
     * returning to previousScreen.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand && nameField.getString().trim().length() > 0) {
            if (this.index >= 0) {
                MessengerState.removeContact(index);
                ContactList.getInstance().delete(index);
            }
            // An edit is a remove plus an add: the old entry leaves both MessengerState and the
            // list, and the new row is inserted at whatever index addContact returns.
            int index = MessengerState.addContact(nameField.getString(),
                                                 phoneField.getString(),
                                                 emailField.getString());
            ContactList.getInstance().insert(index,
                    MessengerState.getContactName(index),
                    MessengerState.getContactIcon(index));
            ContactList.getInstance().setSelectedIndex(index, true);
        }
        display.setCurrent(previousScreen);
    }
}
