/*
 * Checks that, with a Siemens OS version property set before start, forwarding to a number shows
 * an "OK" result and prints exactly one SMS line.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SiemensSmsTest {

	@Test
	public void aSiemensPhoneSendsThroughItsOwnApi() throws Exception {
		System.setProperty("com.siemens.OSVersion", "60");
		Phone.start();
		SmsFromPhoneTest.forward("777123456");
		assertEquals("OK", ((Alert) Phone.waitFor("Výsledek")).getString());
		// delivered returns only the SMS, WEB and MAIL lines printed since it last ran, so any
		// other line would make this fail.
		assertEquals("SMS 9000030: CODE 52288 777123456\n", Phone.delivered());
	}
}
