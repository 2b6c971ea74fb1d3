import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Formular pro vytvoreni a editaci zpravy.
 */
public class MessageComposeForm extends Form implements CommandListener {

    private Command sendCommand = new Command("Odeslat", Command.ITEM, 1);
    private Command contactsCommand = new Command("Kontakty", Command.ITEM, 2);
    private Command groupCommand = new Command("Skupina", Command.ITEM, 3);
    private Command nextRecipientCommand = new Command("Další příjemce", Command.ITEM, 3);
    private Command backCommand = new Command("Zpět", Command.BACK, 4);

    private Display display;
    private Displayable previous;

    private TextField recipientField = new TextField("Příjemce:", "", 16, TextField.PHONENUMBER);
    private StringItem recipientsSummary = new StringItem("Další:", "");
    private TextField senderField = new TextField("Odesílatel:", "", 11, TextField.ANY);
    private TextField emailField = new TextField("E-mail příjemce:", "", 64, TextField.EMAILADDR);
    private TextField subjectField = new TextField("Předmět:", "", 64, TextField.ANY);
    private DateField sendTimeField = new DateField("Čas odeslání", DateField.DATE_TIME);
    private ChoiceGroup quickChoice = new ChoiceGroup("Rychlý výběr:", ChoiceGroup.EXCLUSIVE);

    public byte messageType = -1;
    private long sendTime;
    private String recipientList;
    private String[] choiceNumbers;

    private static SmsSendForm numberSendForm;
    private static SmsSendForm normalSendForm;


    private static MessageComposeForm instance;

    /**
     * This is a singleton, and open() rebuilds the form contents for each editing session.
     */
    private MessageComposeForm() {
        super(null);
        addCommand(backCommand);
        addCommand(sendCommand);
        setCommandListener(this);
    }

    /**
     * Return the singleton instance of compose form.
     */
    public static MessageComposeForm getInstance() {
        if(instance == null) {
            instance = new MessageComposeForm();
        }
        return instance;
    }

