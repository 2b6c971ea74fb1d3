/*
 * Builds the settings screens of a MIDP messaging application and copies values between their
 * widgets and the static fields of MessengerState. There are nine sections, numbered 0 to 8:
 * sender, environment, six gateway accounts and the incoming mail server. A caller constructs the
 * form with a Display and a return screen, then calls one show method. That method builds the
 * section's items on first use, loads the current values into them and makes the form current. The
 * Save command writes back only the section named by the static currentSection, then calls
 * MessengerState.saveAccountSettings. Both commands return to the stored screen. Every widget is
 * static, so item contents and appended choice entries persist across form instances.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Formular nastaveni.
 */
public class SmsGatewaySettingsForm extends Form implements CommandListener, ItemStateListener
{
    /**
     * Both commands are static and shared by every instance. commandAction tells them apart only
     * by reference: Save is recognized by identity, and any other command, Back included, simply
     * returns without writing anything.
     */
    private static Command saveCommand    = new Command("Uložit", Command.OK, 1);
    private static Command backCommand    = new Command("Zpět", Command.BACK, 1);

    /**
     * POPUP is a MIDP 2.0 constant, so older devices fall back to EXCLUSIVE. Both are
     * single-selection types, so getSelectedIndex on the groups built with choiceType always
     * yields the one chosen index, which is what gets stored.
     */
    private static final int choiceType = MessengerState.isMidp2 ? ChoiceGroup.POPUP : ChoiceGroup.EXCLUSIVE;
    /**
     * Each show method reloads these static fields from MessengerState before display. Edits
     * abandoned with Back are therefore overwritten the next time the section is shown.
     * TextField.setString throws IllegalArgumentException when the stored value exceeds the
     * maximum size given here (32 for ownNumber) or breaks the field's constraint.
     */
    private static TextField ownNumber      = new TextField("Vlastní číslo:", "",  32, TextField.PHONENUMBER);
    private static TextField ownEmail       = new TextField("Vlastní e-mail:", "",  64, TextField.EMAILADDR);
    private static TextField signature      = new TextField("Podpis:",         "",  64, TextField.ANY);
    /**
     * The position of each entry, not its label, ties it to a bit of
     * MessengerState.signatureServices. Entries must keep the order appended in
     * showSenderSettings, or load and save will pair checkboxes with the wrong bits.
     */
    private static ChoiceGroup serviceChoices = new ChoiceGroup("používat u", ChoiceGroup.MULTIPLE);
    private static ChoiceGroup presets        = new ChoiceGroup("Předvolby:", ChoiceGroup.MULTIPLE);
    /**
     * A maximum size of 5 means a stored value needs at most five characters to load. For example,
     * 99999 and -1234 fit, but 123456 makes setString throw.
     */
    private static TextField archiveSize    = new TextField("Velikost archívu:",      "",   5, TextField.NUMERIC);
    private static TextField quickDialSize  = new TextField("Velikost rychlé volby:", "",   5, TextField.NUMERIC);

    /**
     * The fourteen entries map to bits of offeredGateways by position. No entry maps to 0x200,
     * which commandAction sets unconditionally.
     */
    private static ChoiceGroup gatewayOfferChoices = new ChoiceGroup("Nabízet bránu:",      ChoiceGroup.MULTIPLE);

    /**
     * Has an empty text, so only its label shows. It acts as a heading placed before the three
     * sound and vibration pairs in the environment section.
     */
    private static StringItem signalingItem      = new StringItem("Signalizace:", "");
    private static ChoiceGroup sendingChoice    = new ChoiceGroup("Odeslání:",  choiceType);
    /**
     * Each vibration group holds a single "vibrace" checkbox at index 0. Load and save read only
     * that index.
     */
    private static ChoiceGroup sendVibrationChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    private static ChoiceGroup codeChoice       = new ChoiceGroup("Kód:",       choiceType);
    private static ChoiceGroup codeVibrationChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    private static ChoiceGroup errorChoice      = new ChoiceGroup("Chyba:",     choiceType);
    private static ChoiceGroup errorVibrationChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

