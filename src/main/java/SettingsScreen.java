/*
 * Presents a settings menu whose eight entries each open a settings form or the contact list. The
 * back command returns to the screen given at construction. The constructor builds seven
 * SmsGatewaySettingsForm instances up front, all returning to this list. commandAction dispatches on the
 * selected index, so the entry order in the constructor must match the switch cases.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SettingsScreen extends List implements CommandListener {
    private Display display;
    private Displayable returnScreen;

    /**
     * Shared by all instances; commandAction compares commands by reference, so back is recognised
     * only through this exact object.
     */
    private static final Command backCommand = new Command("Zpět", Command.BACK, 1);

    private static SmsGatewaySettingsForm senderSettings;
    private static SmsGatewaySettingsForm environmentSettings;
    private static SmsGatewaySettingsForm vodafoneSettings;
    private static SmsGatewaySettingsForm tMobileSettings;
    private static SmsGatewaySettingsForm o2Settings;
    private static SmsGatewaySettingsForm sluzbaSettings;
    private static SmsGatewaySettingsForm inboxSettings;

    public SettingsScreen(Display display, Displayable returnScreen) {
        super("Nastavení", List.IMPLICIT);
        
        this.display = display;
        this.returnScreen = returnScreen;

    	// Entry positions 0 to 7 are the indexes commandAction switches on, so inserting or
    	// reordering entries means renumbering the cases to match.
    	this.append("Odesílatel", MailData.icons[6]);
    	this.append("Prostředí", MailData.icons[5]);
    	this.append("Vodafone", MailData.icons[11]);
    	this.append("T-Mobile", MailData.icons[9]);
    	this.append("O2", MailData.icons[12]);
    	this.append("sluzba.cz", MailData.icons[13]);
    	this.append("Kontakty", MailData.icons[4]);
    	this.append("Příchozí pošta", MailData.icons[1]);

        this.addCommand(backCommand);
        this.setCommandListener(this);

        // Each form gets this list as its return screen, so closing any settings form comes back
        // here; these static fields are reassigned every time a SettingsScreen is constructed.
        senderSettings = new SmsGatewaySettingsForm(display, this);
        environmentSettings = new SmsGatewaySettingsForm(display, this);
        vodafoneSettings = new SmsGatewaySettingsForm(display, this);
        tMobileSettings = new SmsGatewaySettingsForm(display, this);
        o2Settings = new SmsGatewaySettingsForm(display, this);
        sluzbaSettings = new SmsGatewaySettingsForm(display, this);
        inboxSettings = new SmsGatewaySettingsForm(display, this);
    }

    public final void show() {
        display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(returnScreen);
            return;
        }
        // In an IMPLICIT list, selecting an entry delivers List.SELECT_COMMAND, which reaches this
        // switch; an index outside 0 to 7, such as -1 when nothing is selected, matches no case
        // and does nothing.
        switch (this.getSelectedIndex())
        {
            case 0:
                senderSettings.showSenderSettings();
                break;
            case 1:
                environmentSettings.showEnvironmentSettings();
                break;
            case 2:
                vodafoneSettings.showVodafoneSettings();
                break;
            case 3:
                tMobileSettings.showTmobileSettings();
                break;
            case 4:
                o2Settings.showO2Settings();
                break;
            case 5:
                sluzbaSettings.showSluzbaSettings();
                break;
            case 6:
                // Passing true opens the list in edit mode, with new, delete, e-mail and back
                // commands, rather than in pick mode.
                ContactListScreen.getInstance().open(display, this, true);
                break;
            case 7:
                inboxSettings.showServerSettings();
                break;
        }
    }
}
