/*
 * Drives sending over the messaging API with an SMSC set. Plain texts go to 777123456 with
 * diacritics removed and are archived. Forwards go to 9000030 and are not archived. An overlong
 * text is refused. The forward and sendPlainSms helpers are shared with the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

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
	public void forwardsSendTheCodeTo9000030AndArchiveNothing() throws Exception {
		// Archive counts are relative to this baseline, so the checks hold whatever earlier tests
		// archived.
		int archived = MessengerState.archiveSize();
		sendPlainSms("Prvni zprava");
		// Waits until the first plain text is archived before collecting its delivered line.
		Phone.await(archiveHolds(archived + 1));
		String delivered = Phone.delivered();
		Phone.home();
		// each forward's result returns to the main menu, not to the editor of the plain SMS
		forward("602444555");
		Phone.waitFor(MainMenu.getInstance());
		delivered += Phone.delivered();
		forward("777123456");
		Phone.waitFor(MainMenu.getInstance());
		delivered += Phone.delivered();
		sendPlainSms("Druha zprava");
		Phone.await(archiveHolds(archived + 2));
		// Delivered lines are collected piece by piece. The archive gains only the two plain
		// texts, at archived and archived + 1.
		assertEquals("SMS sms://777123456: Prvni zprava\n"
				+ "SMS sms://9000030: CODE 52288 602444555\n"
				+ "SMS sms://9000030: CODE 52288 777123456\n"
				+ "SMS sms://777123456: Druha zprava\n", delivered + Phone.delivered());
		assertEquals("Prvni zprava", MessengerState.getArchiveBody(archived));
		assertEquals("Druha zprava", MessengerState.getArchiveBody(archived + 1));
	}

	/**
	 * Condition for Phone.await that becomes true once the archive holds exactly size entries, for
	 * example archived + 2 after both plain texts.
	 */
	static Callable<Boolean> archiveHolds(final int size) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return MessengerState.archiveSize() == size;
			}
		};
	}

	/**
	 * Starts from the "Přeposlat aplikaci" menu row, so the caller must be on the main menu. The
	 * caller checks the result.
	 */
	static void forward(String number) throws Exception {
		Phone.select("Přeposlat aplikaci");
		Phone.waitFor("Přeposlat aplikaci");
		Phone.type("Příjemce:", number);
		Phone.command("Odeslat");
	}

	/**
	 * Always sends to 777123456. The caller waits for and checks the outcome.
	 */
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
		// The delivered text has ř turned into r, while the archive keeps the original "Ahoj
		// Petře".
		assertEquals("SMS sms://777123456: Ahoj Petre\n", Phone.delivered());
		// the send thread archives it just after it shows the result
		for (int i = 0; i < 100 && MessengerState.archiveSize() == archived; i++)
			Thread.sleep(50);
		// Fails if the archive did not grow within the loop's 100 tries of 50 ms, about five
		// seconds.
		assertEquals(archived + 1, MessengerState.archiveSize());
		assertEquals("Ahoj Petře", MessengerState.getArchiveBody(archived));
		assertEquals("777123456", MessengerState.getArchiveDestination(archived));
	}

	@Test
	public void aTextOver160CharactersIsRefused() throws Exception {
		// 170 characters is 10 over the 160 limit, which is the 10 the refusal names.
		StringBuffer text = new StringBuffer();
		while (text.length() < 170)
			text.append('a');
		sendPlainSms(text.toString());
		String form = Phone.describe(Phone.waitFor("Běžná SMS"));
		assertTrue(form, form.contains("SMS je moc dlouhá, zkraťte ji o 10 znaků."));
		// A refused text must deliver nothing.
		assertEquals("", Phone.delivered());
	}
}
