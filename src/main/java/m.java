/*
 * Sends one text SMS through the Wireless Messaging API and returns 0 on success or 1 if opening,
 * composing or sending throws. The connection is closed afterwards in either case, and a failure
 * to close is ignored without changing the result.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A {@link SmsSender} implementation that makes use of the
 * Wireless Messaging API. Loaded by its name at runtime.
 */
public final class m extends SmsSender {
    /**
     * @see SmsSender#sendSms(String, String)
     */
    public final int sendSms(String address, String text) {
        int result = 0;
        
        address = "sms://" + address;

        MessageConnection mc = null;

        try {
            mc = (MessageConnection)Connector.open(address);

            TextMessage msg = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(address);
            msg.setPayloadText(text);

            mc.send(msg);
        }
        catch (Throwable t) {
            result = 1;
        }

        if (mc != null) {
            try {
                mc.close();
                mc = null;
            }
            catch (IOException exc) {
                // ignore exception
            }
        }

        return result;
    }
}
