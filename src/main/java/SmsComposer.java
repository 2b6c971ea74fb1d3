/*
 * Provides one shared text box for writing a message, which is reused each time it is shown.
 * show() syncs the provider send commands with the credentials currently stored in MailClient,
 * empties the text when MailClient.clearText asks for it, and starts a timer that keeps a
 * character count in the title. Each send command first copies the text into MailClient.draftText,
 * then hands off to the shared MessageComposeForm with its own byte code and label. The compress
 * command rewrites the text in place before the same hand-off.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SmsComposer extends TextBox implements CommandListener {

    // commands that can be issued on SMS write screen
    private final static Command sendSmsCommand = new Command("Odeslat SMS", Command.SCREEN, 1);
    private final static Command sendViaServiceCommand = new Command("SMS přes Službu", Command.SCREEN, 2);
    private final static Command aprilSmsCommand = new Command("Aprílová SMS", Command.SCREEN, 2);
    private final static Command tZonesCommand = new Command("SMS přes t-zones", Command.SCREEN, 2);
    private final static Command tZonesFreeCommand = new Command("přes t-zones free", Command.SCREEN, 2);
    private final static Command vodafoneParkCommand = new Command("přes Vodafonepark", Command.SCREEN, 2);
    private final static Command vodafoneFreeCommand = new Command("přes Vodafone free", Command.SCREEN, 2);
    private final static Command sendEmailCommand = new Command("Odeslat e-mail", Command.SCREEN, 2);
    private final static Command compressCommand = new Command("Zhustit", Command.SCREEN, 3);
    private final static Command clearAllCommand = new Command("Smazat vše", Command.SCREEN, 3);
    private final static Command backCommand = new Command("Zpět", Command.BACK, 4);

    private Display display;
    private Displayable previous;
    /**
     * Created by scheduleUpdates and cancelled and set to null by the Back command, so title
     * updates run only while the box is in use.
     */
    private Timer timer;
    /**
     * Length last shown in the title; -1 means nothing has been shown yet.
     */
    private int lastLength;

    /**
     * Fetched lazily on the first send command and then kept for every later send.
     */
    private MessageComposeForm dispatcher;
    private static SmsComposer instance;

    /**
     * The box holds up to 760 characters and opens with the saved draft, MailClient.draftText.
     */
    private SmsComposer() {
        super("Zpráva", MailClient.draftText, 760, TextField.ANY);
        this.addCommand(sendSmsCommand);
        this.addCommand(aprilSmsCommand);
        this.addCommand(sendEmailCommand);
        this.addCommand(compressCommand);
        this.addCommand(clearAllCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Only the first call runs the constructor. Draft text saved after that is not loaded into the
     * box by later calls.
     */
    public static SmsComposer getInstance() {
        if (instance == null) {
            instance = new SmsComposer();
        }
        return instance;
    }

    /**
     * Every call replaces the Timer, cancelling one still running; the Back command cancels it
     * too. The first tick repaints the title at once because lastLength is -1.
     */
    private void scheduleUpdates() {
        if (MailClient.showCharCount) {
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    SmsComposer.this.updateTitle();
                }
            }, 0, 250);
            lastLength = -1;
        } else {
            this.setTitle("Zpráva");
        }
    }

    public void show(Display display, Displayable previous) {
        this.display = display;
        this.previous = previous;
        // A provider's base command is offered only when both its login and password are
        // non-empty. The free variant also needs the matching use flag. Adding a command that is
        // already present, or removing one that is absent, does nothing, so each call brings the
        // menu in line with the current settings.
        if (MailClient.tmobilePassword.length() > 0 && MailClient.tmobileLogin.length() > 0) {
            this.addCommand(tZonesCommand);
            if (MailClient.useTmobileLogin) {
                this.addCommand(tZonesFreeCommand);
            } else {
                this.removeCommand(tZonesFreeCommand);
            }
        } else {
            this.removeCommand(tZonesCommand);
            this.removeCommand(tZonesFreeCommand);
        }
        if (MailClient.vodafonePassword.length() > 0 && MailClient.vodafoneLogin.length() > 0) {
            this.addCommand(vodafoneParkCommand);
            if (MailClient.useVodafoneLogin) {
                this.addCommand(vodafoneFreeCommand);
            } else {
                this.removeCommand(vodafoneFreeCommand);
            }
        } else {
            this.removeCommand(vodafoneParkCommand);
            this.removeCommand(vodafoneFreeCommand);
        }
        if (MailClient.sluzbaLogin.length() > 0 && MailClient.sluzbaPassword.length() > 0) {
            this.addCommand(sendViaServiceCommand);
        } else {
            this.removeCommand(sendViaServiceCommand);
        }
        // The flag is reset even when it was false, so a single request clears the text only once.
        if (MailClient.clearText) {
            this.setString("");
        }
        MailClient.clearText = false;
        this.display.setCurrent(this);
        this.scheduleUpdates();
    }

    public void commandAction(Command cmd, Displayable dsp) {
        // Compress falls through to the dispatch code below, so it also stores the text in
        // draftText without sending anything.
        if (cmd == compressCommand) {
            String text = getString();
            text = compressText(text);
            setString(text);
        }

        // Returns before the draftText copy below, so the saved draft keeps its earlier text.
        if (cmd == clearAllCommand) {
            setString("");
            return;
        }

        // Stops the title timer before leaving, so no ticks run while another screen is shown.
        if (cmd == backCommand) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            display.setCurrent(previous);
            return;
        }

        if (dispatcher == null) {
            dispatcher = MessageComposeForm.getInstance();
        }
        // The current text is copied to MailClient.draftText before any send, so the dispatcher
        // reads the latest text.
        MailClient.draftText = this.getString();
        // Each command passes a fixed byte code and its own label to the dispatcher, and always
        // true as the last argument. Compress matches none of these branches, so it dispatches
        // nothing.
        if (cmd == sendSmsCommand) {
            dispatcher.open(display, this, (byte) 0, "Odeslat SMS", true);
        } else if (cmd == sendViaServiceCommand) {
            dispatcher.open(display, this, (byte) 1, "SMS přes Službu", true);
        } else if (cmd == aprilSmsCommand) {
            dispatcher.open(display, this, (byte) 20, "Aprílová SMS", true);
        } else if (cmd == tZonesCommand) {
            dispatcher.open(display, this, (byte) 2, "SMS přes t-zones", true);
        } else if (cmd == tZonesFreeCommand) {
            dispatcher.open(display, this, (byte) 3, "přes t-zones free", true);
        } else if (cmd == vodafoneParkCommand) {
            dispatcher.open(display, this, (byte) 5, "přes Vodafonepark", true);
        } else if (cmd == vodafoneFreeCommand) {
            dispatcher.open(display, this, (byte) 6, "přes Vodafone free", true);
        } else if (cmd == sendEmailCommand) {
            dispatcher.open(display, this, (byte) 9, "Odeslat e-mail", true);
        }
    }

    /**
     * Called from the timer thread. It skips work while the box is hidden or the length is
     * unchanged. For example, with a 5-character signature the title ends in "+ 6 podpis", because
     * the shown count is one more than the signature length.
     */
    private void updateTitle() {
        if (this.isShown()) {
            int stringLength = this.getString().length();
            if (lastLength != stringLength) {
                lastLength = stringLength;
                StringBuffer title = new StringBuffer(MailClient.formatCharCount(stringLength));
                int signatureLength = MailClient.signature.length();
                if (signatureLength > 0) {
                    signatureLength++;
                    title.append(" + ").append(signatureLength).append(" podpis");
                }
                this.setTitle(title.toString());
            }
        }

    }

    /**
     * The two tables pair by index: position i of one holds the other case of position i of the
     * other. Both hold 14 letters, and toCzechUpper and toCzechLower depend on this pairing.
     */
    private static String upperChars = "ÁÉĚÍÝÓÚŽŠČŘĎŤŇ";
    private static String lowerChars = "áéěíýóúžščřďťň";

    // true if the character is an uppercase letter, Czech ones included
    private static boolean isCzechUpper(char c) {
        // The table covers Czech capitals in addition to what Character.isUpperCase accepts.
        if (Character.isUpperCase(c) || (upperChars.indexOf(c) >= 0)) {
            return true;
        } else {
            return false;
        }
    }

    // convert char to czech uppercase
    private static char toCzechUpper(char c) {
        int index = lowerChars.indexOf(c);
        if (index >= 0)
            return upperChars.charAt(index);
        return Character.toUpperCase(c);
    }

    // convert char to czech lowercase
    private static char toCzechLower(char c) {
        int index = upperChars.indexOf(c);
        if (index >= 0)
            return lowerChars.charAt(index);
        return Character.toLowerCase(c);
    }

    // compress: delete each space and uppercase the letter after it,
    // or lowercase it when the letter before the space is uppercase
    private static String compressText(String text) {

        StringBuffer sb = new StringBuffer(text);
        int tlen = sb.length();
        char prev = 0;
        // Trace: "ahoj jak se mas" becomes "ahojJakSeMas", and "ABC def" becomes "ABCdef" because
        // the letter before the space is uppercase. prev starts at 0, which is not uppercase, so a
        // leading space uppercases the first letter.
        for (int i = 0; i < tlen; i++) {
            if (sb.charAt(i) == ' ') { // space?
                sb.deleteCharAt(i); // delete the space
                // A trailing space is only deleted. There is no following letter to change.
                if (i == tlen - 1) { // we were at the end
                    break;
                }
                char letter = sb.charAt(i);
                if (i > 0) {
                    prev = sb.charAt(i - 1);
                }
                if (isCzechUpper(prev)) {
                    letter = toCzechLower(letter);
                } else {
                    letter = toCzechUpper(letter);
                }
                // tlen has to shrink together with the buffer, or charAt would read past the end.
                tlen--; // text got shorter due to space deletion
                sb.setCharAt(i, letter); // set the new letter
                // Steps back so the next pass looks again at position i. For "a  b", the first
                // pass turns the second space into itself, and the next pass deletes it, giving
                // "aB".
                i--;
            }
        }
        return sb.toString();
    }

} // SmsComposer class
