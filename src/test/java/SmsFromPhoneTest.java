import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmsFromPhoneTest {

	@BeforeClass
	public static void startAsWmaPhone() throws Exception {
		System.setProperty("wireless.messaging.sms.smsc", "+420603052000");
		Phone.start();
	}

	@Before
	public void home() throws Exception {
		Phone.home();
	}

	@Test
	public void forwardSendsTheCodeTo9000030() throws Exception {
		int archived = MessengerState.archiveSize();
		forward("777123456");
		assertEquals("OK", ((Alert) Phone.waitFor("Výsledek")).getString());
		assertEquals("SMS sms://9000030: CODE 52288 777123456\n", Phone.delivered());
		assertEquals(archived, MessengerState.archiveSize());
	}

	static void forward(String number) throws Exception {
		Phone.select("Přeposlat aplikaci");
		Phone.waitFor("Přeposlat aplikaci");
		Phone.type("Příjemce:", number);
		Phone.command("Odeslat");
	}

	static void sendPlainSms(String text) throws Exception {
		Phone.write(text, "Běžná SMS");
		Phone.type("Příjemce:", "777123456");
		Phone.command("Odeslat");
	}

	@Test
	public void plainSmsGoesWithoutDiacriticsAndIsArchived() throws Exception {
		int archived = MessengerState.archiveSize();
		sendPlainSms("Ahoj Petře");
		assertEquals("OK", ((Alert) Phone.waitFor("Výsledek")).getString());
		assertEquals("SMS sms://777123456: Ahoj Petre\n", Phone.delivered());
		// the send thread archives it just after it shows the result
		for (int i = 0; i < 100 && MessengerState.archiveSize() == archived; i++)
			Thread.sleep(50);
		assertEquals(archived + 1, MessengerState.archiveSize());
		assertEquals("Ahoj Petře", MessengerState.getArchiveBody(archived));
		assertEquals("777123456", MessengerState.getArchiveDestination(archived));
	}

	@Test
	public void aTextOver160CharactersIsRefused() throws Exception {
		StringBuffer text = new StringBuffer();
		while (text.length() < 170)
			text.append('a');
		sendPlainSms(text.toString());
		String form = Phone.describe(Phone.waitFor("Běžná SMS"));
		assertTrue(form, form.contains("SMS je moc dlouhá, zkraťte ji o 10 znaků."));
		assertEquals("", Phone.delivered());
	}
}
