/*
 * A single shared form composes a message, with fields chosen by the type code passed to open.
 * Type 20 shows sender and recipient plus a notice and is sent from the phone through
 * SmsSendScreen. Type 9 shows an e-mail address and subject, type 1 adds a send-time field, and
 * other types show only the recipient. The message body always comes from MailData.draftText, not
 * from this form. open also fills a quick-choice group with recent addresses from stored messages.
 * The send command builds the request with MailData.composeMessage and hands it to SmsSendScreen
 * or ResponseForm.
 */
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SendSmsForm extends Form implements CommandListener {
    private Command sendCommand = new Command("Odeslat", Command.ITEM, 1);
    private Command contactsCommand = new Command("Kontakty", Command.ITEM, 1);
    private Command backCommand = new Command("Zpět", Command.BACK, 2);
    
    private Display display;
    private Displayable returnScreen;

    private TextField recipientField = new TextField("Příjemce:", "", 16, TextField.PHONENUMBER);
    private TextField senderField = new TextField("Odesílatel:", "", 11, TextField.ANY);
    private TextField recipientEmailField = new TextField("E-mail příjemce:", "", 64, TextField.EMAILADDR);
    private TextField subjectField = new TextField("Předmět:", "", 64, TextField.ANY);
    private DateField timeField = new DateField("Čas odeslání", DateField.DATE_TIME);

    private ChoiceGroup quickChoice = new ChoiceGroup("Rychlý výběr:", ChoiceGroup.EXCLUSIVE);
    
    /**
     * Set at the end of open and read by commandAction and fillFromContact; stays -1 until the
     * first open.
     */
    public byte type = -1;
    
    /**
     * The moment the send-time field was preset to; nullIfNow compares against it to tell whether
     * the user changed the field.
     */
    private long timeStamp;
    
    private static ContactListScreen contactList;
    
    private static SmsSendScreen sendScreen;
    
    /**
     * Created lazily by getInstance; every caller shares this one form, so field contents persist
     * from one open to the next.
     */
    private static SendSmsForm instance;

    private SendSmsForm() {
        super(null);

        this.addCommand(backCommand);
        this.addCommand(sendCommand);
        this.setCommandListener(this);
    }
    
    public static SendSmsForm getInstance() {
        if (instance == null) instance = new SendSmsForm();
        return instance;
    }

    public final void open(Display display, Displayable returnScreen, byte type, String title) {
        this.display = display;
        this.returnScreen = returnScreen;
        
        // With MailData.rememberRecipient set, the last used address is prefilled; otherwise the
        // field keeps whatever it held from the previous open.
        if (MailData.rememberRecipient) {
            if (type == 9)
                recipientEmailField.setString(MailData.lastEmailRecipient);
            else
                recipientField.setString(MailData.lastRecipient);
        }

        while (this.size() > 0) this.delete(0);
        
        // The title shows the message length: the draft plus, except for type 20, the footer and
        // one separating character. Example: a draft of 100 and footer of 9 give 110.
        int txtLen = MailData.draftText.length();
        if (type != 20) {
            int sigLen = MailData.footer.length();
            if (sigLen > 0) txtLen += sigLen + 1;
        }
        this.setTitle(title + " " + MailData.formatCountLabel(txtLen));

        // All items were removed just above, so only the fields for the current type appear.
        if (type == 20) {
            this.append(senderField);
            this.append(recipientField);
        }
        else if (type == 9) {
            this.append(recipientEmailField);
            this.append(subjectField);
        }
        else {
            this.append(recipientField);

            if (type == 1) {
                // The send time defaults to now, and the exact millisecond value is kept so an
                // untouched field can be recognised when sending.
                timeStamp = System.currentTimeMillis();
                timeField.setDate(new Date(timeStamp));
                this.append(timeField);
            }
        }
        
        int count = 0;

        // E-mail (type 9) gets no quick-choice group, so count stays 0 and the group is not
        // appended.
        if (type != 9) {

            // Empty the quick select group
            while (quickChoice.size() > 0) quickChoice.delete(0);

            // Look at the inbox for possible recipients
            StringBuffer recips = new StringBuffer(";");
            String item, addr, name;
            
            // Entry 0 is always this fixed item meaning "use the recipient field", which
            // commandAction relies on.
            item = "editované číslo";
            quickChoice.append(item, null);
            
            // Walks stored messages from the highest index down, skipping type 9 ones, until
            // maxContacts distinct addresses are collected.
            for (int i = MailData.getMessageCount() - 1; (i >= 0) && (count < MailData.maxContacts); i--) {
                if (MailData.getMessageType(i) == 9) continue;
                    addr = MailData.getMessageAddress(i);
                // recips holds ';' and every added address followed by ';', so searching for addr
                // between ';' skips repeats; for example, after ";111;222;" the address 222 is not
                // added again, while 22 is.
                if (recips.toString().indexOf(';' + addr + ';') < 0) {
                    // previously unseen recipient
                    name = MailData.findContactName(addr);
                    if (name != null)
                        item = name + " " + addr;
                    else
                        item = addr;
                    // The label is name, space, address when a contact matches; commandAction
                    // recovers the address as the text after the last space.
                    quickChoice.append(item, MailData.getContactIcon(addr));
                    recips.append(addr).append(';');
                    count++;
                }
            }
        }

        // Display the choice group, if not empty
        if (count > 0) {
            quickChoice.setSelectedIndex(0, true);
            this.append(quickChoice);
        }

        if (type == 20)
            this.append("Službu technicky zajišťuje Example spol.s r.o., cena SMS je " + "9002020".substring(5) + "Kč vč. DPH, infolinka prsms@provider.example.");

        // The contacts command is offered only when at least one contact exists to pick from.
        if (MailData.contactCount() > 0) {
            this.addCommand(contactsCommand);
        }
        else {
        	this.removeCommand(contactsCommand);
        }
        
        this.type = type;
        
        this.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == contactsCommand) {
            // Pick a recipient from the contacts
            if (contactList == null) contactList = ContactListScreen.getInstance();
            contactList.open(display, this, false);
            return;
        }
        
        // === Send ===
        if (c == sendCommand) {
            String address = null;
            String recipient = null;

            // Read the recipient address
            if (type != 9) {
                // Index 0 is the fixed entry, so the typed number is used; any other index takes
                // the address from the chosen label.
                if (quickChoice.getSelectedIndex() == 0) {
                    // Select the number in the field above
                    recipient = recipientField.getString();
                }
                else {
                    // Select the number from the group
                    recipient = quickChoice.getString(quickChoice.getSelectedIndex());
                    // Keeps the text after the last space, so a label "name 600100200" gives
                    // "600100200"; a bare address with no space is kept whole.
                    int p = recipient.lastIndexOf(' ');
                    if (p > 0) recipient = recipient.substring(p + 1);
                }
            }

            // Compose the message
            String message = null;
            // Type 1 adds the chosen time, type 9 the e-mail address and subject, and type 20
            // passes the sender field in the subject position; any other type leaves message null.
            switch (type) {
                case 0:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    message = MailData.composeMessage(type, recipient, MailData.draftText, null, null);
                    break;
                case 1: // Scheduled delivery
                    // nullIfNow gives null while the field still holds the preset moment, so an
                    // untouched field sends no explicit time.
                    message = MailData.composeMessage(type, recipient, MailData.draftText, null, nullIfNow(timeField.getDate()));
                    break;
                case 9:
                    message = MailData.composeMessage(type, recipientEmailField.getString(), MailData.draftText, subjectField.getString(), null);
                    break;
                case 20: { // SMS
                    message = MailData.composeMessage(type, recipient, MailData.draftText, senderField.getString(), null);
                    } break;
                default:
                    break;
            }

            // Save the last settings
            MailData.saveAccounts();
            
            // Type 20 goes out as a phone SMS through one shared SmsSendScreen created on first
            // use; its return screen stays the one from that first use.
            if (type == 20) {
            	address = "9002020";
            	if (sendScreen == null) sendScreen = new SmsSendScreen(display, returnScreen, SmsSendScreen.MODE_APRIL);
            	sendScreen.sendMessage(address, message);
            }
            else {
            	address = "http://sms-app.example/oskarek/main.php";
            	// All other types go to the server through ResponseForm, which receives this form
            	// as well as the return screen.
            	new ResponseForm(display, returnScreen, this, address, message, null);
            }
            
            return;
        }
        
        display.setCurrent(returnScreen);
    }

    /**
     * Returns null only when the date equals, to the millisecond, the value preset in open; any
     * other date is passed on.
     */
    private Date nullIfNow(Date d) { return (d.getTime() == timeStamp ? null : d); }

    /**
     * Fill the recipient field with the address of a contact.
     * 
     * @param index
     */
	public final void fillFromContact(int index) {
        // Uses the type from the last open: for SMS types the contact's address fills the number
        // field, and for type 9 the contact's e-mail fills the e-mail field.
        if (type != 9)
            recipientField.setString(MailData.getContactAddress(index));
        else
            recipientEmailField.setString(MailData.getContactEmail(index));
	}
}
