/*
 * Starts the phone without setting an SMS property and checks the fallback. Both the forward
 * screen and a plain SMS show instructions for sending by hand, and nothing is delivered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SmsWithoutSupportTest {

	@Test
	public void aPhoneWithoutSmsShowsTheManualInstructions() throws Exception {
		Phone.start();
		Phone.select("Přeposlat aplikaci");
		Displayable forward = Phone.waitFor("Přeposlat aplikaci");
		assertTrue(Phone.describe(forward).contains("Pošlete prosím SMS s textem \"CODE 52288 CisloPrijemce\" na číslo 9000030"));
		// Without SMS support the forward screen offers no send command.
		assertNull(Phone.findCommand(forward, "Odeslat"));

		Phone.home();
		SmsFromPhoneTest.sendPlainSms("Ahoj");
		String form = Phone.describe(Phone.waitFor("Běžná SMS"));
		assertTrue(form, form.contains("Pošlete prosím SMS s textem \"Ahoj\" na číslo 9000020"));
		assertEquals("", Phone.delivered());
	}
}
