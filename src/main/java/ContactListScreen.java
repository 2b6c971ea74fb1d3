/*
 * A single shared list of contact names with icons, built once from MailData. ContactForm and the
 * delete command keep it in step, so a list index always equals a MailData contact index. open
 * switches between edit mode and pick mode. Edit mode adds new, delete, e-mail and back commands
 * and edits through ContactForm. In pick mode, selecting fills the SendSmsForm that opened the
 * list and returns to it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ContactListScreen extends List implements CommandListener {
    private Display display;
    private Displayable returnScreen;
    private boolean editMode;

    private static final Command newCommand = new Command("Nový", Command.ITEM, 2);
    private static final Command deleteCommand = new Command("Smazat", Command.ITEM, 3);
    private static final Command emailCommand = new Command("Odeslat e-mailem", Command.ITEM, 3);
    private static final Command backCommand = new Command("Zpět", Command.BACK, 1);

    private ContactForm contactForm;

    private static ContactListScreen instance;

    /**
     * Filled only on first creation; later contact changes must be mirrored into the list by
     * whoever makes them.
     */
    private ContactListScreen() {
        super("Kontakty", List.IMPLICIT);

        int count = MailData.contactCount();
        
        for (int i = 0; i < count; i++) {
            this.append(MailData.getContactName(i), MailData.getContactTypeIcon(i));
        }

        this.setCommandListener(this);
    }

    public static ContactListScreen getInstance() {
        if (instance == null) {
            instance = new ContactListScreen();
        }
        return instance;
    }

    /**
     * When editMode is false, returnScreen must be a SendSmsForm, because selecting casts it to
     * one.
     */
    public final void open(Display display, Displayable returnScreen, boolean editMode) {
        this.display = display;
        this.returnScreen = returnScreen;
        this.editMode = editMode;
        
        if (this.editMode) {
            this.addCommand(newCommand);
            this.addCommand(deleteCommand);
            this.addCommand(emailCommand);
            this.addCommand(backCommand);

            // The form is created on the first edit-mode open and always returns to this list.
            if (contactForm == null) contactForm = new ContactForm(this.display, this);
        }
        else {
            // Picking offers no edit commands left from an earlier edit-mode open.
            this.removeCommand(newCommand);
            this.removeCommand(deleteCommand);
            this.removeCommand(emailCommand);
        }

        this.display.setCurrent(this);
    }

    /**
     * @param i
     */
	public final void refreshItem(int i) {
        // Keeps the displayed name and refreshes only the icon from MailData.
        this.set(i, this.getString(i), MailData.getContactTypeIcon(i));
	}

    public final void commandAction(Command c, Displayable d) {
        int selectedIndex = this.getSelectedIndex();
        // The selected list index is passed on as a contact index, which relies on the list and
        // MailData orders matching.
        if (c == List.SELECT_COMMAND) {
            if (editMode) {
                contactForm.loadContact(selectedIndex);
            }
            else { // === Fill in address/email ===
                ((SendSmsForm)returnScreen).fillFromContact(selectedIndex);
                display.setCurrent(returnScreen);
            }
        }
        else if (c == newCommand) {
            // Add new contact
            contactForm.loadContact(-1);
            return;
        }
        else if (c == deleteCommand) {
            // Delete selected contact
            if (selectedIndex >= 0) {
                // Removed from MailData and from the list at the same index to keep the two
                // aligned; with nothing selected (-1), nothing is deleted.
                MailData.removeContact(selectedIndex);
                this.delete(selectedIndex);
            }
        }
        else if (c == emailCommand) {
        	// The exported contacts replace the text in MailData.draftText, then the shared
        	// form opens as e-mail (type 9) and returns to this list.
        	MailData.draftText = MailData.exportContacts();
        	SendSmsForm.getInstance().open(display, this, (byte) 9, "Odeslat e-mail");
        }
        else if (c == backCommand) {
            // Close the list
            display.setCurrent(returnScreen);
        }
    }
}