    /**
     * The user names use the URL constraint, not ANY, as they stand. Stored logins must satisfy it
     * or setString throws IllegalArgumentException.
     */
    private static TextField tmobileUser              = new TextField("Uživatelské jméno:", "",  32, TextField.URL);
    private static TextField tmobilePassword          = new TextField("Heslo:",             "",  32, TextField.PASSWORD);
    private static ChoiceGroup tmobileReplyChoice       = new ChoiceGroup("Potvrzení",    choiceType);
    /**
     * The notes are fixed help texts appended after their section's fields. They carry no value
     * and are never read back.
     */
    private static StringItem tmobileNote               = new StringItem("",  "Máte-li SIM kartu T-Mobile, zaregistrujte se na t-zones.cz a sem vyplňte přihlašovací údaje.");

    private static TextField vodafoneEmail            = new TextField("E-mail:",   "",  32, TextField.URL);
    private static TextField vodafonePassword         = new TextField("Heslo:",    "",  20, TextField.PASSWORD);
    private static StringItem vodafoneNote              = new StringItem("",  "Zaregistrujte se na park.vodafone.cz. Nemusíte být zákazníkem Vodafone, přesto budete odesílat SMS do Vodafone z vašeho čísla.");

    private static TextField o2Number             = new TextField("Číslo:",    "",  32, TextField.PHONENUMBER);
    private static TextField o2Password           = new TextField("Heslo:",    "",  32, TextField.PASSWORD);
    private static ChoiceGroup o2DiacriticsChoice   = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    private static StringItem o2Note                = new StringItem("",  "Zaregistrujte se na sms.1188.cz. Nemusíte být zákazníkem O2.");

    private static TextField sluzbaUser               = new TextField("Uživatelské jméno:", "",  32, TextField.URL);
    private static TextField sluzbaPassword           = new TextField("Heslo:",             "",  32, TextField.PASSWORD);
    private static StringItem sluzbaNote                = new StringItem("",  "Zaregistrujte se zdarma na sms.sluzba.cz a vyzkoušejte garantované SMS s potvrzením doručení.");

    private static TextField poslatsmsUser            = new TextField("Uživatelské jméno:", "",  32, TextField.URL);
    private static TextField poslatsmsPassword        = new TextField("Heslo:",             "",  32, TextField.PASSWORD);
    private static StringItem poslatsmsNote             = new StringItem("",  "Zaregistrujte se na poslatsms.cz a posílejte SMS bez opisování kódů.");

    /**
     * NUMERIC means the stored odorikLogin must be digits, with an optional leading minus, or
     * showOdorikSettings fails in setString.
     */
    private static TextField odorikUser                = new TextField("Uživatelské jméno:", "",   32, TextField.NUMERIC);
    private static TextField odorikApiPassword        = new TextField("API heslo:",         "",   32, TextField.PASSWORD);
    private static StringItem odorikNote                 = new StringItem("",  "Pozor: je nutné zadat přihlašovací údaje pro API, které získáte na odorik.cz/ucet -> 'návody a nastavení' -> 'API heslo'.");

    private static TextField serverName               = new TextField("Jméno serveru",      "",  64, TextField.URL);
    private static TextField serverUser               = new TextField("Uživatelské jméno:", "",  32, TextField.URL);
    private static TextField serverPassword           = new TextField("Heslo:",             "",  32, TextField.PASSWORD);
    /**
     * Holds "POP3" at index 0 and "IMAP" at index 1. The label text itself is stored as
     * MessengerState.protocolName on save.
     */
    private static ChoiceGroup serverType               = new ChoiceGroup("Typ serveru",      choiceType);
    private static ChoiceGroup securityChoice           = new ChoiceGroup("Použít zabezpečení", ChoiceGroup.MULTIPLE);
    private static ChoiceGroup messageOrderChoice       = new ChoiceGroup("Pořadí zpráv", ChoiceGroup.MULTIPLE);


    /**
     * Used by each show method to make this form current and by commandAction to leave it.
     */
    private Display display;
    /**
     * The screen that both Save and Back return to. It is fixed per instance at construction.
     */
    private Displayable returnScreen;
    // aktualni stranka nastaveni
    private static int currentSection;

