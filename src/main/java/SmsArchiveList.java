/*
 * Shows the message archive with the highest archive index at the top, so list position p holds
 * archive index archiveSize()-1-p. getInstance builds a single list, which loads all entries once.
 * addItem and removeItem keep it in step with later archive changes. show must run before any
 * command is used, because it sets the display and the return screen and creates the detail form
 * that SELECT uses. Deleting changes the archive through MessengerState first and then the list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Shows list of Events.
 */
public class SmsArchiveList extends List implements CommandListener {

    private final static Command backCommand = new Command("Zpět", Command.BACK, 1);
    private final static Command deleteCommand = new Command("Smazat", Command.ITEM, 3);
    private final static Command deleteAllCommand = new Command("Smazat vše", Command.ITEM, 4);
    private final static Command statsCommand = new Command("Statistika", Command.ITEM, 5);
    private final static Command backupCommand = new Command("Zálohovat e-mailem", Command.ITEM, 6);

    private Display display;
    private Displayable previous;

    private static EventDetailForm itemMenu;
    private static StatisticsForm statsView;
    
    private SmsArchiveList() {
        super("", List.IMPLICIT);
        loadItems();
        setCommandListener(this);
    }

    /**
     * Inserts at position 0, which matches the mapping only when ind is the highest archive index.
     */
    public void addItem(int ind) {
        // ind is in external representation, LIFO
        insert(0, MessengerState.formatArchiveLine(ind), MessengerState.getArchiveIcon(ind));
        setSelectedIndex(0, true);
    }

    public void loadItems() {
        int len = MessengerState.archiveSize();
        // Walks from the highest index down, so list position 0 shows archive index len-1.
        for(int ind = len-1; ind >= 0; ind--) {
            append(MessengerState.formatArchiveLine(ind), MessengerState.getArchiveIcon(ind));
        }
        if(len > 0) {
            setSelectedIndex(0, true);
        }
    }

    /**
     * Converts the archive index to a list position; with 5 items, ind 1 deletes position 3.
     */
    public void removeItem(int ind) {
        // ind is in external representation, LIFO
        delete(size() - 1 - ind);
    }

    private static SmsArchiveList instance;

    public static SmsArchiveList getInstance() {
        if(instance == null) {
            instance = new SmsArchiveList();
        }
        return instance;
    }

    private void updateTitle() {
        int count = size();
        // Czech plural: 1 gives "zpráva", 2 to 4 give "zprávy", and 0 or 5 and more give "zpráv".
        // The count comes from the list size, not the archive.
        setTitle("Archív: "+count+" "+(count == 1 ? "zpráva" : ( count > 4 || count == 0 ? "zpráv" : "zprávy") ));
    }

    public void show(Display d, Displayable s) {
        this.display = d;
        this.previous = s;
        updateTitle();
        // Commands are added on every show; in MIDP, adding a command already on the screen has no
        // effect.
        addCommand(deleteCommand);
        addCommand(deleteAllCommand);
        addCommand(statsCommand);
        addCommand(backupCommand);
        addCommand(backCommand);
        if(itemMenu == null) {
            itemMenu = new EventDetailForm(display, this);
        }
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        int ind = getSelectedIndex();
        // Example: with 5 entries and position 0 selected, aInd is 4. With no selection, ind is
        // -1, so only the delete branch checks it.
        int aInd = MessengerState.archiveSize()-ind-1;
        if(c == List.SELECT_COMMAND) {
            // show detail menu
            itemMenu.showEvent(aInd);
        } else if(c == deleteCommand) {
            // delete select event
            if(ind >= 0) {
                // Both indices are computed before either deletion, so the archive and the list
                // lose the same entry.
                MessengerState.removeArchiveEntry(aInd);
                delete(ind);
                updateTitle();
            }
        } else if(c == deleteAllCommand) {
            // delete all events
            MessengerState.clearArchive();
            while(size() > 0) {
                delete(0);
            }
            updateTitle();
        } else if(c == statsCommand) {
            // display new statistics sub-menu
            if(statsView == null) {
                statsView = new StatisticsForm(display, this);
            }
            statsView.showStats();
        } else if(c == backupCommand) {
            // Sets the draft to a marker text, then opens the compose form as type 9 e-mail with
            // storage off, returning here.
            MessengerState.draftText = "ARC_MSGS";
            MessageComposeForm.getInstance().open(display, this, (byte) 9, "Odeslat e-mail", false);
        } else {
            // backCommand
            display.setCurrent(previous);
        }
    }
}
