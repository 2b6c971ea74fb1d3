/*
 * Sends an SMS from the phone in one of two modes fixed at construction. In forward mode, the user
 * enters a number and the send command builds the text. In April mode, SendSmsForm supplies the
 * number and text through sendMessage. sendMessage checks length and sender availability, shows a
 * waiting alert and starts run on a new thread. run loads a SmsSender subclass by name on first
 * use, sends, and shows an OK or error alert before returning to the return screen. Nearly all
 * state is static, so the most recently constructed instance's display, return screen and mode
 * apply to every send.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Sends an SMS directly from the phone, either to forward the
 * application or as an April SMS.
 */
public final class SmsSendScreen extends Form implements CommandListener, Runnable {
    private static final TextField recipientField = new TextField("Příjemce:", "", 16, TextField.PHONENUMBER);
    private static final Command backCommand = new Command("Zpět", Command.BACK, 1);
    private static final Command sendCommand = new Command("Odeslat", Command.ITEM, 1);

    private static Alert waitAlert;

    private static Alert resultOkAlert;
    private static Alert resultErrorAlert;

    private static Display display;
    private static Displayable returnScreen;
    
    private static SmsSender sender;
    /**
     * Set on each construction from SmsSender; when both are false, no send is ever started and
     * manual instructions are shown instead.
     */
    private static boolean wmaAvailable;
    private static boolean altSenderAvailable;
    
    /**
     * Handed from sendMessage to run, which reads them on the worker thread.
     */
    private static String pendingNumber;
    private static String pendingText;
    
    private static int mode;
    
    /**
     * Mode values compared against the constructor argument and the stored mode.
     */
    public static int MODE_FORWARD = 0;
    public static int MODE_APRIL = 1;
    
    /**
     * Create a new SmsSendScreen.
     * 
     * @param d
     * @param r
     * @param sendMode
     */
    public SmsSendScreen(Display d, Displayable r, int sendMode) {
        super("");

        display = d;
        returnScreen = r;
        mode = sendMode;
        
        wmaAvailable = SmsSender.supportsWirelessSms();
        altSenderAvailable = SmsSender.isSiemensDevice();

        // Forward mode shows the number field and send command only when some sender is available;
        // otherwise it lists the text to send by hand.
        if (sendMode == MODE_FORWARD) { // === Forward to device ===
        	this.setTitle("Přeposlat aplikaci");
	
	        if (wmaAvailable || altSenderAvailable) {
	            // User may edit the number to which phone should be forwarded
	            this.append(recipientField);
	            this.append("Zadejte číslo, na které chcete aplikaci poslat.\n \nSlužbu technicky zajišťuje Example spol.s r.o., cena SMS je " + "9079930".substring(5) + "Kč vč. DPH, infolinka prsms@provider.example.");
		        this.addCommand(sendCommand);
	        }
	        else {
		        this.append("Váš telefon tuto funkci v javě nepodporuje.\n \nPošlete prosím SMS s textem \"CODE 52288 CisloPrijemce\" na číslo " + "9079930" + "\n \nSlužbu technicky zajišťuje Example spol.s r.o., cena SMS je " + "9079930".substring(5) + "Kč vč. DPH, infolinka prsms@provider.example.");
	        }
        }
        else { // === April SMS ===
        	this.setTitle("Aprílová SMS");
        }

        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Clears the number from the previous forward; the field is static, so all instances share it.
     */
    public final void reset() {
        recipientField.setString("");
        display.setCurrent(this);
    }

    private static void prepareWaitAlert() {
        if (waitAlert == null) {
            waitAlert = new Alert(null, "Probíhá...", null, AlertType.INFO);
            // The long timeout keeps the waiting alert up while the worker thread runs, until run
            // replaces it with a result alert.
            waitAlert.setTimeout(32768);
        }
        // The title is set on every call because the mode can change when another instance is
        // constructed.
        waitAlert.setTitle((mode == MODE_FORWARD ? "Přeposlat aplikaci" : "Aprílová SMS"));
    }
    
    private static void prepareResultAlerts() {
        if (resultOkAlert == null) {
            resultOkAlert = new Alert("Výsledek", "OK", null, AlertType.INFO);
            resultOkAlert.setTimeout(2000);

            resultErrorAlert = new Alert("Výsledek", "Chyba", null, AlertType.ERROR);
            resultErrorAlert.setTimeout(2000);
        }
    }

    public final void sendMessage(String address, String text) {
        pendingNumber = address;
        pendingText = text;
        
        // delete old items
        while (this.size() > 0) this.delete(0);
        
        // check length
        if (text.length() > 160) {
        	// Texts over 160 characters are refused with the excess count and a Czech plural: 1
        	// gives "znak", 2 to 4 give "znaky", 5 or more give "znaků"; for example, 163
        	// characters gives "3 znaky".
        	int tooLong = text.length() - 160;
        	this.append("SMS je moc dlouhá, zkraťte ji o " + tooLong + " " + (tooLong == 1 ? "znak" : (tooLong > 4 ? "znaků" : "znaky")) + ".");
        	display.setCurrent(this);
        	return;
        }
    	
        // Check if WMA is available
        if (!(wmaAvailable || altSenderAvailable)) {
        	this.append("Váš telefon tuto funkci v javě nepodporuje.\n \nPošlete prosím SMS s textem \"" + text + "\" na číslo " + "9002020" + "\n \nSlužbu technicky zajišťuje Example spol.s r.o., cena SMS je " + "9002020".substring(5) + "Kč vč. DPH, infolinka prsms@provider.example.");
        	display.setCurrent(this);
    		return;
        }
        
        // ===  Do the actual sending  ===

        prepareWaitAlert();
        display.setCurrent(waitAlert);
        // Sending runs off the event thread so the waiting alert can be shown while the connection
        // blocks.
        new Thread(this).start();
    }

    /**
     * Inherited from {@link CommandListener}.
     * 
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == sendCommand) {
        	// The forward text is a fixed prefix followed by the entered number.
        	sendMessage("9079930", "CODE 52288 " + recipientField.getString());
        	return;
        }
        else {
            display.setCurrent(returnScreen);
        }
    }

    /**
     * Run the SMS sending in a new thread.
     */
    public final void run() {
        boolean error = false;
        
        // The sender is created once and reused; m is loaded when WMA is reported, otherwise t,
        // and the result alerts are built only in this first-time branch.
        if (sender == null) { // instantiate it only first time
	        try {
	            if (wmaAvailable) {
	                sender = (SmsSender)Class.forName("m").newInstance();
	            }
	            else {
					if (altSenderAvailable) {
	            		sender = (SmsSender)Class.forName("t").newInstance();
					}
	            }
	        }
	        catch (Exception e) {
	        	// A failed load counts as an error, so no send is attempted.
	        	error = true;
	        }
	        
	        prepareResultAlerts();
        }
        
        // A non-zero return from send counts as failure; m returns 1 when any step throws.
        if (!error) error = (sender.send(pendingNumber, pendingText) != 0);

        // Display the result
        Alert alert = (error ? resultErrorAlert : resultOkAlert);
        // The result alert shows for its timeout, after which the return screen follows.
        display.setCurrent(alert, returnScreen);

        // Discard: if message was sent and not just forwarded
        if (!error && mode != MODE_FORWARD) MailData.commitDraft((byte) 0);
    }
}
