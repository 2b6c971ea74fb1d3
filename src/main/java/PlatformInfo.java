/**
 * This class containes platform specific overrides or extensions,
 * with their non-platform-specific behavior in this one.
 */
public class PlatformInfo {

    /**
     * Always returns 1, whatever strings are passed.
     */
    public int send(String to, String text) {
        return 1;
    }

    /**
     * Return true if the Wireless Messaging API is supported.
     */
    public static boolean isSmsSupported() {
        boolean supported = false;
        // check for SMS support: only the SMSC number is known,
        // so test for a phone number of plausible length
        String smscNumber = System.getProperty("wireless.messaging.sms.smsc");
        // A smsc property of nine or more characters counts as SMS support; a missing or shorter
        // value reports no support.
        if (smscNumber != null && smscNumber.length() >= 9) {
            supported = true;
        }
        return supported;
    }

    public static boolean isSiemens() {
        return (System.getProperty("com.siemens.OSVersion") != null);
    }

}