    /** Tvorba formu */
    public SmsGatewaySettingsForm(Display display, Displayable returnScreen)
    {
        // The title starts empty; the first show method call on this instance sets it for its
        // section.
        super("");

        this.display = display;
        this.returnScreen = returnScreen;

        this.addCommand(saveCommand);
        this.addCommand(backCommand);
        // This instance handles its own commands, so commandAction runs for both Save and Back.
        this.setCommandListener(this);
        // MIDP calls itemStateChanged only for user edits, not for the setSelectedIndex calls made
        // while loading. Loading values therefore plays no preview sounds.
        this.setItemStateListener(this);
    }

    /** Vypise nastaveni odesilatele */
    public void showSenderSettings()
    {
        // Records which section Save must write back. The field is static, so the last show call
        // on any instance decides what commandAction saves.
        currentSection = 0;
        // Items are appended only while this form is empty. Repeat calls on the same instance just
        // reload values instead of appending duplicates.
        if (size() == 0) { setTitle("Nastavení: " + "Odesílatel".toLowerCase());

            append(ownNumber);
            append(ownEmail);
            append(signature);

            // Twelve entries are appended to the static group. The setSelectedIndex calls below
            // assume exactly these indices 0 to 11 exist.
            serviceChoices.append("Vodafone park",    MessengerState.icons[11]);
            serviceChoices.append("Vodafone free",      MessengerState.icons[11]);
            serviceChoices.append("t-zones",            MessengerState.icons[10]);
            serviceChoices.append("t-zones free",       MessengerState.icons[10]);
            serviceChoices.append("1188.cz",            MessengerState.icons[12]);
            serviceChoices.append("1188.cz free",       MessengerState.icons[12]);
            serviceChoices.append("mobilecity.cz",  MessengerState.icons[13]);
            serviceChoices.append("sluzba.cz",      MessengerState.icons[14]);
            serviceChoices.append("Odorik.cz",      MessengerState.icons[15]);
            serviceChoices.append("poslatsms.cz",       MessengerState.icons[16]);
            serviceChoices.append("poslatsms.cz free",  MessengerState.icons[16]);
            serviceChoices.append("e-mail",         MessengerState.icons[0]);
            append(serviceChoices);
        }

        // MIDP treats a null string as an empty field, so an unset MessengerState value shows as
        // blank.
        ownNumber.setString(MessengerState.ownNumber);
        ownEmail.setString(MessengerState.ownEmail);
        signature.setString(MessengerState.signature);

        // Each checkbox shows whether its bit is set. For example, signatureServices = 6 (4|2)
        // checks index 2 and index 7 and clears the rest.
        serviceChoices.setSelectedIndex(0, (MessengerState.signatureServices & 0x20) != 0);
        serviceChoices.setSelectedIndex(1, (MessengerState.signatureServices & 0x40) != 0);
        serviceChoices.setSelectedIndex(2, (MessengerState.signatureServices & 4) != 0);
        serviceChoices.setSelectedIndex(3, (MessengerState.signatureServices & 8) != 0);
        serviceChoices.setSelectedIndex(4, (MessengerState.signatureServices & 0x80) != 0);
        serviceChoices.setSelectedIndex(5, (MessengerState.signatureServices & 0x100) != 0);
        serviceChoices.setSelectedIndex(6, (MessengerState.signatureServices & 0x1000000) != 0);
        serviceChoices.setSelectedIndex(7, (MessengerState.signatureServices & 2) != 0);
        serviceChoices.setSelectedIndex(8, (MessengerState.signatureServices & 0x10000000) != 0);
        serviceChoices.setSelectedIndex(9, (MessengerState.signatureServices & 0x40000000) != 0);
        // The literal 0x80000000 is a negative int. The test still works because it only asks
        // whether the masked result is nonzero.
        serviceChoices.setSelectedIndex(10, (MessengerState.signatureServices & 0x80000000) != 0);
        serviceChoices.setSelectedIndex(11, (MessengerState.signatureServices & 0x200) != 0);

        // Values are loaded before the form becomes current, so the user never sees stale
        // contents.
        display.setCurrent(this);
    }

