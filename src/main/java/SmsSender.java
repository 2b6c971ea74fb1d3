import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends SmsTransport {

  // Odesle SMS; vraci 0 pri uspechu, 1 pri chybe
  public int send(String number, String text) {
    boolean error = false;
    String address = "sms://" + number;
    MessageConnection conn = null;
    try {
      conn = (MessageConnection)Connector.open(address);
      // Vytvori textovou zpravu
      TextMessage textMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
      textMsg.setAddress(address);
      textMsg.setPayloadText(text);
      // Odesle
      conn.send(textMsg);
    }
    catch (Throwable t) {
      // Catching Throwable turns any error, including unsupported or refused sending, into the
      // return value 1.
      error = true;
    }
    // Konec
    if (conn != null) {
      try {
        conn.close();
      } catch (IOException le) {}
    }
    return error ? 1 : 0;
  }
}