    /**
     * Prepare the form for next editing session and show the recipient selection.
     * @param display  display for show
     * @param prev  the Displayable elemnt to activate after this form
     * @param type  one of constants for SMS type
     * @param title  the title of form, character count is appended
     * @param storage  storage flag for the message
     */
    public void open(Display display, Displayable prev, byte type, String title, boolean storage) {
        this.display = display;
        this.previous = prev;
        MessengerState.storageEnabled = storage;

        if(MessengerState.rememberRecipient) {
            // Only the part after the last comma is prefilled. Without a comma, lastIndexOf gives
            // -1, so the whole string is used.
            if(type == 9) {
                emailField.setString(MessengerState.lastEmailRecipient.substring(MessengerState.lastEmailRecipient.lastIndexOf(',')+1));
            } else {
                recipientField.setString(MessengerState.lastRecipient.substring(MessengerState.lastRecipient.lastIndexOf(',')+1));
            }
        }
        recipientsSummary.setText("");
        recipientList = "";

        if(MessengerState.rememberGateway) {
            MessengerState.lastGateway = type;
        }

        // pripravim compose form: vyriknu formu, naimportuju editacni text, aplikuju parametry, pripravim rychly vyber:

        // vyriknu formu
        while(size() > 0) {
            delete(0);
        }

        // naimportuju editacni text
        int length = MessengerState.draftText.length();
        // Except for type 20, the signature plus one separator counts toward the length. For
        // example, a draft of 100 and a signature of 5 give 106.
        if(type != 20) {
            int len = MessengerState.signature.length();
            if(len > 0) {
                length += len + 1;
            }
        }
        setTitle(title+" "+MessengerState.formatCharCount(length));

        // aplikuju parametry
        if(type == 20) {
            append(senderField);
            append(recipientField);
        } else if(type == 9) {
            append(emailField);
            append(recipientsSummary);
            append(subjectField);
        } else {
            append(recipientField);
            append(recipientsSummary);
            if(type == 1) {
                sendTime = System.currentTimeMillis();
                sendTimeField.setDate(new Date(sendTime));
                append(sendTimeField);
            }
        }

        // pripravim rychly vyber
        int maxChoiceCount = 0;
        while(quickChoice.size() > 0) {
            quickChoice.delete(0);
        }
        StringBuffer buffer = new StringBuffer(";");
        // Item 0 is always the edited recipient, so choiceNumbers[i] belongs to choice i+1.
        quickChoice.append("editovaný příjemce", null);

        int ind = MessengerState.archiveSize() - 1;
        choiceNumbers = new String[MessengerState.listLimit];
        // The archive is walked newest first, collecting at most listLimit distinct destinations.
        // E-mail and non-e-mail entries are never mixed.
        while(ind >= 0 && maxChoiceCount < MessengerState.listLimit) {
            // prochazim odzadu vsechnu sms z archivu
            byte msgType = MessengerState.getArchiveType(ind);
            if((type == 9 && msgType != 9) || (type != 9 && msgType == 9)) {
                ind--;
                continue;
            }
            String dest = MessengerState.getArchiveDestination(ind);
            // Type 20 offers only the last address of a comma list.
            if(type == 20) {
                dest = dest.substring(dest.lastIndexOf(',') + 1);
            }
            // The buffer holds ';' and offered destinations, each followed by ';', to skip repeats.
            if(buffer.toString().indexOf(';'+dest+';') < 0) {
                String label = MessengerState.formatRecipients(dest, true);
                Image icon;
                if(msgType == 9) {
                    icon = MessengerState.icons[0];
                } else {
                    icon = MessengerState.getNumberIcon(dest);
                }
                quickChoice.append(label, icon);
                buffer.append(dest).append(';');
                choiceNumbers[maxChoiceCount] = dest;
                maxChoiceCount++;
            }
            ind--;
        }
        // The choice is shown only when archived entries exist. Otherwise it holds just item 0, so
        // sending falls back to the field.
        if(maxChoiceCount > 0) {
            // naplnim vyber
            quickChoice.setSelectedIndex(0, true);
            append(quickChoice);
        }

        // aprilky dodam informacni text
        if(type == 20) {
            append("Službu technicky zajišťuje Provozovatel spol.s r.o., cena SMS je "+"9000020".substring(5)+"Kč vč. DPH, infolinka info@sms-service.example.");
        }

        // pripravim menu podle toho, jestli je vubec kontakty

        // podnabidka kontatky je vidt pro jakoukoliv zpravu
        if(MessengerState.getContactCount() > 0) {
            // Adding a command that is already present has no effect, so repeated opens do not
            // duplicate it.
            addCommand(contactsCommand);
        } else {
            removeCommand(contactsCommand);
        }

        // skupina a dalsi prijemce jsou pro vsechny typy krome 20
        if(type != 20) {
            addCommand(groupCommand);
            addCommand(nextRecipientCommand);
        } else {
            removeCommand(groupCommand);
            removeCommand(nextRecipientCommand);
        }
        // This is set last, and commandAction branches on it.
        messageType = type;

        // aktivuju formular
        this.display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == contactsCommand) {
            ContactList.getInstance().show(display, this, false, false);
        } else if(c == groupCommand) {
            ContactList.createPicker().show(display, this, false, true);
        } else if(c == nextRecipientCommand) {
            addRecipient(messageType == 9 ? emailField.getString() : recipientField.getString());
        } else if(c == sendCommand) {
            // vyhodnotim vybrane cislo v prjem. poli nebo ve vyberu
            String recipient = null;
            int choiceInd = quickChoice.getSelectedIndex();
            // The edited field and the added recipients are joined by commas. For example, field
            // "111" and list "222,333" give "111,222,333", while an empty field gives just the
            // list.
            if(choiceInd == 0) {
                recipient = messageType == 9 ? emailField.getString() : recipientField.getString();
                if(recipientList.length() > 0) {
                    if(recipient.length() > 0) {
                        recipient += ',';
                    }
                    recipient += recipientList;
                }
            } else {
                recipient = choiceNumbers[choiceInd - 1];
            }

            // sestavim SMS
            String sms = null;
            // The fourth argument carries the subject for type 9 and the sender for type 20. The
            // fifth is the send time for type 1, or null for immediate sending.
            switch(messageType) {
                case 0:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 19:
                case 24:
                case 28:
                case 30:
                case 31:
                    sms = MessengerState.buildMessage(messageType, recipient, MessengerState.draftText, null, null);
                    break;
                case 1:
                    sms = MessengerState.buildMessage(messageType, recipient, MessengerState.draftText, null, toSendTime(sendTimeField.getDate()));
                    break;
                case 9:
                    sms = MessengerState.buildMessage(messageType, recipient, MessengerState.draftText, subjectField.getString(), null);
                    break;
                case 20:
                    sms = MessengerState.buildMessage(messageType, recipient, MessengerState.draftText, senderField.getString(), null);
                    break;
            }
            // The draft is saved before sending, whichever route follows.
            MessengerState.saveDraft();

            // Types 20 and 19 go out as SMS through SmsSendForm, with type 20 always going to the
            // fixed number. All other types go to the HTTP gateway.
            if(messageType == 20) {
                // A new form for every send, so it returns to the current previous screen.
                numberSendForm = new SmsSendForm(display, previous, 1);
                numberSendForm.sendSms("9000020", sms);
            } else if(messageType == 19) {
                normalSendForm = new SmsSendForm(display, previous, 2);
                normalSendForm.sendSms(recipient, sms);
            } else {
                new ResponseForm(display, previous, this, "http://sms-gateway.example/main.php", sms, null);
            }
        } else {
            display.setCurrent(previous);
        }
    }

    /**
     * Return the time an SMS needs to be send, null if time has not been changed from now and SMS should be sent at once.
     */
    private Date toSendTime(Date sendTime) {
        // Equality with the time captured in open() means the field was left untouched.
        if(sendTime.getTime() == this.sendTime) {
            return null;
        }
        return sendTime;
    }

    /**
     * Set the recipient field to number found on specified position.
     */
    public void setRecipientAt(int index) {
        if(messageType != 9) {
            recipientField.setString(MessengerState.getContactNumber(index));
        } else {
            emailField.setString(MessengerState.getContactEmail(index));
        }
    }

    /**
     * Add to recipients number found on specified position.
     */
    public void addContactAt(int index) {
        addRecipient(messageType != 9 ? MessengerState.getContactNumber(index) : MessengerState.getContactEmail(index));
    }

    /**
     * recipientList holds plain addresses for sending, while the summary adds contact names for
     * display. Both input fields are cleared after each addition.
     */
    private void addRecipient(String number) {
        // An empty field or address adds no recipient.
        if(number.length() == 0) {
            return;
        }
        if(recipientList.length() > 0) {
            recipientList += ',';
        }
        recipientList += number;
        String name = MessengerState.lookupContactName(number);
        if(name != null) {
            number = name + " " + number;
        }
        String summary = recipientsSummary.getText();
        if(summary.length() > 0) {
            summary += ", ";
        }
        summary += number;
        recipientsSummary.setText(summary);
        // vycistim poile primcu
        recipientField.setString("");
        emailField.setString("");
    }
}