    /** Vypise nastaveni prostredi */
    public void showEnvironmentSettings()
    {
        // Section 1 is the only section whose save also refreshes the main menu and the editor's
        // serviceMask.
        currentSection = 1;
        // The lowercased section name keeps titles in the form "Nastavení: prostředí", matching
        // the sender and server sections.
        if (size() == 0) { setTitle("Nastavení: " + "Prostředí".toLowerCase());

            presets.append(        "ukládat cíl",           null);
            presets.append(        "ihned psát",            null);
            presets.append(        "počítadlo znaků",       null);
            presets.append(        "pamatovat bránu",       null);
            presets.append(        "'Konec' v menu",        null);
            presets.append(        "'Konec' po odeslání",   null);
            presets.append(        "volba 'Minimalizovat'", null);
            presets.append(        "po odeslání mazat text",null);

            append(presets);
            // The heading goes in before appendSoundChoices, so it appears directly above the
            // three sound groups.
            append(signalingItem);

            // Order matters for layout only: sending, then code, then error, each followed by its
            // vibration group when shown.
            appendSoundChoices(sendingChoice, sendVibrationChoice);
            appendSoundChoices(codeChoice, codeVibrationChoice);
            appendSoundChoices(errorChoice, errorVibrationChoice);

            append(archiveSize);
            append(quickDialSize);

            // Index 0 is an automatic choice and index 13 is ordinary SMS. The indices between
            // them follow the gateway order used in serviceChoices, shifted by one.
            gatewayOfferChoices.append("automaticky",    MessengerState.icons[7]);
            gatewayOfferChoices.append("Vodafone park",    MessengerState.icons[11]);
            gatewayOfferChoices.append("Vodafone free",      MessengerState.icons[11]);
            gatewayOfferChoices.append("t-zones",            MessengerState.icons[10]);
            gatewayOfferChoices.append("t-zones free",       MessengerState.icons[10]);
            gatewayOfferChoices.append("1188.cz",            MessengerState.icons[12]);
            gatewayOfferChoices.append("1188.cz free",       MessengerState.icons[12]);
            gatewayOfferChoices.append("mobilecity.cz",  MessengerState.icons[13]);
            gatewayOfferChoices.append("sluzba.cz",      MessengerState.icons[14]);
            gatewayOfferChoices.append("Odorik.cz",      MessengerState.icons[15]);
            gatewayOfferChoices.append("poslatsms.cz",       MessengerState.icons[16]);
            gatewayOfferChoices.append("poslatsms.cz free",  MessengerState.icons[16]);
            gatewayOfferChoices.append("e-mail",             MessengerState.icons[0]);
            gatewayOfferChoices.append("běžná SMS",  MessengerState.icons[0]);
            append(gatewayOfferChoices);
        }

        // The eight preset checkboxes map one-to-one, by index, to the booleans saved back in
        // commandAction case 1.
        presets.setSelectedIndex(0, MessengerState.rememberRecipient);
        presets.setSelectedIndex(1, MessengerState.writeAtStart);
        presets.setSelectedIndex(2, MessengerState.showCharCount);
        presets.setSelectedIndex(3, MessengerState.rememberGateway);
        presets.setSelectedIndex(4, MessengerState.exitInMenu);
        presets.setSelectedIndex(5, MessengerState.offerExitAfterSend);
        presets.setSelectedIndex(6, MessengerState.offerMinimize);
        presets.setSelectedIndex(7, MessengerState.clearAfterSend);

        // Stored sound indices must be below the group size: 6 entries without MIDP 2, 13 with it.
        // A larger value makes setSelectedIndex throw IndexOutOfBoundsException.
        sendingChoice.setSelectedIndex(MessengerState.sendSound, true);
        codeChoice.setSelectedIndex(MessengerState.codeSound, true);
        errorChoice.setSelectedIndex(MessengerState.errorSound, true);
        // The vibration groups always hold their entry, even when appendSoundChoices left them off
        // the form. Setting and reading index 0 therefore works on every device.
        sendVibrationChoice.setSelectedIndex(0, MessengerState.sendVibration);
        codeVibrationChoice.setSelectedIndex(0, MessengerState.codeVibration);
        errorVibrationChoice.setSelectedIndex(0, MessengerState.errorVibration);

        // String concatenation converts the int to decimal text. The result must fit the
        // five-character limit of the NUMERIC field.
        archiveSize.setString(""+MessengerState.maxArchive);
        quickDialSize.setString(""+MessengerState.listLimit);

        // The bit order differs from the display order. For example, offeredGateways = 0x4201
        // (1|0x200|0x4000) checks index 0 and index 13, while 0x200 checks nothing.
        gatewayOfferChoices.setSelectedIndex(0, (MessengerState.offeredGateways & 1) != 0);
        gatewayOfferChoices.setSelectedIndex(1, (MessengerState.offeredGateways & 8) != 0);
        gatewayOfferChoices.setSelectedIndex(2, (MessengerState.offeredGateways & 0x10) != 0);
        gatewayOfferChoices.setSelectedIndex(3, (MessengerState.offeredGateways & 2) != 0);
        gatewayOfferChoices.setSelectedIndex(4, (MessengerState.offeredGateways & 4) != 0);
        gatewayOfferChoices.setSelectedIndex(5, (MessengerState.offeredGateways & 0x20) != 0);
        gatewayOfferChoices.setSelectedIndex(6, (MessengerState.offeredGateways & 0x40) != 0);
        gatewayOfferChoices.setSelectedIndex(7, (MessengerState.offeredGateways & 0x80) != 0);
        gatewayOfferChoices.setSelectedIndex(8, (MessengerState.offeredGateways & 0x100) != 0);
        gatewayOfferChoices.setSelectedIndex(9, (MessengerState.offeredGateways & 0x800) != 0);
        gatewayOfferChoices.setSelectedIndex(10, (MessengerState.offeredGateways & 0x1000) != 0);
        gatewayOfferChoices.setSelectedIndex(11, (MessengerState.offeredGateways & 0x2000) != 0);
        gatewayOfferChoices.setSelectedIndex(12, (MessengerState.offeredGateways & 0x400) != 0);
        gatewayOfferChoices.setSelectedIndex(13, (MessengerState.offeredGateways & 0x4000) != 0);

        display.setCurrent(this);
    }

