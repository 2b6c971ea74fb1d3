/*
 * Runs one HTTP exchange per instance on a background thread. The constructor shows a status form
 * and starts run, which posts the body, reads the reply byte by byte and passes it to
 * handleResponse, or reports a failure through showMessage. If the body lacks "msg=", run also
 * sends a CSV header and every archive record. handleResponse reads the first byte as a type: 0 is
 * a 1-bit bitmap with a code prompt, 1 is a server reply whose second byte selects a result, an
 * error, an option list or a picker, and anything else is error text. Cancel sets a flag and
 * closes the streams, and run checks that flag in its finally block.
 */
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

class ResponseForm extends Form implements Runnable, CommandListener {

  private static Command okCommand = new Command("OK", Command.OK, 1);
  private static Command exitCommand = new Command("Konec", Command.EXIT, 1);
  private static Command backCommand = new Command("Zpět", Command.BACK, 2);
  private static Command cancelCommand = new Command("Přerušit", Command.CANCEL, 1);

  /**
   * Holds up to 8 digits; its constraints switch to URL when a bitmap reply has subtype 3.
   */
  private TextField codeField = new TextField("", "", 8, TextField.NUMERIC);
  private Form waitForm, statusForm;
  private Display display;
  private Displayable returnScreen, homeScreen;
  private String url, body, cookie;
  private HttpConnection connection = null;
  private InputStream input = null;
  private OutputStream output = null;
  /**
   * cancelled is set from the command handler and read by the worker thread; hasCode tells the OK
   * command whether to submit the code field.
   */
  private boolean cancelled = false, hasCode;
  // Menu
  private static OptionList optionList;
  /**
   * Both menu screens are static, so later responses reuse them; the picker returns to the option
   * list that existed when the picker was created.
   */
  private static ContactListForm picker;


