/*
 * Sends a text through SMS.send, returning 0 on success or 1 if it throws.
 */
import com.siemens.mp.gsm.SMS;

public class SmsSender2 extends SmsTransport {
    public int send(String recipient, String msg) {
        int ret = 0;
        try {
            SMS.send(recipient, msg);
        } catch (Exception e) {
            ret = 1;
        }
        return ret;
    }
}
