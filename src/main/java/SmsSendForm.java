/*
 * Sends one SMS, either through a transport class loaded by name on a background thread or by
 * showing instructions for sending it by hand. Mode 0 shows a recipient field and a send command
 * that build a fixed code text. Modes 1 and 2 get their number and text from sendSms. sendSms
 * rejects texts over 160 characters. If neither device check passes, it shows instructions.
 * Otherwise it shows a progress alert and starts run(). run loads the shared transport once,
 * sends, and replaces the progress alert with a success or error alert leading back to the
 * previous screen.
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
 * Executes SMS send operation, shows progress alert while sending.
 */
public class SmsSendForm extends Form implements CommandListener, Runnable {

    /**
     * Appended only in mode 0 when a capability check passes, together with the send command.
     */
    private final TextField recipientField = new TextField("Příjemce:", "", 16, TextField.PHONENUMBER);
    private final static Command backCommand = new Command("Zpět", Command.BACK, 1);
    private final static Command sendCommand = new Command("Odeslat", Command.ITEM, 1);

    private static Alert progressAlert;
    private static Alert successAlert;
    private static Alert errorAlert;

    /**
     * Each instance keeps its own display, previous screen, mode and message; the alerts and the
     * transport are shared.
     */
    private Display display;
    private Displayable previous;
    private static SmsTransport transport;
    private static boolean smsSupported;
    private static boolean isSiemens;
    private String number;
    private String text;
    private int mode;

    SmsSendForm(Display display, Displayable prev, int mode) {
        super("");
        this.display = display;
        this.previous = prev;
        this.mode = mode;

        // Recomputed on each construction into static fields, which run() then reads for any
        // instance.
        smsSupported = SmsTransport.supportsWirelessSms();
        isSiemens = SmsTransport.isSiemensDevice();

        if(mode == 0) {
            setTitle("Přeposlat aplikaci");
            // With neither capability, mode 0 shows only text, with no field or send command.
            if(!smsSupported && !isSiemens) {
                append("Váš telefon tuto funkci v javě nepodporuje.\n \n"+
                    "Pošlete prosím SMS s textem \"CODE 52288 CisloPrijemce\" na číslo 9000030\n \n" +
                    "Službu technicky zajišťuje Provozovatel spol.s r.o., cena SMS je "+"9000030".substring(5)+"Kč vč. DPH, infolinka info@sms-service.example.");
            } else {
                append(recipientField);
                append("Zadejte číslo, na které chcete aplikaci poslat.\n \n"+
                    "Službu technicky zajišťuje Provozovatel spol.s r.o., cena SMS je "+"9000030".substring(5)+"Kč vč. DPH, infolinka info@sms-service.example.");
                addCommand(sendCommand);
            }
        } else {
            if(mode == 2) {
                setTitle("Běžná SMS");
            } else {
                setTitle("Aprílová SMS");
            }
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Clears the typed recipient and shows this form again.
     */
    public void reset() {
        recipientField.setString("");
        display.setCurrent(this);
    }

    private void prepareProgressAlert() {
        if(progressAlert == null) {
            progressAlert = new Alert(null, "Probíhá...", null, AlertType.INFO);
            // The long timeout keeps the alert up during sending until run() replaces it with a
            // result alert.
            progressAlert.setTimeout(32768);
        }
        String title;
        // Mode 2 and any other value than 0 or 1 fall to the default title.
        switch(mode) {
            case 0:
                title = "Přeposlat aplikaci";
                break;
            case 1:
                title = "Aprílová SMS";
                break;
            default:
                title = "Běžná SMS";
        }
        progressAlert.setTitle(title);
    }

    private static void initResultAlerts() {
        // Both alerts are created together, so checking successAlert covers errorAlert too.
        if(successAlert == null) {
            successAlert = new Alert("Výsledek", "OK", null, AlertType.INFO);
            successAlert.setTimeout(2000);
            errorAlert = new Alert("Výsledek", "Chyba", null, AlertType.ERROR);
            errorAlert.setTimeout(2000);
        }
    }

    public void sendSms(String receiver, String body) {
        number = receiver;
        text = body;

        while(size() > 0) {
            delete(0);
        }

        // Example: 165 characters give excess 5 and "znaků", 2 gives "znaky", and 1 gives "znak";
        // the form is shown and nothing is sent.
        int excess = text.length() - 160;
        if(excess > 0) {
            append("SMS je moc dlouhá, zkraťte ji o " + excess + " " + (excess == 1 ? "znak" : (excess > 4 ? "znaků" : "znaky") ) + ".");
            display.setCurrent(this);
            return;
        }

        // Without either capability, the text to send is printed inside the instructions.
        if(!smsSupported && !isSiemens) {
            append("Váš telefon tuto funkci v javě nepodporuje.\n \nPošlete prosím SMS s textem \""+text+"\" na číslo "
                    +"9000020" +"\n \nSlužbu technicky zajišťuje Provozovatel spol.s r.o., cena SMS je "+"9000020".substring(5)+"Kč vč. DPH, infolinka info@sms-service.example.");
            display.setCurrent(this);
            return;
        }
        // Sending runs on its own thread so the UI can show the progress alert. run() reads number
        // and text from the fields set above.
        prepareProgressAlert();
        // The current screen is named, so the host shows the alert at once and not after the
        // send thread's result alert.
        display.setCurrent(progressAlert, display.getCurrent());
        (new Thread(this)).start();
    }

    public void commandAction(Command c, Displayable s) {
        if(c == sendCommand) {
            // The typed recipient follows a fixed prefix; an empty field leaves the text ending in
            // a space.
            sendSms("9000030", "CODE 52288 " + recipientField.getString());
        } else {
            display.setCurrent(previous);
        }
    }

    public void run() {
        // spustim sms v nekterem s nasledujich threadu
        int error = 0;
        // The transport is static and made once; if loading fails, error becomes 1, transport
        // stays null and a later run tries again.
        if(transport == null) {
            try {
                if(smsSupported) {
                    // Loaded by name, so the class is resolved only once a capability check has
                    // passed.
                    transport = (SmsTransport) Class.forName("SmsSender").newInstance();
                } else {
                    if(isSiemens) {
                        transport = (SmsTransport) Class.forName("SmsSender2").newInstance();
                    }
                }
            } catch(Exception ex) {
                error = 1;
            }
            // Called on the first run even when loading fails, so the result alerts exist before
            // either is shown.
            initResultAlerts();
        }
        if(error == 0) {
            // A return value of 0 means success and any other value shows the error alert.
            error = transport.send(number, text);
        }
        if(error == 0) {
            display.setCurrent(successAlert, previous);
            // archivace run SMS
            if(mode != 0) {
                // Only modes 1 and 2 archive the sent message; forwarding the application in mode
                // 0 does not.
                MessengerState.archivePending((byte) 0);
            }
        } else {
            display.setCurrent(errorAlert, previous);
        }
    }
}
