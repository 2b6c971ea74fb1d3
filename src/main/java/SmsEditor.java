/*
 * Lets the user write a message in a 760-character text box and send it through one of the
 * gateways enabled in MessengerState.offeredGateways. show rebuilds the send commands from that
 * mask, displays the box and starts a character-count timer. commandAction copies the text into
 * MessengerState.draftText and opens the shared MessageComposeForm with the chosen gateway's byte
 * code. The timer thread calls refreshTitle, which rewrites the title only when the text length
 * changes, and the condense command shortens the text by removing spaces with case changes.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SmsEditor extends TextBox implements CommandListener {
    private static final Command sendSmsCommand = new Command("Odeslat SMS",
            Command.SCREEN, 1);
    private static final Command sluzbaCommand = new Command("Přes sluzba.cz",
            Command.SCREEN, 1);
    private static final Command tZonesCommand = new Command("Přes t-zones",
            Command.SCREEN, 1);
    private static final Command tZonesFreeCommand = new Command(
            "Přes t-zones free", Command.SCREEN, 1);
    private static final Command vodafonePackCommand = new Command(
            "Přes Vodafone park", Command.SCREEN, 1);
    private static final Command vodafoneFreeCommand = new Command(
            "Přes Vodafone free", Command.SCREEN, 1);
    private static final Command sms1188Command = new Command("Přes 1188.cz",
            Command.SCREEN, 1);
    private static final Command sms1188FreeCommand = new Command(
            "Přes 1188.cz free", Command.SCREEN, 1);
    private static final Command sendEmailCommand = new Command(
            "Odeslat e-mail", Command.SCREEN, 1);
    private static final Command bigSmsCommand = new Command("Běžná SMS",
            Command.SCREEN, 1);
    /**
     * Priorities 2 to 4 rank condense, clear-all and back below the priority 1 send commands.
     */
    private static final Command condenseCommand = new Command("Zhustit",
            Command.SCREEN, 2);
    private static final Command clearAllCommand = new Command("Smazat vše",
            Command.SCREEN, 3);
    private static final Command backCommand = new Command("Zpět", Command.BACK,
            4);
    private static final Command odorikCommand = new Command(
            "Přes Odorik.cz", Command.SCREEN, 1);
    private static final Command poslatsmsCommand = new Command(
            "Přes poslatsms.cz", Command.SCREEN, 1);
    private static final Command poslatsmsFreeCommand = new Command(
            "Přes poslatsms.cz free", Command.SCREEN, 1);
    private static final Command mobilecityCommand = new Command(
            "Přes mobilecity.cz", Command.SCREEN, 1);

    private Display display;
    private Displayable previous;
    /**
     * Created by startTitleTimer, cancelled by the back command or the next start, and set to null
     * only by back.
     */
    private Timer timer;
    /**
     * Written from the timer thread inside updateTitle.
     */
    private int lastLength;
    /**
     * Looked up on the first send command and kept for later ones.
     */
    private MessageComposeForm gateway;
    private static SmsEditor instance;
    /**
     * Mask and service code the current command set was built from. Starting at -1 makes the first
     * rebuild run unless offeredGateways is itself -1; since serviceMask is public, setting it to
     * any other value forces the next rebuild.
     */
    public int serviceMask = -1;
    private int lastService = -1;

    /**
     * upperChars and lowerChars are parallel: the letter at index i of one is the case partner of
     * the letter at index i of the other, so both must keep the same length and order.
     */
    private static String upperChars = "ÁÉĚÍÝÓÚŽŠČŘĎŤŇ";

    private static String lowerChars = "áéěíýóúžščřďťň";

    private SmsEditor() {
        // Starts from the saved draft with a 760-character limit and no input constraint; only
        // back is added here, the other commands by rebuildCommands when shown.
        super("Zpráva", MessengerState.draftText, 760, TextField.ANY);

        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public static SmsEditor getInstance() {
        if (instance == null)
            instance = new SmsEditor();
        return instance;
    }

    /**
     * The 250 ms title refresh runs only when showCharCount is set; otherwise the title stays
     * fixed. Setting lastLength to -1 makes the next tick rewrite the title even if the length has
     * not changed.
     */
    private void startTitleTimer() {
        if (MessengerState.showCharCount) {
            // A timer still running from an earlier show, left through a send command, stops.
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            // The task runs at once (delay 0) and then every 250 ms on the timer's own thread.
            timer.schedule(new TimerTask() {
                public void run() {
                    refreshTitle(SmsEditor.this);
                }
            }, 0, 250);
            lastLength = -1;
        } else {
            setTitle("Zpráva");
        }
    }

    /**
     * Skips the rebuild when offeredGateways and, with rememberGateway on, lastGateway are
     * unchanged. Otherwise it removes every command except back and adds the enabled ones again.
     */
    private void rebuildCommands() {
        if (serviceMask == MessengerState.offeredGateways
                && (!MessengerState.rememberGateway || lastService == MessengerState.lastGateway))
            return;

        serviceMask = MessengerState.offeredGateways;
        lastService = MessengerState.lastGateway;

        // Every command except back is removed, condense and clear-all included, so the final two
        // adds keep those at the end of the menu.
        this.removeCommand(sendSmsCommand);
        this.removeCommand(vodafonePackCommand);
        this.removeCommand(vodafoneFreeCommand);
        this.removeCommand(tZonesCommand);
        this.removeCommand(tZonesFreeCommand);
        this.removeCommand(sms1188Command);
        this.removeCommand(sms1188FreeCommand);
        this.removeCommand(mobilecityCommand);
        this.removeCommand(sluzbaCommand);
        this.removeCommand(odorikCommand);
        this.removeCommand(poslatsmsCommand);
        this.removeCommand(poslatsmsFreeCommand);
        this.removeCommand(sendEmailCommand);
        this.removeCommand(bigSmsCommand);
        this.removeCommand(condenseCommand);
        this.removeCommand(clearAllCommand);

        // Two passes set the menu order. With rememberGateway, pass 1 adds only the command whose
        // service code equals lastService, so it comes first. Pass 2 adds each enabled command
        // whose code differs from lastService. For example, mask 0x0009 with lastService 5 gives
        // the 0x0008 command first and the 0x0001 command second. Each code here must match the
        // byte passed to gateway.open in commandAction.
        for (int i = 1; i <= 2; ++i) {
            if ((serviceMask & 0x0001) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 0) || (i == 2 && lastService != 0))
                    this.addCommand(sendSmsCommand);
            }
            if ((serviceMask & 0x0008) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 5) || (i == 2 && lastService != 5))
                    this.addCommand(vodafonePackCommand);
            }
            if ((serviceMask & 0x0010) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 6) || (i == 2 && lastService != 6))
                    this.addCommand(vodafoneFreeCommand);
            }
            if ((serviceMask & 0x0002) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 2) || (i == 2 && lastService != 2))
                    this.addCommand(tZonesCommand);
            }
            if ((serviceMask & 0x0004) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 3) || (i == 2 && lastService != 3))
                    this.addCommand(tZonesFreeCommand);
            }
            if ((serviceMask & 0x0020) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 7) || (i == 2 && lastService != 7))
                    this.addCommand(sms1188Command);
            }
            if ((serviceMask & 0x0040) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 8) || (i == 2 && lastService != 8))
                    this.addCommand(sms1188FreeCommand);
            }
            if ((serviceMask & 0x0080) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 24) || (i == 2 && lastService != 24))
                    this.addCommand(mobilecityCommand);
            }
            if ((serviceMask & 0x0100) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 1) || (i == 2 && lastService != 1))
                    this.addCommand(sluzbaCommand);
            }
            if ((serviceMask & 0x0800) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 28) || (i == 2 && lastService != 28))
                    this.addCommand(odorikCommand);
            }
            if ((serviceMask & 0x1000) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 30) || (i == 2 && lastService != 30))
                    this.addCommand(poslatsmsCommand);
            }
            if ((serviceMask & 0x2000) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 31) || (i == 2 && lastService != 31))
                    this.addCommand(poslatsmsFreeCommand);
            }
            if ((serviceMask & 0x0400) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 9) || (i == 2 && lastService != 9))
                    this.addCommand(sendEmailCommand);
            }
            if ((serviceMask & 0x4000) != 0) {
                if ((i == 1 && MessengerState.rememberGateway
                        && lastService == 19) || (i == 2 && lastService != 19))
                    this.addCommand(bigSmsCommand);
            }
        }
        this.addCommand(condenseCommand);
        this.addCommand(clearAllCommand);
    }

    public void show(Display display, Displayable previous) {
        this.display = display;
        this.previous = previous;

        // Commands are rebuilt before the box is shown, so it appears with the current gateway
        // set.
        rebuildCommands();
        this.display.setCurrent(this);
        startTitleTimer();
    }

    public void commandAction(Command c, Displayable s) {
        // Condense is handled here and then also reaches the final else branch, where it only
        // saves draftText and reruns rebuildCommands, because no send command matches it.
        if (c == condenseCommand) {
            this.setString(toCamelCase(this.getString()));
        }

        if (c == clearAllCommand) {
            this.setString("");
        } else if (c == backCommand) {
            // Leaving through a send command keeps the timer ticking, and updateTitle returns
            // early while the box is hidden; the next show replaces it.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            display.setCurrent(previous);
        } else {
            if (this.gateway == null)
                this.gateway = MessageComposeForm.getInstance();
            // Stored before any gateway form opens, so draftText holds the current text after
            // every command in this branch.
            MessengerState.draftText = this.getString();

            if (c == sendSmsCommand){
                // The third argument is the gateway's byte code and must equal the code
                // rebuildCommands tests for the same command; the title string repeats the command
                // label.
                gateway.open(display, this, (byte) 0, "Odeslat SMS", true);
            }else if (c == vodafonePackCommand){
                gateway.open(display, this, (byte) 5, "Přes Vodafone park",
                        true);
            }else if (c == vodafoneFreeCommand){
                gateway.open(display, this, (byte) 6, "Přes Vodafone free", true);
            }else if (c == tZonesCommand){
                gateway.open(display, this, (byte) 2, "Přes t-zones", true);
            }else if (c == tZonesFreeCommand){
                gateway.open(display, this, (byte) 3, "Přes t-zones free", true);
            }else if (c == sms1188FreeCommand){
                gateway.open(display, this, (byte) 8, "Přes 1188.cz free", true);
            }else if (c == sms1188Command){
                gateway.open(display, this, (byte) 7, "Přes 1188.cz", true);
            }else if (c == mobilecityCommand){
                gateway.open(display, this, (byte) 24, "Přes mobilecity.cz", true);
            }else if (c == sluzbaCommand){
                gateway.open(display, this, (byte) 1, "Přes sluzba.cz", true);
            }else if (c == sendEmailCommand){
                gateway.open(display, this, (byte) 9, "Odeslat e-mail", true);
            }else if (c == odorikCommand){
                gateway.open(display, this, (byte) 28, "Přes Odorik.cz", true);
            }else if (c == poslatsmsCommand){
                gateway.open(display, this, (byte) 30, "Přes poslatsms.cz",
                        true);
            }else if (c == poslatsmsFreeCommand){
                gateway.open(display, this, (byte) 31,
                        "Přes poslatsms.cz free", true);
            }else if (c == bigSmsCommand){
                gateway.open(display, this, (byte) 19, "Běžná SMS", true);
            }
            // Runs after every command in this branch and is a no-op unless offeredGateways or,
            // with rememberGateway on, lastGateway changed.
            rebuildCommands();
        }
    }

    /**
     * Called from the timer thread. The title is rewritten only when the length changes. A
     * signature suffix is added only when signatureServices > 0 and signature is non-empty; a
     * 9-character signature gives " + 10 podpis".
     */
    private void updateTitle() {
        if (!isShown())
            return;
        // Only the length is compared, so an edit that keeps the length leaves the title as it
        // was.
        int length = this.getString().length();
        if (lastLength != length) {
            lastLength = length;
            StringBuffer title = new StringBuffer(MessengerState
                    .formatCharCount(length));
            int len = MessengerState.signature.length();
            if (len > 0 && MessengerState.signatureServices > 0)
                title.append(" + " + (len + 1) + " podpis");
            this.setTitle(title.toString());
        }
    }

    /**
     * Either test is enough; upperChars lists the accented capitals explicitly.
     */
    private static boolean isCzechUpper(char ch) {
        return Character.isUpperCase(ch) || upperChars.indexOf(ch) >= 0;
    }

    /**
     * Maps through the parallel strings, so 'ř' at index 10 of lowerChars gives 'Ř'; unlisted
     * chars go through Character.toUpperCase.
     */
    private static char toCzechUpper(char ch) {
        int i = lowerChars.indexOf(ch);
        if (i >= 0) {
            return upperChars.charAt(i);
        } else {
            return Character.toUpperCase(ch);
        }
    }

    /**
     * Mirror of toCzechUpper: an upperChars index maps to lowerChars, anything else goes through
     * Character.toLowerCase.
     */
    private static char toCzechLower(char ch) {
        int i = upperChars.indexOf(ch);
        if (i >= 0) {
            return lowerChars.charAt(i);
        } else {
            return Character.toLowerCase(ch);
        }
    }

    // Removes spaces; the letter after each removed space gets the opposite
    // case of the letter before it.
    private static String toCamelCase(String str) {
        char ch;
        char prev = '\0';
        // The copy is edited in place, so len is kept in step by hand after each deletion.
        StringBuffer buf = new StringBuffer(str);
        int len = buf.length();

        for (int i = 0; i < len; i++) {
            if (buf.charAt(i) == ' ') {
                buf.deleteCharAt(i);
                // After deletion, a space at the old last position leaves no following letter to
                // recase, so the scan stops; "ab " becomes "ab".
                if (i == len - 1)
                    break;

                // At i == 0 there is no earlier char, so prev keeps its start value '\0', which is
                // not uppercase, and the letter after a leading space is capitalized.
                if (i > 0) {
                    prev = buf.charAt(i - 1);
                }
                if (!isCzechUpper(prev)) {
                    ch = toCzechUpper(buf.charAt(i));
                } else {
                    ch = toCzechLower(buf.charAt(i));
                }

                len--;
                // i-- makes the loop revisit this position, so a second space that slid into it is
                // removed as well. Example: "ab cd" deletes index 2, finds prev 'b' lowercase,
                // sets 'C' and returns "abCd".
                buf.setCharAt(i--, ch);
            }
        }
        return buf.toString();
    }

    /**
     * Entry point the timer task calls on each tick; it forwards to updateTitle.
     */
    static void refreshTitle(SmsEditor editor) {
        editor.updateTitle();
    }
}
