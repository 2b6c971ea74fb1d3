/*
 * Shows the settings menu and routes each row to a settings screen, returning to the screen given
 * at construction on Back. Nine SmsGatewaySettingsForm objects are built up front, one per row
 * except the contacts row, and each row calls a different show method on its own form. The
 * contacts row reuses the shared ContactList in edit mode with this list as its return screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SettingsList extends List implements CommandListener {
    private static final Command backCommand = new Command("Zpět", Command.BACK,
            1);

    private Display display;
    private Displayable previousScreen;
    /**
     * Static, yet filled by the constructor, so each new SettingsList replaces all nine forms.
     */
    private static SmsGatewaySettingsForm senderSettings;
    private static SmsGatewaySettingsForm environmentSettings;
    private static SmsGatewaySettingsForm vodafoneSettings;
    private static SmsGatewaySettingsForm tmobileSettings;
    private static SmsGatewaySettingsForm o2Settings;
    private static SmsGatewaySettingsForm sluzbaSettings;
    private static SmsGatewaySettingsForm odorikSettings;
    private static SmsGatewaySettingsForm poslatsmsSettings;
    private static SmsGatewaySettingsForm incomingMailSettings;

    public SettingsList(Display display, Displayable previousScreen) {
        super("Nastavení", List.IMPLICIT);

        this.display = display;
        this.previousScreen = previousScreen;

        // The append order sets the row indexes used by the switch in commandAction: row 8 is
        // contacts and row 9 incoming mail, so inserting or moving a row means renumbering the
        // cases.
        this.append("Odesílatel", MessengerState.icons[6]);
        this.append("Prostředí", MessengerState.icons[5]);
        this.append("Vodafone", MessengerState.icons[11]);
        this.append("T-Mobile", MessengerState.icons[9]);
        this.append("O2", MessengerState.icons[12]);
        this.append("sluzba.cz", MessengerState.icons[14]);
        this.append("Odorik.cz", MessengerState.icons[15]);
        this.append("poslatsms.cz", MessengerState.icons[16]);
        this.append("Kontakty", MessengerState.icons[4]);
        this.append("Příchozí pošta", MessengerState.icons[1]);

        this.addCommand(backCommand);
        setCommandListener(this);

        // Each form gets this list as its return screen, so every settings screen comes back here.
        senderSettings = new SmsGatewaySettingsForm(display, this);
        environmentSettings = new SmsGatewaySettingsForm(display, this);
        vodafoneSettings = new SmsGatewaySettingsForm(display, this);
        tmobileSettings = new SmsGatewaySettingsForm(display, this);
        o2Settings = new SmsGatewaySettingsForm(display, this);
        sluzbaSettings = new SmsGatewaySettingsForm(display, this);
        odorikSettings = new SmsGatewaySettingsForm(display, this);
        poslatsmsSettings = new SmsGatewaySettingsForm(display, this);
        incomingMailSettings = new SmsGatewaySettingsForm(display, this);
    }

    /**
     * Only redisplays the list; neither rows nor forms are rebuilt.
     */
    public void show() {
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(previousScreen);
        } else {
            // Commands other than Back, including the list's select, are dispatched by the
            // selected row; -1 with nothing selected matches no case and does nothing.
            switch (this.getSelectedIndex()) {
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
                tmobileSettings.showTmobileSettings();
                break;
            case 4:
                o2Settings.showO2Settings();
                break;
            case 5:
                sluzbaSettings.showSluzbaSettings();
                break;
            case 6:
                odorikSettings.showOdorikSettings();
                break;
            case 7:
                poslatsmsSettings.showPoslatsmsSettings();
                break;
            case 8:
                // true opens the list with its new, delete and backup commands; the last flag is
                // read only outside edit mode.
                ContactList.getInstance().show(display, this, true, false);
                break;
            case 9:
                incomingMailSettings.showServerSettings();
                break;
            }
        }
    }
}
