/**
 * Driver for SMS transport operation.
 */
public class SmsTransport {

    /**
     * Delivers the SMS to appropriate provider and destination.
     * @return 0 on success or 1 on error
     */
    public int send(String number, String text) {
        // This base always reports failure. Delivery comes from the subclasses that SmsSendForm
        // loads.
        return 1;
    }

    /**
     * Check whether current device suppports Wireless Messaging API
     */
    public static boolean supportsWirelessSms() {
        boolean ret = false;
        String sms = System.getProperty("wireless.messaging.sms.smsc");
        // An SMSC address shorter than 9 characters counts as unsupported.
        if(sms != null && sms.length() >= 9) {
            ret = true;
        }
        return ret;
    }

    public static boolean isSiemensDevice() {
        return System.getProperty("com.siemens.OSVersion") != null;
    }

}
