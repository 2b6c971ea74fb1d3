/*
 * Lists contacts from MessengerState, one row per contact with its name and icon. One shared
 * IMPLICIT instance serves editing and single picks, while createPicker makes a fresh MULTIPLE
 * list for multi-select. show sets the return screen and mode and swaps the command set.
 * commandAction then opens the shared ContactForm, changes MessengerState, or hands chosen indexes
 * to the MessageComposeForm that must be previousScreen whenever edit mode is off.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ContactList extends List implements CommandListener {
    private static final Command newCommand = new Command("Nový", Command.ITEM, 2);
    private static final Command deleteCommand = new Command("Smazat", Command.ITEM, 3);
    private static final Command emailBackupCommand = new Command(
            "Zálohovat e-mailem", Command.ITEM, 3);
    private static final Command backCommand = new Command("Zpět", Command.BACK,
            1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);

    private Display display;
    private Displayable previousScreen;
    /**
     * Set by the last show call; SELECT opens the form when true and picks a recipient when false.
     */
    private boolean editMode;
    private ContactForm contactForm;
    private static ContactList instance;

    /**
     * Rows are appended in contact order, so at construction row i is contact i; later changes are
     * made by index through insert, delete and set rather than by rebuilding.
     */
    private ContactList(int listType) {
        super("Kontakty", listType);
        for (int i = 0, len = MessengerState.getContactCount(); i < len; ++i) {
            this.append(MessengerState.getContactName(i), MessengerState
                    .getContactIcon(i));
        }
        this.setCommandListener(this);
    }

    public static ContactList getInstance() {
        if (instance == null)
            instance = new ContactList(List.IMPLICIT);
        return instance;
    }

    public static ContactList createPicker() {
        return new ContactList(List.MULTIPLE);
    }

    public void show(Display display, Displayable previousScreen,
            boolean editMode, boolean multiple) {
        this.display = display;
        this.previousScreen = previousScreen;
        this.editMode = editMode;

        if (this.editMode) {
            this.addCommand(newCommand);
            this.addCommand(deleteCommand);
            this.addCommand(emailBackupCommand);
            this.addCommand(backCommand);
            // The form is created once, returns to this list and is reused on later shows.
            if (contactForm == null)
                contactForm = new ContactForm(this.display, this);
        } else {
            // Picking offers no edit commands left from an earlier edit-mode show.
            this.removeCommand(newCommand);
            this.removeCommand(deleteCommand);
            this.removeCommand(emailBackupCommand);
            if (multiple)
                this.addCommand(okCommand);
        }
        this.display.setCurrent(this);
    }

    /**
     * Keeps the row's label and replaces only its icon with the current one from MessengerState.
     */
    public void refreshItem(int index) {
        this.set(index, this.getString(index), MessengerState
                .getContactIcon(index));
    }

    public void commandAction(Command c, Displayable d) {
        // getSelectedIndex gives -1 on an empty list, which the delete branch guards against.
        int index = this.getSelectedIndex();

        if (c == List.SELECT_COMMAND) {
            if (editMode) {
                contactForm.loadContact(index);
            } else {
                ((MessageComposeForm) previousScreen).setRecipientAt(index);
                display.setCurrent(previousScreen);
            }
        } else if (c == okCommand) {
            // Checked rows are passed in ascending order, each row index standing for a contact
            // index.
            for (int i = 0; i < this.size(); ++i)
                if (isSelected(i))
                    ((MessageComposeForm) previousScreen).addContactAt(i);
            display.setCurrent(previousScreen);
        } else if (c == newCommand) {
            // newCommand exists only after an edit-mode show, which also created contactForm.
            contactForm.loadContact(-1);
        } else if (c == deleteCommand) {
            if (index >= 0) {
                MessengerState.removeContact(index);
                this.delete(index);
            }
        } else if (c == emailBackupCommand) {
            // The exported contacts become the draft text, and the compose form opens with byte 9,
            // the code SmsEditor also uses for its e-mail command, returning to this list.
            MessengerState.draftText = MessengerState.exportContacts();
            MessageComposeForm.getInstance().open(display, this, (byte) 9,
                    "Odeslat e-mail", false);
        } else if (c == backCommand) {
            display.setCurrent(previousScreen);
        }
    }
}
