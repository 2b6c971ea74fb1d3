/**
 * Reads device system properties: SMS counts as available only with an SMSC property of nine or
 * more characters; send always returns 1.
 */
public class Capabilities
{
	public int send(String receiver, String text)
	{
		return 1;
	}

	public static boolean isSmsAvailable()
	{
		String smsc;

		return (smsc = System.getProperty("wireless.messaging.sms.smsc")) != null
			&& smsc.length() >= 9;
	}

	public static boolean isSiemensDevice()
	{
		return System.getProperty("com.siemens.OSVersion") != null;
	}
}
