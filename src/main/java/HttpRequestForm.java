import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

/**
 * Asynchronous HTTP form data submitter.
 * 
 * This class uses thread for asynchronous comunication.
 * You just need to create new instance of this class and call it's constructor.
 * It will deal with all the UI creation, displays, etc.
 */
final class HttpRequestForm extends Form implements Runnable, CommandListener {

    private final static Command okCommand = new Command("OK", Command.OK, 1);
    private final static Command endCommand = new Command("Konec", Command.EXIT, 1);
    private final static Command backCommand = new Command("Zpět", Command.BACK, 2);
    private final static Command cancelCommand = new Command("Přerušit", Command.CANCEL, 1);

    private Display display;
    private Displayable returnScreen;
    private Displayable fallbackScreen;
    private String url;
    private String cookie;
    private String requestBody;
    private HttpConnection httpConn = null;
    private InputStream istream = null;
    private OutputStream ostream = null;
    private Form progressForm = new Form("Komunikace");
    private Form connectingForm = new Form("Komunikace");
    private TextField codeField = new TextField("", "", 8, TextField.NUMERIC);
    private boolean cancelled = false;
    private boolean allowsSubmit;

    private static ResultListScreen textScreen;
    private static ImportResultForm questionScreen;

    /**
     * Create new HTTP or HTTPS request to submit form data.
     *
     * @param url Full URL of the HTTP script to which request should be sent.
     * @post Form is created and HTTP request sending started in thread.
     */
    HttpRequestForm(Display display, Displayable retScreen, Displayable fallbackScreen, String url, String reqbody, String cookie) {
        super("Výsledek");

        this.display = display;
        this.returnScreen = retScreen;
        this.fallbackScreen = fallbackScreen;
        this.url = url;
        this.requestBody = reqbody;
        this.cookie = cookie;

        progressForm.append("Probíhá...");
        progressForm.addCommand(cancelCommand);
        progressForm.setCommandListener(this);

        display.setCurrent(connectingForm);
        connectingForm.append("Navazování spojení, čekání na odpověď...");
        connectingForm.addCommand(cancelCommand);
        connectingForm.setCommandListener(this);

        this.setCommandListener(this);
        // The network transfer runs on its own thread so the UI thread stays free to handle the
        // cancel command.
        new Thread(this).start();
    }