    /**
     * Appends one sound group and, on MIDP 2 only, its vibration group to this form. The sound
     * entry's index is the value stored and played, so reordering entries changes what existing
     * settings mean.
     */
    private void appendSoundChoices(ChoiceGroup sound, ChoiceGroup vibration)
    {
        sound.append("žádný zvuk",    null);
        sound.append("zvuk 'Info'",    null);
        sound.append("zvuk 'Potvrzení'", null);
        sound.append("zvuk 'Varování'",  null);
        sound.append("zvuk 'Chyba'",   null);
        sound.append("zvuk 'Alarm'", null);

        // The extra seven entries exist only on MIDP 2. On older devices, stored indices of 6 or
        // more are out of range for the group.
        if (MessengerState.isMidp2)
        {
            sound.append("zvuk 'Hotovo'",null);
            sound.append("zvuk 'Neúspěch'",null);
            sound.append("zvuk 'Dolů'",null);
            sound.append("zvuk 'Nahoru'",null);
            sound.append("zvuk 'Cink'",null);
            sound.append("zvuk 'Bravo'",null);
            sound.append("zvuk 'Pozor'",null);
        }

        append(sound);

        // The checkbox is added to the group on every device, so the group can always be read.
        // Only its placement on the form depends on MIDP 2, and vibration cannot be changed on
        // older devices.
        vibration.append("vibrace", null);
        if (MessengerState.isMidp2) append(vibration);
    }

    /** Vypise seznam nastaveni Vodafone */
    public void showVodafoneSettings()
    {
        // Section 2 saves vodafoneEmail into MessengerState.vodafoneLogin and vodafonePassword
        // into MessengerState.vodafonePassword.
        currentSection = 2;
        if (size() == 0) { setTitle("Nastavení: Vodafone");

            append(vodafoneEmail);
            append(vodafonePassword);
            append(vodafoneNote);
        }

        vodafoneEmail.setString(MessengerState.vodafoneLogin);
        vodafonePassword.setString(MessengerState.vodafonePassword);

        display.setCurrent(this);
    }

