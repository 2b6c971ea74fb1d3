import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class JsrSmsSender extends PlatformInfo {

	public final int send(String to, String text) {
		int result=0;
        String address = "sms://" + to;
        MessageConnection messageconnection = null;
        try
        {
            messageconnection = (MessageConnection)Connector.open(address);
            TextMessage textmessage = (TextMessage)messageconnection.newMessage("text");
            textmessage.setAddress(address);
            textmessage.setPayloadText(text);
            messageconnection.send(textmessage);
        }
        catch(Throwable t)
        {
            result=1;
        }
        // The connection is closed whether or not sending failed. An error on close is ignored and
        // does not change the result.
        if(messageconnection != null)
            try
            {
                messageconnection.close();
            }
            catch(IOException ioexception)
            {
            }
        
		return result;
	}
}