  /**
   * Prepends a two-byte big-endian length to the bytes from offset to the end so readUTF decodes
   * them as modified UTF-8. For example, a 5-byte tail becomes {0,5,...}. A malformed tail, or an
   * offset past the end (negative array size), yields an empty string.
   */
  public String readString(byte buffer[], int offset) {
    String str = "";
    try {
      int length = buffer.length - offset;
      byte buf[] = new byte[length + 2];
      buf[0] = (byte)((length >> 8)&0xFF);
      buf[1] = (byte)(length&0xFF);
      System.arraycopy(buffer, offset, buf, 2, length);

      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buf));
      str = stream.readUTF();
      stream.close();
    } catch (Exception e) {}
    return str;
  }

  public void handleResponse(ByteArrayOutputStream bytes) {
    int i, w, h, scale;
    Image image;
    String str;
    Graphics g;
    boolean success = false;
    byte buf[] = bytes.toByteArray();

    hasCode = false;

    // Bitmap layout: buf[1] is the subtype, buf[2] the width in bytes, buf[3] the height in rows,
    // then w*h bitmap bytes, then the label text. Bytes are signed, so dimensions above 127 read
    // as negative and are rejected, as are data that are too short or a width wider than the
    // screen.
    if (buf[0] == 0) { // obrazek
      if (buf.length < 4  ||  buf[2] <= 0  ||  buf[3] <= 0  ||
          4 + buf[2]*buf[3] > buf.length  ||  SplashCanvas.width < buf[2]*8) {
        showMessage("Nastala chyba: neplatná data!");
        return;
      }
      w = buf[2];
      h = buf[3];

      // Uses an integer zoom factor: a 176-pixel screen and w=4 (32 pixels) give scale 5, so the
      // image is 160 by h*5.
      scale = SplashCanvas.width/(w*8);

      image = Image.createImage(w*8*scale, h*scale);
      // Alokuje a povoli grafickou kanvu pro vytvoreni obrazku
      g = image.getGraphics();
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w*8*scale, h*scale);
      g.setColor(0x000000);

      // Each byte holds 8 pixels with the most significant bit first; every set bit becomes a
      // black scale-by-scale square.
      for (int y=0; y<h; y++)
        for (int x=0; x<w; x++)
          for (i=0; i<8; i++)
            if ((buf[4+x+y*w] & (0x80>>i)) != 0)
              g.fillRect((x*8+i)*scale, y*scale, scale, scale);

      str = readString(buf, 4 + w*h);
      codeField.setLabel(str);
      if (buf[1] == 3) codeField.setConstraints(TextField.URL);
      append(codeField);
      // The image is wrapped as an immutable copy of the drawn bitmap.
      append(new ImageItem("", Image.createImage(image), ImageItem.LAYOUT_CENTER, "?"));

      addCommand(okCommand);
      addCommand(backCommand);
      SoundManager.playAlert(MessengerState.codeSound, MessengerState.codeVibration);
      hasCode = true;
    }
    else if (buf[0] == 1  &&  buf.length >= 4) { // serverova odpoved
      // Nacte text
      str = readString(buf, 4);

      // Subtype 0 is a successful action: it shows the text with names substituted, clears the
      // saved draft and sets success, which updates the statistics after the form is shown.
      if (buf[1] == 0) { // vysledek akce
        // Zobrazi vysledek akce
        append(MessengerState.annotateWithNames(str));
        MessengerState.draftText = "";
        MessengerState.saveDraft();
        success = true;
        addCommand(okCommand);
        if (MessengerState.offerExitAfterSend) addCommand(exitCommand);
        if (MessengerState.clearAfterSend) SmsEditor.getInstance().setString("");
        SoundManager.playAlert(MessengerState.sendSound, MessengerState.sendVibration);
      }
      else if (buf[1] == 1) {
        append(str);
        addCommand(backCommand);
        SoundManager.playAlert(MessengerState.errorSound, MessengerState.errorVibration);
      }
      else if (buf[1] == 7) {
        // Subtype 7 is handled exactly like subtype 1.
        append(str);
        addCommand(backCommand);
        SoundManager.playAlert(MessengerState.errorSound, MessengerState.errorVibration);
      }
      else if (buf[1] == 10) { // seznam voleb, prevezme rizeni
        // Subtypes 10 and 11 hand control to other screens and return early, so this form is not
        // shown and the counters are not updated.
        if (optionList == null) optionList = new OptionList(display);
        optionList.loadItems(str);
        optionList.show();
        return;
      }
      else if (buf[1] == 11) { // seznam pro vyber, prevezme rizeni
        // Odpoved 11 muze prijit i pred prvni odpovedi 10
        if (optionList == null) optionList = new OptionList(display);
        if (picker == null) picker = new ContactListForm(display, optionList);
        picker.showContacts(str, optionList.selection);
        return;
      }
    }
    else { // zprava o chybe
      // Reached for any first byte other than 0 or 1, and for type 1 replies shorter than 4 bytes;
      // the whole buffer is then read as text.
      str = readString(buf, 0);

      // When the timeout marker appears after the first character of the text, it is replaced by a
      // short message.
      if (str.indexOf("Maximum execution time of") > 0)
        str = "Nastala chyba: server nestihl dokončit akci.";
      else
        str = "Nastala chyba: " + str;

      append(str);
      addCommand(backCommand);
      SoundManager.playAlert(MessengerState.errorSound, MessengerState.errorVibration);
    }

    // Zobrazi vysledek
    display.setCurrent(this);

    // Na zaver aktualizuje statistiku (jen kdyz byl uspesne odeslan text)
    if (success) {
      MessengerState.updateCounters(true);
      // The third byte of the reply is passed to archivePending.
      MessengerState.archivePending(buf[2]);
    }
  }

  public void showMessage(String str) {
    // Oznami vysledek
    append(str);
    addCommand(backCommand);
    display.setCurrent(this);
  }

  /**
   * cancelled is set before the streams are closed, so the worker's finally block shows the
   * interruption message instead of parsing partial data.
   */
  public void commandAction(Command c, Displayable s) {
    if (c == cancelCommand) {
      cancelled = true;
      closeConnections();
      display.setCurrent(homeScreen);
    }
    else if (c == okCommand) { // prichysti kod a odesle ho
      if (hasCode) {
        StringBuffer str = new StringBuffer();
        MessengerState.appendParam(str, "cod", codeField.getString());
        // Submits the entered code as a fresh request that reuses the cookie from this exchange
        // and keeps the same return and home screens.
        new ResponseForm(display, returnScreen, homeScreen, "http://smsapp.example/oskarek/main.php", str.toString(), cookie);
      }
      else
        display.setCurrent(returnScreen);
    }
    else if (c == exitCommand)
      Oskarek.quit();
    else // Navrat na domovskou obrazovku
      display.setCurrent(homeScreen);

    // Odalokuje alespon nektere objekty
    statusForm = null;
    // After any command, the helper forms are dropped and a collection is requested.
    waitForm = null;
    Runtime.getRuntime().gc();
  }

  /**
   * Shows the status form and immediately starts the worker thread. u is the server URL, t is the
   * POST body (empty means no POST) and c is an optional cookie.
   */
  ResponseForm(Display d, Displayable ret, Displayable home, String u, String t, String c) {
    super("Výsledek");
    display = d;
    returnScreen = ret;
    homeScreen = home;
    url = u; // URL serveru
    body = t; // Bude poslan na server (pomoci POST metody) 
    cookie = c; // Cookie pro server

    // Formular na cekani
    waitForm = new Form("Komunikace");
    waitForm.append("Probíhá...");
    waitForm.addCommand(cancelCommand);
    waitForm.setCommandListener(this);

    // Zobrazi a naplni status formular
    statusForm = new Form("Komunikace");
    display.setCurrent(statusForm);
    statusForm.append("Navazování spojení, čekání na odpověď...");
    statusForm.addCommand(cancelCommand);
    statusForm.setCommandListener(this);
    setCommandListener(this);
    new Thread(this).start();
  }

  /**
   * The connection is closed before the streams; an IOException from one close skips the remaining
   * ones and leaves their fields set.
   */
  private void closeConnections() {
    try {
      if (connection != null) {
        connection.close();
        connection = null;
      }
      if (output != null) {
        output.close();
        output = null;
      }
      if (input != null) {
        input.close();
        input = null;
      }
    }
    catch (IOException e) {}
  }

  /**
   * The labeled block lets an HTTP error break out and skip reading while still reaching completed
   * = true with its message set.
   */
  public void run() {

    ByteArrayOutputStream messageBuffer = null;
    int responseCode = 0, length = -1, cntResponse = 0;
    boolean completed = false;
    String msg = "";

    try {
uri:  try {

        String user_agent, configuration, profiles, platform;

        // Uvolni pamet
        Runtime.getRuntime().gc();

        // Vytvori spojeni na server
        connection = (HttpConnection) Connector.open(url);

        // Nastavi cookie
        if (cookie != null) {
          connection.setRequestProperty("Cookie", cookie);
        }

        // Nastavi informace o telefonu
        configuration = System.getProperty("microedition.configuration");
        profiles = System.getProperty("microedition.profiles");
        // Keeps only the first of the space-separated profiles, e.g. "MIDP-2.0 MIDP-2.1" becomes
        // "MIDP-2.0".
        int prof_end = profiles.indexOf(' ');
        if (prof_end != -1) profiles = profiles.substring(0, prof_end);
        platform = System.getProperty("microedition.platform");

        user_agent = "Profile/" + profiles + " Configuration/" + configuration + " Platform/" + platform;
        connection.setRequestProperty("User-Agent", user_agent);

        // Pokud je relevantni, zapise body pomoci POST metody
        if (0 < body.length()) {
          connection.setRequestMethod(HttpConnection.POST);

          // The form content type is set only when all three conditions hold: the body is under
          // 2016 characters, the isEricsson flag is off, and the body contains "msg=".
          if (body.length() < 2016  &&  !MessengerState.isEricsson  &&  body.indexOf("msg=") != -1)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

          ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream(1000);
          DataOutputStream outRequest = new DataOutputStream(requestBuffer);
          outRequest.writeUTF(body);
          byte[] request = requestBuffer.toByteArray();
          output = connection.openOutputStream();
          // Zapise telo bez dvoubajtove delky z writeUTF
          output.write(request, 2, request.length - 2);
          outRequest.close();
          requestBuffer.close();

          // A body without "msg=" gets "&msg=" plus the CSV header and then one record per archive
          // entry, all written to the same output stream.
          if (body.indexOf("msg=") == -1) {
            // Vytvori zpravu se zahlavim informaci o historii
            ByteArrayOutputStream header = new ByteArrayOutputStream(200);
            outRequest = new DataOutputStream(header);
            outRequest.writeUTF("&msg=" + MessengerState.getCsvHeader());
            request = header.toByteArray();
            // Zapise zahlavi do vystupu
            output.write(request, 2, request.length - 2);
            outRequest.close();
            header.close();

            // Zapise aktualni obsah archivu
            int archiveSize = MessengerState.archiveSize();
            for (int i=0; i<archiveSize; i++) {
              // Vytvori zaznam archivu
              ByteArrayOutputStream record = new ByteArrayOutputStream(200);
              outRequest = new DataOutputStream(record);
              outRequest.writeUTF(MessengerState.formatCsvRecord(i));
              request = record.toByteArray();
              // Zapise zaznam do vystupu
              output.write(request, 2, request.length - 2);
              outRequest.close();
              record.close();
            }
          }

          output.close();
        }

        // Ceka na odpoved
        responseCode = connection.getResponseCode();
  
        // Chyba HTTP
        if (responseCode != HttpConnection.HTTP_OK) {
          msg = "HTTP chyba " + responseCode;
          if (responseCode == HttpConnection.HTTP_NOT_FOUND)
            msg += "  \nSoubor neexistuje!";
          // Leaves the labeled block with cntResponse still 0, so the finally block shows msg.
          break uri;
        }

        // Ziska cookie
        String strCookie = connection.getHeaderField("set-cookie");
        if (strCookie != null) {
          cookie = strCookie;
          int semicolonIndex = cookie.indexOf(';');
          // Keeps only the name=value part before the first ';' of the received cookie.
          if (semicolonIndex > 0) cookie = cookie.substring(0, semicolonIndex);
        }

        // Ziska delku telesa 
        length = (int)connection.getLength();

        // Zjisti optimalni velikost bufferu pro data
        if (length == -1) {
          // When the length is unknown, reading stops after at most 32768 bytes.
          length = 32768; // delka neni znama
          messageBuffer = new ByteArrayOutputStream(1000);
        }
        else
          messageBuffer = new ByteArrayOutputStream(length);

        // Ziska vstupni stream
        input = connection.openInputStream();

        display.setCurrent(waitForm);

        // Nacte obsah zpravy
        byte buffer [] = new byte[1];
        // Reads one byte at a time until the expected length is used up or read returns anything
        // other than 1, such as -1 at end of stream.
        while (length-- > 0 && input.read(buffer, 0, 1) == 1) {
          messageBuffer.write(buffer[0]);
          cntResponse++;
        }
        if (cntResponse == 0)
          msg = "Chybí data!";
      }
      catch (SecurityException e) {
        msg = "Nastala chyba: " + e + "\n \nPravděpodobně je v nastavení telefonu zakázána internetová komunikace.";
      }
      catch (InterruptedIOException e) {
        msg = "Komunikace byla přerušena.";
      }
      catch (Exception e) {
        // Prazdna odezva serveru
        if (e.getMessage() != null && e.getMessage().indexOf("empty") >= 0)
          msg = "Nastala chyba: odezva je prázdná!";
        else
          msg = "Nastala chyba: " + e + "\n \nPravděpodobně je špatně nastavena datová komunikace telefonu.";
      }
      // Skipped only when a Throwable that is not an Exception escapes, so the finally block then
      // reports an unexpected error.
      completed = true;
    }
    finally {
      // Zavrit vsechny streamy
      closeConnections();

      // Kontrola chyby
      if (!completed)
        msg = "Došlo k neočekávané chybě!";

      // Cancellation overrides any other message. Otherwise, any bytes received, even before an
      // exception, go to handleResponse.
      if (cancelled)
        msg = "Komunikace byla přerušena.";

      // Zpracuje prijatou informaci
      if (cntResponse > 0  &&  !cancelled)
        handleResponse(messageBuffer);
      else
        showMessage(msg);
    }
  }
}