    /** Vypise seznam nastaveni TMobile */
    public void showTmobileSettings()
    {
        // Section 3 also stores a confirmation mode alongside the login pair.
        currentSection = 3;
        if (size() == 0) { setTitle("Nastavení: T-Mobile");

            append(tmobileUser);
            append(tmobilePassword);

            tmobileReplyChoice.append("žádné", null);
            tmobileReplyChoice.append("sms",   null);
            tmobileReplyChoice.append("doručenkou", null);
            append(tmobileReplyChoice);

            append(tmobileNote);
        }

        // confirmMode is an index into the three reply entries, so it must be 0, 1 or 2, or
        // setSelectedIndex throws IndexOutOfBoundsException.
        tmobileReplyChoice.setSelectedIndex(MessengerState.confirmMode, true);
        tmobileUser.setString(MessengerState.tmobileLogin);
        tmobilePassword.setString(MessengerState.tmobilePassword);

        display.setCurrent(this);
    }

    /** Vypise seznam nastaveni O2 */
    public void showO2Settings()
    {
        // Section 4 adds a single diacritics checkbox to its login pair.
        currentSection = 4;
        if (size() == 0) { setTitle("Nastavení: O2");

            append(o2Number);
            append(o2Password);

            o2DiacriticsChoice.append("použít diakritiku", null);
            append(o2DiacriticsChoice);

            append(o2Note);
        }

        o2Number.setString(MessengerState.o2Login);
        o2Password.setString(MessengerState.o2Password);
        // The checkbox sits at index 0 and mirrors MessengerState.o2Diacritics in both directions.
        o2DiacriticsChoice.setSelectedIndex(0, MessengerState.o2Diacritics);

        display.setCurrent(this);
    }

    /** Vypise seznam nastaveni sluzba.cz */
    public void showSluzbaSettings()
    {
        // Section 5 holds only a login pair and a note.
        currentSection = 5;
        if (size() == 0) { setTitle("Nastavení: sluzba.cz");

            append(sluzbaUser);
            append(sluzbaPassword);

            append(sluzbaNote);
        }

        sluzbaUser.setString(MessengerState.sluzbaLogin);
        sluzbaPassword.setString(MessengerState.sluzbaPassword);

        display.setCurrent(this);
    }

    /** Vypise seznam nastaveni poslatsms.cz */
    public void showPoslatsmsSettings()
    {
        // Section 6 holds only a login pair and a note.
        currentSection = 6;
        if (size() == 0) { setTitle("Nastavení: poslatsms.cz");

            append(poslatsmsUser);
            append(poslatsmsPassword);

            append(poslatsmsNote);
        }

        poslatsmsUser.setString(MessengerState.poslatsmsLogin);
        poslatsmsPassword.setString(MessengerState.poslatsmsPassword);

        display.setCurrent(this);
    }

    /** Vypise seznam nastaveni odorik.cz */
    public void showOdorikSettings()
    {
        // Section 7 holds only a login pair and a note.
        currentSection = 7;
        if (size() == 0) { setTitle("Nastavení: Odorik.cz");

            append(odorikUser);
            append(odorikApiPassword);

            append(odorikNote);
        }

        // odorikLogin must be numeric text here, because odorikUser has the NUMERIC constraint.
        odorikUser.setString(MessengerState.odorikLogin);
        odorikApiPassword.setString(MessengerState.odorikPassword);

        display.setCurrent(this);
    }

    /** Vypise nastaveni serveru */
    public void showServerSettings()
    {
        // Section 8 configures the incoming mail server. Type and security come first on the form,
        // ahead of the address fields.
        currentSection = 8;
        if (size() == 0) { setTitle("Nastavení: " + "Příchozí pošta".toLowerCase());

            serverType.append("POP3", null);
            serverType.append("IMAP", null);
            append(serverType);

            securityChoice.append("SSL", null);
            append(securityChoice);

            append(serverName);
            append(serverUser);
            append(serverPassword);

            messageOrderChoice.append("kontrolovat", null);
            append(messageOrderChoice);
        }

        // Any protocolName other than exactly "POP3" selects IMAP. protocolName must not be null,
        // since compareTo is called on it.
        serverType.setSelectedIndex((MessengerState.protocolName.compareTo("POP3") == 0) ? 0 : 1, true);
        securityChoice.setSelectedIndex(0, MessengerState.useSsl);
        serverName.setString(MessengerState.serverHost);
        serverUser.setString(MessengerState.accountUser);
        serverPassword.setString(MessengerState.accountPassword);
        // The single checkbox reflects MessengerState.sortDescending.
        messageOrderChoice.setSelectedIndex(0, MessengerState.sortDescending);

        display.setCurrent(this);
    }

