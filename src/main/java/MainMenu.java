/*
 * Builds the singleton main menu and dispatches its rows by position. Rows 0 to 5 are fixed;
 * refreshItems appends the optional exit and minimize rows from MessengerState flags and must be
 * called again after those flags change. commandAction opens the editor, archive, settings or
 * about screens, or starts a request, each returning to this menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
    private static final Command exitCommand = new Command("Konec",
            Command.EXIT, 1);

    /**
     * Public and not assigned in this class; it must be set before any row is chosen, since every
     * branch passes it on.
     */
    public Display display;
    private static SmsSendForm forwardForm;
    private static SettingsList settingsList;
    private static FormAbout aboutForm;
    private static MainMenu instance;

    private MainMenu() {
        super("Oskárek 9.03.02", List.IMPLICIT);

        this.append("Nová zpráva", MessengerState.icons[0]);
        this.append("Přeposlat aplikaci", MessengerState.icons[2]);
        this.append("Archív zpráv", MessengerState.icons[3]);
        this.append("Číst e-maily", MessengerState.icons[1]);
        this.append("Nastavení", MessengerState.icons[5]);
        this.append("O aplikaci...", MessengerState.icons[7]);
        refreshItems();
        this.setCommandListener(this);
    }

    /**
     * Trimming back to six rows first lets this run repeatedly without duplicating rows. With
     * exitInMenu and offerMinimize both set, Konec is row 6 and Minimalizovat row 7; with only
     * offerMinimize, Minimalizovat is row 6 and exit is a command.
     */
    public void refreshItems() {
        while (this.size() > 6)
            this.delete(this.size() - 1);
        // Removed first so the exit command is present only while exitInMenu is off.
        this.removeCommand(exitCommand);
        if (MessengerState.exitInMenu)
            this.append("Konec", MessengerState.icons[18]);
        else
            this.addCommand(exitCommand);

        if (MessengerState.offerMinimize)
            this.append("Minimalizovat", MessengerState.icons[8]);
    }

    public static MainMenu getInstance() {
        if (instance == null)
            instance = new MainMenu();
        return instance;
    }

    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            Oskarek.quit();
        } else {
            // Rows 6 and 7 match no case in the switch and are handled by the checks after it.
            int index = this.getSelectedIndex();

            switch (index) {
            case 0:
                SmsEditor.getInstance().show(this.display, this);
                break;

            case 1:
                // A new form for every use: sendSms replaces the form's items.
                forwardForm = new SmsSendForm(display, this, 0);
                forwardForm.reset();
                break;

            case 2:
                SmsArchiveList.getInstance().show(display, this);
                break;

            case 3: {
                String parameters = MessengerState.buildRequestUrl(10, 0);
                OptionList.returnScreen = this;
                // The request screen gets this menu as its return screen.
                new ResponseForm(display, this, this,
                        "http://mobilecity.cz/oskarek/main.php", parameters,
                        null);
                break;
            }

            case 4:
                // Settings and about screens are created on first use, kept in static fields and
                // reshown on later picks.
                if (settingsList == null)
                    settingsList = new SettingsList(display, this);
                settingsList.show();
                break;

            case 5:
                if (aboutForm == null)
                    aboutForm = new FormAbout(display, this);
                aboutForm.updateInfo();
                break;
            }
            // Row 6 exits only when exitInMenu put "Konec" there. Otherwise row 6 or 7 is the
            // minimize row, which clears the current screen and requests garbage collection.
            if (index == 6 && MessengerState.exitInMenu) {
                Oskarek.quit();
            } else if (index == 6 || index == 7) {
                display.setCurrent(null);
                Runtime.getRuntime().gc();
            }
        }
    }
}