    /** 
     * Close any open connections.
     * 
     * @post connections are closed and input and output streams invalidated 
     */
    private void closeConnection() {
        // Closing stops at the first IOException, so any stream after the failing close stays
        // open.
        try {
            if (httpConn != null) {
                httpConn.close();
                httpConn = null;
            }
            if (ostream != null) {
                ostream.close();
                ostream = null;
            }
            if (istream != null) {
                istream.close();
                istream = null;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * EVENT: Run a HTTP or HTTPS transfer.
     * 
     * Transaction is opened, data are submitted, then data are recieved.
     * If the transaction fails at any point, an error is displayed.
     * 
     * @post Data was recieved successfully or error occurred, connection closed.
     */
    public void run() {
        int actualLength = 0;
        ByteArrayOutputStream bs = null;
        String message = "";
        // false only when an unexpected throwable escapes the handlers below
        boolean handled = false;
        try {
            // release the caches
            System.gc();

            // open the connection
            httpConn = (HttpConnection) Connector.open(url);

            // deliver cookie
            if (cookie != null) {
                httpConn.setRequestProperty("Cookie", cookie);
            }

            // identify myself to the server by sending User-Agent header
            String cfg = System.getProperty("microedition.configuration");
            String prf = System.getProperty("microedition.profiles");
            // Only the first profile is sent, as microedition.profiles may list several separated
            // by spaces.
            int sp = prf.indexOf(' ');
            if (sp != -1) {
                prf = prf.substring(0, sp);
            }
            String plf = System.getProperty("microedition.platform");
            String agent = "Profile/" + prf + " Configuration/" + cfg + " Platform/" + plf;
            httpConn.setRequestProperty("User-Agent", agent);

            // write HTTP POST request if required
            if (requestBody.length() > 0) {
                httpConn.setRequestMethod(HttpConnection.POST);
                httpConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                // writeUTF adds a two-byte length prefix, which is skipped when the bytes are
                // written out. This encoding also limits the body to 65535 encoded bytes.
                dos.writeUTF(requestBody);
                byte[] handEncoded = os.toByteArray();
                ostream = httpConn.openOutputStream();
                ostream.write(handEncoded, 2, handEncoded.length - 2);
                ostream.close();
                dos.close();
            }
            
            // Get the response from the remote end and create the form!
            int rc = httpConn.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {

                String tempCookie;
                // Only the name=value part of the cookie is kept; attributes after the first ';'
                // are dropped.
                if ((tempCookie = httpConn.getHeaderField("set-cookie")) != null) {
                    cookie = tempCookie;
                    int semicolon = cookie.indexOf(';');
                    if (semicolon > 0) {
                        cookie = cookie.substring(0, semicolon);
                    }
                }

                // get data length
                int len = (int) httpConn.getLength();
                // With no Content-Length header, reading stops after 32768 bytes or at end of
                // stream.
                if (len == -1) {
                    len = 32768; // some large number for safe
                    bs = new ByteArrayOutputStream(1000);
                } else {
                    bs = new ByteArrayOutputStream(len);
                }

                // Read the data from the input stream into the buffer, byte by byte
                istream = httpConn.openInputStream();
                display.setCurrent(progressForm);

                byte[] b = new byte[1];
                // The loop reads one byte at a time and stops either at the declared length or at
                // end of stream, whichever comes first.
                while ((len-- > 0) && (istream.read(b, 0, 1) == 1)) {
                    bs.write(b[0]);
                    actualLength++;
                }

                if (actualLength == 0) {
                    message = "Chybí data!";
                }
            } else {
                message = "HTTP chyba " + rc;
                if (rc == HttpConnection.HTTP_NOT_FOUND) {
                    message += "  \nSoubor neexistuje!";
                }
            }
            handled = true;
        } catch (SecurityException ex) {
            message = "Nastala chyba: " + ex + "\n \nPravděpodobně je v nastavení telefonu zakázána internetová komunikace.";
            handled = true;
        } catch (InterruptedIOException ex) {
            message = "Komunikace byla přerušena.";
            handled = true;
        } catch (Exception ex) {
            message = ex.getMessage();
            if (message != null && message.indexOf("empty") >= 0) {
                message = "Nastala chyba: odezva je prázdná!";
            } else {
                message = "Nastala chyba: " + ex + "\n \nPravděpodobně je špatně nastavena datová komunikace telefonu.";
            }
            handled = true;
        } finally {
            closeConnection();
            if (!handled) {
                message = "Došlo k neočekávané chybě!";
            }
            // A cancel always overrides any other message. Data that was already read is also
            // discarded, because handleResponse runs only when the transfer was not cancelled.
            if (cancelled) {
                message = "Komunikace byla přerušena.";
            }
            if ((actualLength > 0) && !cancelled) {
                handleResponse(bs);
            } else {
                showMessage(message);
            }
        }
    }

    /**
     * Adds a two-byte length header so readUTF can decode the tail of the array. On malformed
     * input or a tail longer than 65535 bytes it returns "".
     */
    private static String decodeString(byte[] messageBytes, int offset) {
        String str = "";
        try {
            int length = messageBytes.length - offset;
            byte[] newBytes = new byte[2 + length];
            newBytes[0] = (byte) ((length >> 8) & 0xff);
            newBytes[1] = (byte) (length & 0xff);
            System.arraycopy(messageBytes, offset, newBytes, 2, length);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(newBytes));
            str = dis.readUTF();
            dis.close();
        } catch (Exception ex) {
        }
        return str;
    }

    /**
     * Type 0 needs a width in bytes and a height that fit the screen and the payload, for example
     * a width of 10 requires a screen at least 80 pixels wide. Type 1 needs its 4-byte header.
     */
    private static boolean hasValidHeader(byte[] msg) {
        // An empty response never reaches this point, because run only calls handleResponse when
        // at least one byte was read.
        if (msg[0] == 0) {
            if (msg.length < 4) {
                return false;
            }
            // Bytes are signed, so a width or height of 128 or more reads as negative and is
            // rejected.
            int wi = msg[2];
            int hi = msg[3];
            return wi > 0 && hi > 0 && SplashCanvas.width >= 8 * wi && msg.length >= 4 + wi * hi;
        }
        if (msg[0] == 1) {
            return msg.length >= 4;
        }
        return true;
    }

    /**
     * Handle HTTP response from the remote server.
     * 
     * @param bs  Bytes recieved from the server, containing an image or a text message
     */
    private void handleResponse(ByteArrayOutputStream bs) {
        Image img;
        Graphics g;
        byte[] msg = bs.toByteArray();
        boolean addToStats = false;
        allowsSubmit = false;
        if (!hasValidHeader(msg)) {
            showMessage("Chybí data!");
            return;
        }
        if (msg[0] == 0) { // Image message prefix
            int wi = msg[2];
            int hi = msg[3];
            // Scales the bitmap by an integer factor to fill the screen width, for example a
            // 10-byte width on a 176-pixel screen gives a scale of 2.
            int scale = SplashCanvas.width / (8 * wi);
            img = Image.createImage(8 * wi * scale, hi * scale);
            g = img.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, 8 * wi * scale, hi * scale);
            g.setColor(0);
            for (int y = 0; y < hi; ++y) {
                for (int x = 0; x < wi; ++x) {
                    for (int b = 0; b < 8; ++b) {
                        int bit = 0x80 >> b;
                        // Each row is wi bytes, and the most significant bit of each byte is the
                        // leftmost pixel.
                        if ((msg[4 + x + y * wi] & bit) != 0) {
                            g.fillRect(((x << 3) + b) * scale, y * scale, scale, scale);
                        }
                    }
                }
            }
            int offset = 4 + wi * hi;
            String str = decodeString(msg, offset);
            codeField.setLabel(str);

            if (msg[1] == 3) { // image type 3 switches the code field to URL input
                codeField.setConstraints(TextField.URL);
            }
            this.append(codeField);
            // A copy of the drawing is used, since an ImageItem needs an immutable image.
            ImageItem imageItem = new ImageItem("", Image.createImage(img), ImageItem.LAYOUT_CENTER, "?");
            this.append(imageItem);
            this.addCommand(okCommand);
            this.addCommand(backCommand);
            allowsSubmit = true;

        } else if (msg[0] == 1) { // Message prefix or plain text

            String str = decodeString(msg, 4);
            switch (msg[1]) {
                case 0: {
                    this.append(str);
                    MailClient.draftText = "";
                    MailClient.saveCredentials();
                    MailClient.clearText = true;
                    addToStats = true;
                    this.addCommand(okCommand);
                    if (MailClient.offerExitAfterSend) {
                        this.addCommand(endCommand);
                    }
                    break;
                }
                case 1: {
                    this.append(str);
                    this.addCommand(backCommand);
                    break;
                }
                case 10: {
                    if (textScreen == null) {
                        textScreen = new ResultListScreen(display);
                    }
                    textScreen.loadItems(str);
                    textScreen.show();
                    return;
                }
                case 11: {
                    // A type-11 reply may come before any type-10 reply in this run.
                    if (textScreen == null) {
                        textScreen = new ResultListScreen(display);
                    }
                    if (questionScreen == null) {
                        questionScreen = new ImportResultForm(display, textScreen);
                    }
                    questionScreen.showResult(str, textScreen.count);
                    return;
                }
                case 7: {
                    this.append(str);
                    this.addCommand(backCommand);
                    break;
                }
            }

        } else { // text, generic error message

            String str = decodeString(msg, 0);
            if (str.indexOf("Maximum execution time of") > 0) {
                str = "Nastala chyba: server nestihl dokončit akci.";
            } else {
                str = "Nastala chyba: " + str;
            }
            this.append(str);
            this.addCommand(backCommand);
        }
        display.setCurrent(this);
        if (addToStats) {
            MailClient.updateStatistics(true);
            // msg[2] is read only here, and only after a type-1, subtype-0 reply.
            MailClient.queueMessage(msg[2]);
        }
    }

    /** 
     * Show a message on the result form (display is immediate).
     * 
     * @param text Text to be displayed
     */
    private void showMessage(String text) {
        this.append(text);
        this.addCommand(backCommand);
        display.setCurrent(this);
    }

    /** EVENT: Command in result screen or progress forms was selected.
     *
     * On cancel, all connections are closed and control goes to the fallback
     * screen. On OK, the entered code is submitted to the server if the form
     * asks for one, otherwise control returns to the calling screen. On exit,
     * the application ends; any other command leads to the fallback screen.
     * 
     * @param command Command that was selected.
     * @param disp  Is ignored.
     */
    public void commandAction(Command command, Displayable disp) {
        // Cancelling sets the flag before closing, so the blocked worker thread reports an
        // interruption and not an error.
        if (command == cancelCommand) { // cancel was pressed
            cancelled = true;
            closeConnection();
            display.setCurrent(fallbackScreen);
        } else if (command == okCommand) { // OK was pressed
            if (allowsSubmit) {
                StringBuffer query = new StringBuffer();
                MessengerState.appendParam(query, "cod", codeField.getString());
                // Each submitted code opens a new form and a new thread, passing on the cookie
                // received so far.
                new HttpRequestForm(display, returnScreen, fallbackScreen, "http://demosite.example/oskarek/main.php", query.toString(), cookie);
            } else {
                display.setCurrent(returnScreen);
            }
        } else if (command == endCommand) {
            Oskarek.quit();
        } else {
            display.setCurrent(fallbackScreen);
        }
        // The progress forms are dropped after any command, and this runs for every command path.
        this.connectingForm = null;
        this.progressForm = null;
        Runtime.getRuntime().gc();
    }

}