    /** Pri volbe Ulozit ulozi nastaveni, pak se vrati zpet */
    public void commandAction(Command command, Displayable displayable)
    {
        // Save writes one section and persists it. Every other command skips straight to the
        // return screen, leaving MessengerState untouched.
        if (command == saveCommand)
        {
            // Values are copied only for currentSection. Widgets of other sections are not read,
            // even if they hold edits.
            switch (currentSection)
            {
                case 0:
                    // Text fields are copied as typed, with no trimming or validation.
                    MessengerState.ownNumber = ownNumber.getString();
                    MessengerState.ownEmail = ownEmail.getString();
                    MessengerState.signature = signature.getString();
                    // signatureServices is rebuilt from the checkboxes, so any bit without a
                    // checkbox here is cleared on save. Each constant must match the mask in
                    // showSenderSettings: 32 = 0x20, 16777216 = 0x1000000, 268435456 = 0x10000000,
                    // 1073741824 = 0x40000000. Integer.MIN_VALUE is the sign bit 0x80000000, so
                    // signatureServices is negative whenever "poslatsms.cz free" is checked.
                    MessengerState.signatureServices =
                        (serviceChoices.isSelected(0) ? 32 : 0) |
                        (serviceChoices.isSelected(1) ? 64 : 0) |
                        (serviceChoices.isSelected(2) ? 4 : 0) |
                        (serviceChoices.isSelected(3) ? 8 : 0) |
                        (serviceChoices.isSelected(4) ? 128 : 0) |
                        (serviceChoices.isSelected(5) ? 256 : 0) |
                        (serviceChoices.isSelected(6) ? 16777216 : 0) |
                        (serviceChoices.isSelected(7) ? 2 : 0) |
                        (serviceChoices.isSelected(8) ? 268435456 : 0) |
                        (serviceChoices.isSelected(9) ? 1073741824 : 0) |
                        (serviceChoices.isSelected(10) ? Integer.MIN_VALUE : 0) |
                        (serviceChoices.isSelected(11) ? 512 : 0);
                    break;

                case 1:
                    // Indices 0 to 7 follow the preset entries appended in
                    // showEnvironmentSettings.
                    MessengerState.rememberRecipient = presets.isSelected(0);
                    MessengerState.writeAtStart = presets.isSelected(1);
                    MessengerState.showCharCount = presets.isSelected(2);
                    MessengerState.rememberGateway = presets.isSelected(3);
                    MessengerState.exitInMenu = presets.isSelected(4);
                    MessengerState.offerExitAfterSend = presets.isSelected(5);
                    MessengerState.offerMinimize = presets.isSelected(6);
                    MessengerState.clearAfterSend = presets.isSelected(7);

                    // The single-selection groups return the chosen index, which is stored
                    // directly as the sound number.
                    MessengerState.sendSound = sendingChoice.getSelectedIndex();
                    // Without MIDP 2 the vibration group is not on the form, so this re-saves the
                    // value loaded in showEnvironmentSettings.
                    MessengerState.sendVibration = sendVibrationChoice.isSelected(0);

                    MessengerState.codeSound = codeChoice.getSelectedIndex();
                    MessengerState.codeVibration = codeVibrationChoice.isSelected(0);

                    MessengerState.errorSound = errorChoice.getSelectedIndex();
                    MessengerState.errorVibration = errorVibrationChoice.isSelected(0);

                    // An empty field keeps the stored size. NUMERIC fields also accept a leading
                    // minus sign.
                    try { MessengerState.maxArchive = Integer.parseInt(archiveSize.getString()); } catch (NumberFormatException e) {}
                    try { MessengerState.listLimit = Integer.parseInt(quickDialSize.getString()); } catch (NumberFormatException e) {}

                    // The value is rebuilt from scratch, and 0x200 is always ORed in, so that bit
                    // stays set whatever is checked. For example, checking only index 0 saves
                    // 1|512 = 513.
                    MessengerState.offeredGateways =
                        (gatewayOfferChoices.isSelected(0) ? 1 : 0) |
                        (gatewayOfferChoices.isSelected(1) ? 8 : 0) |
                        (gatewayOfferChoices.isSelected(2) ? 16 : 0) |
                        (gatewayOfferChoices.isSelected(3) ? 2 : 0) |
                        (gatewayOfferChoices.isSelected(4) ? 4 : 0) |
                        (gatewayOfferChoices.isSelected(5) ? 32 : 0) |
                        (gatewayOfferChoices.isSelected(6) ? 64 : 0) |
                        (gatewayOfferChoices.isSelected(7) ? 128 : 0) |
                        (gatewayOfferChoices.isSelected(8) ? 256 : 0) |
                        (gatewayOfferChoices.isSelected(9) ? 2048 : 0) |
                        (gatewayOfferChoices.isSelected(10) ? 4096 : 0) |
                        (gatewayOfferChoices.isSelected(11) ? 8192 : 0) |
                        (gatewayOfferChoices.isSelected(12) ? 1024 : 0) |
                        (gatewayOfferChoices.isSelected(13) ? 16384 : 0) |
                        0x200;

                    // Only the environment section refreshes these, after its fields are updated,
                    // so the main menu and editor see the new values.
                    MainMenu.getInstance().refreshItems();
                    // Resets the editor's serviceMask to -1 after the offered gateways change.
                    SmsEditor.getInstance().serviceMask = -1;
                    break;

                case 2:
                    // The e-mail field is stored as the login for this gateway.
                    MessengerState.vodafoneLogin = vodafoneEmail.getString();
                    MessengerState.vodafonePassword = vodafonePassword.getString();
                    break;

                case 3:
                    // The reply index 0 to 2 is stored as confirmMode, the same index that
                    // showTmobileSettings selects on load.
                    MessengerState.confirmMode = tmobileReplyChoice.getSelectedIndex();
                    MessengerState.tmobileLogin = tmobileUser.getString();
                    MessengerState.tmobilePassword = tmobilePassword.getString();
                    break;

                case 4:
                    MessengerState.o2Diacritics = o2DiacriticsChoice.isSelected(0);
                    MessengerState.o2Login = o2Number.getString();
                    MessengerState.o2Password = o2Password.getString();
                    break;

                case 5:
                    MessengerState.sluzbaLogin = sluzbaUser.getString();
                    MessengerState.sluzbaPassword = sluzbaPassword.getString();
                    break;

                case 6:
                    MessengerState.poslatsmsLogin = poslatsmsUser.getString();
                    MessengerState.poslatsmsPassword = poslatsmsPassword.getString();
                    break;

                case 7:
                    MessengerState.odorikLogin = odorikUser.getString();
                    MessengerState.odorikPassword = odorikApiPassword.getString();
                    break;

                case 8:
                    MessengerState.serverHost = serverName.getString();
                    MessengerState.accountUser = serverUser.getString();
                    MessengerState.accountPassword = serverPassword.getString();
                    // Stores the selected label, so protocolName becomes "POP3" or "IMAP",
                    // matching the comparison used on load.
                    MessengerState.protocolName = serverType.getString(serverType.getSelectedIndex());
                    MessengerState.useSsl = securityChoice.isSelected(0);
                    MessengerState.sortDescending = messageOrderChoice.isSelected(0);
                    break;
            }

            // Persists after any section's save, including sections whose values did not change.
            MessengerState.saveAccountSettings();
        }

        // Odejdi
        display.setCurrent(returnScreen);
    }

    /** Prehrat zvuk nebo vibrovat podle zmeny volby */
    public void itemStateChanged(Item item)
    {
        // Previews the newly chosen sound when the user changes one of the three sound groups.
        if (item == sendingChoice || item == codeChoice || item == errorChoice)
        {
            // The selected index is passed as is, so the preview uses the same numbering that case
            // 1 stores.
            SoundManager.playAlert( ((ChoiceGroup)item).getSelectedIndex(), false);
        }

        else if (item == sendVibrationChoice || item == codeVibrationChoice || item == errorVibrationChoice)
        {
            // Vibrates only when the box is checked; unchecking gives no feedback.
            if (((ChoiceGroup)item).isSelected(0)) SoundManager.vibrate();
        }
    }
}
