/*
 * Drives sends, mailbox reading and backups against a local HTTP gateway that the JVM uses as its
 * proxy. What was delivered is read from the console lines Phone collects. One application is
 * started for the whole class, and its archive, counters and contacts carry from test to test. For
 * that reason, checks use values taken before the send, or the archive's last entry, rather than
 * fixed positions. The gateway reads its mailboxes from a new folder of text files, one subfolder
 * per user.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;

public class GatewayTest {

	@BeforeClass
	public static void startWithTheGateway() throws Exception {
		// System.nanoTime keeps each run's folder apart from folders left in the temporary
		// directory by earlier runs.
		File mail = new File(System.getProperty("java.io.tmpdir"), "phone-mail-" + System.nanoTime());
		mailbox(new File(mail, "jana"), new String[] {"Pozdrav z Brna\nAhoj, jak se máš?\n",
			"Nové kontakty\nPosílám kontakt:\nJana;777123456;jana@example.cz;0\n"});
		// Twelve messages is more than the mailbox shows on one page; the 12th is named with 'a' +
		// 11, giving Zpráva l.
		String[] many = new String[12];
		for (int i = 0; i < many.length; i++)
			many[i] = "Zpráva " + (char) ('a' + i) + "\ntext\n";
		mailbox(new File(mail, "petr"), many);
		mailbox(new File(mail, "jana&petr"), new String[] {"Společná\ntext\n"});
		Phone.gateway(mail);
		Phone.start();
		// Added directly to the state, so a send to 777987654 is matched to Petr and Eva can be
		// picked from the list.
		MessengerState.addContact("Petr", "777987654", "petr@example.cz");
		MessengerState.addContact("Eva", "608555666", "");
	}

	/**
	 * Writes each message as a UTF-8 file named a.txt, b.txt and so on in order. The first line of
	 * each text is what the mailbox list shows as its row.
	 */
	static void mailbox(File folder, String[] messages) throws Exception {
		folder.mkdirs();
		for (int i = 0; i < messages.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(folder, (char) ('a' + i) + ".txt"));
			out.write(messages[i].getBytes("UTF-8"));
			out.close();
		}
	}

	/** Waits until the send thread has archived this text, the last thing it does. */
	static void archived(final String body) throws Exception {
		// Checking the size first avoids reading index -1 while the archive is still empty.
		Phone.await(() -> MessengerState.archiveSize() > 0
			&& MessengerState.getArchiveBody(MessengerState.archiveSize() - 1).equals(body));
	}

	/**
	 * Fills the recipient on the open send form, sends, and returns the text of the Výsledek
	 * screen that answers.
	 */
	static String send(String recipient) throws Exception {
		Phone.type("Příjemce:", recipient);
		Phone.command("Odeslat");
		return Phone.describe(Phone.waitFor("Výsledek"));
	}

	@Test
	public void aGatewaySendShowsTheReplyClearsTheDraftCountsAndArchives() throws Exception {
		// Counters are read before sending because earlier tests in this class may already have
		// sent and archived.
		final int sent = MessengerState.totalSent;
		final int archived = MessengerState.archiveSize();
		Phone.write("Ahoj", "Odeslat SMS");
		String result = send("777987654");
		// The number matches the contact Petr added in setup, so the reply names him.
		assertTrue(result, result.contains("Zpráva pro 777987654 (Petr) byla odeslána."));
		assertEquals("WEB 0 777987654: Ahoj\n", Phone.delivered());
		assertEquals("", MessengerState.draftText);
		assertEquals("", SmsEditor.getInstance().getString());
		archived("Ahoj");
		assertEquals(archived + 1, MessengerState.archiveSize());
		assertEquals(sent + 1, MessengerState.totalSent);
		assertEquals(3, MessengerState.getArchiveStatus(archived));
		assertEquals("Ahoj", MessengerState.getArchiveBody(archived));
	}

	/**
	 * Starts a send through t-zones free, which answers with a Výsledek form holding a picture
	 * code instead of sending at once.
	 */
	static Form askForCode() throws Exception {
		Phone.write("Kód", "Přes t-zones free");
		Phone.type("Příjemce:", "603123456");
		Phone.command("Odeslat");
		return (Form) Phone.waitFor("Výsledek");
	}

	/** Reads the code from the picture as a person would, with the stand-in's digit shapes. */
	static String readCode(Form form) {
		Image image = null;
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof ImageItem)
				image = ((ImageItem) form.get(i)).getImage();
		// The picture is taken as 24 cells wide: a one-cell margin, then four digits of three
		// cells each with a one-cell gap. A 48-pixel-wide image therefore gives a scale of 2.
		int scale = image.getWidth() / 24;
		String code = "";
		for (int digit = 0; digit < 4; digit++) {
			StringBuffer shape = new StringBuffer();
			int[] rgb = new int[1];
			for (int p = 0; p < 15; p++) {
				// Samples a 3-by-5 grid per digit, row by row. For digit 1 and p = 4 at scale 2,
				// the sample is at x = (1+4+1)*2 = 12, y = (1+1)*2 = 4.
				image.getRGB(rgb, 0, 1, (1 + digit * 4 + p % 3) * scale, (1 + p / 3) * scale, 1, 1);
				// A pixel whose colour bits are all zero counts as ink and becomes '1'; the alpha
				// byte is masked off first.
				shape.append((rgb[0] & 0xFFFFFF) == 0 ? '1' : '0');
			}
			// The digit is the shape's position in Gateway.DIGITS; a shape not found there would
			// add -1 to the code.
			code += Arrays.asList(Gateway.DIGITS).indexOf(shape.toString());
		}
		return code;
	}

	@Test
	public void aPictureCodeCopiedRightCompletesTheSend() throws Exception {
		Form picture = askForCode();
		assertEquals("", Phone.delivered());
		Phone.type("Opište kód:", readCode(picture));
		Phone.command("OK");
		// The answer has the same title as the picture form, so the picture form is excluded to
		// wait for the new screen.
		String result = Phone.describe(Phone.waitFor("Výsledek", picture));
		assertTrue(result, result.contains("Zpráva pro 603123456 byla odeslána."));
		assertEquals("WEB 3 603123456: Kód\n", Phone.delivered());
		archived("Kód");
		assertEquals(1, MessengerState.getArchiveStatus(MessengerState.archiveSize() - 1));
	}

	@Test
	public void aWrongCodeGetsTheGatewaysError() throws Exception {
		Form picture = askForCode();
		Phone.type("Opište kód:", "0000");
		Phone.command("OK");
		String result = Phone.describe(Phone.waitFor("Výsledek", picture));
		assertTrue(result, result.contains("Kód nebyl opsán správně."));
		assertEquals("", Phone.delivered());
		assertEquals("Kód", MessengerState.draftText);
	}

	@Test
	public void aGatewayThatNeedsALoginRefusesASendWithoutOne() throws Exception {
		Phone.write("Bez přihlášení", "Přes sluzba.cz");
		String result = send("777987654");
		assertTrue(result, result.contains("Chybí přihlašovací údaje."));
		assertEquals("", Phone.delivered());
		assertEquals("Bez přihlášení", MessengerState.draftText);
	}

	@Test
	public void anEmailGoesWithAddressAndSubject() throws Exception {
		int archived = MessengerState.archiveSize();
		Phone.write("Ahoj Petře", "Odeslat e-mail");
		Phone.type("E-mail příjemce:", "petr@example.cz");
		Phone.type("Předmět:", "Pozdrav");
		Phone.command("Odeslat");
		String result = Phone.describe(Phone.waitFor("Výsledek"));
		assertTrue(result, result.contains("E-mail pro petr@example.cz (Petr) byl odeslán."));
		assertEquals("MAIL petr@example.cz (Pozdrav): Ahoj Petře\n", Phone.delivered());
		archived("Ahoj Petře");
		// E-mails are archived with type 9, the type ArchiveTest gives its entry that has an
		// address and a subject.
		assertEquals(9, MessengerState.getArchiveType(archived));
		assertEquals("Pozdrav", MessengerState.getArchiveSubject(archived));
	}

	@Test
	public void recipientsComeFromTheFieldOthersAGroupContactsAndTheArchive() throws Exception {
		Phone.write("Více", "Odeslat SMS");
		Phone.type("Příjemce:", "603111222");
		// Další příjemce adds the typed number to Další:, and Skupina opens the contact list for
		// choosing several contacts at once.
		Phone.command("Další příjemce");
		Phone.command("Skupina");
		List group = (List) Phone.waitFor("Kontakty");
		// Every row is set on or off, so Petr is the only one chosen.
		for (int i = 0; i < group.size(); i++)
			group.setSelectedIndex(i, group.getString(i).equals("Petr"));
		Phone.command("OK");
		// The form's title carries the text's length: Více has 4 characters.
		Phone.waitFor("Odeslat SMS 4 znaky");
		assertEquals("603111222, Petr 777987654", ((StringItem) Phone.item("Další:")).getText());
		Phone.command("Kontakty");
		Phone.waitFor("Kontakty");
		// Picking one contact fills the recipient field, which is why Eva's number comes first in
		// the delivered line, ahead of the Další: numbers.
		Phone.select("Eva");
		Phone.waitFor("Odeslat SMS 4 znaky");
		Phone.command("Odeslat");
		Phone.waitFor("Výsledek");
		assertEquals("WEB 0 608555666,603111222,777987654: Více\n", Phone.delivered());
		archived("Více");

		Phone.write("Znovu", "Odeslat SMS");
		((ChoiceGroup) Phone.item("Rychlý výběr:")).setSelectedIndex(1, true);
		Phone.command("Odeslat");
		Phone.waitFor("Výsledek");
		assertEquals("WEB 0 608555666,603111222,777987654: Znovu\n", Phone.delivered());
		archived("Znovu");
	}

	/** Sets the mailbox user in Nastavení -> Příchozí pošta, then chooses "Číst e-maily". */
	static void readMailbox(String user) throws Exception {
		Phone.settings("Příchozí pošta");
		Phone.type("Uživatelské jméno:", user);
		Phone.command("Uložit");
		Phone.waitFor("Nastavení");
		Phone.home();
		Phone.select("Číst e-maily");
	}

	static List contacts() throws Exception {
		return (List) Phone.settings("Kontakty");
	}

	@Test
	public void theMailboxIsListedAMessageOpensAndItsContactsAreSaved() throws Exception {
		contacts();
		readMailbox("jana");
		List mailbox = (List) Phone.waitFor("Schránka jana: 2");
		assertEquals(2, mailbox.size());
		assertEquals("Pozdrav z Brna", mailbox.getString(0));
		Phone.select("Nové kontakty");
		String message = Phone.describe(Phone.waitFor("Nové kontakty"));
		assertTrue(message, message.contains("Jana;777123456;jana@example.cz;0"));
		// Uložit kontakty takes the semicolon-separated line in the message, and the alert reports
		// one new contact.
		Phone.command("Uložit kontakty");
		assertEquals("Nových kontaktů: 1", ((Alert) Phone.waitFor("Výsledek")).getString());
		assertTrue(Phone.describe(contacts()).contains("\nJana\n"));
		Phone.select("Jana");
		Phone.waitFor("Kontakt");
		assertEquals("jana@example.cz", ((TextField) Phone.item("E-mail:")).getString());
	}

	@Test
	public void theMailboxPagesByTenAndAnUnknownUserGetsAnError() throws Exception {
		readMailbox("petr");
		List mailbox = (List) Phone.waitFor("Schránka petr: 12");
		// Twelve messages give ten rows plus a Další zprávy row. Choosing it refills the same list
		// with the remaining two, and row 1 of those is the 12th file.
		assertEquals(11, mailbox.size());
		assertEquals("Další zprávy", mailbox.getString(10));
		Phone.select("Další zprávy");
		Phone.waitFor(mailbox);
		// The list is refilled after the screen is shown, so its size is awaited rather than
		// checked at once.
		Phone.await(() -> mailbox.size() == 2);
		assertEquals("Zpráva l", mailbox.getString(1));

		readMailbox("nikdo");
		String result = Phone.describe(Phone.waitFor("Výsledek"));
		assertTrue(result, result.contains("Schránka nikdo neexistuje."));

		readMailbox("jana&petr");
		assertEquals("Společná", ((List) Phone.waitFor("Schránka jana&petr: 1")).getString(0));
	}

	@Test
	public void theArchiveIsBackedUpByEmailAsCsv() throws Exception {
		Phone.write("Do archívu", "Odeslat SMS");
		send("777987654");
		archived("Do archívu");
		Phone.home();
		Phone.select("Archív zpráv");
		Phone.waitFor(SmsArchiveList.getInstance());
		Phone.command("Zálohovat e-mailem");
		Phone.waitFor("Odeslat e-mail 8 znaků");
		Phone.type("E-mail příjemce:", "zaloha@example.cz");
		Phone.type("Předmět:", "Archív");
		Phone.command("Odeslat");
		String result = Phone.describe(Phone.waitFor("Výsledek"));
		assertTrue(result, result.contains("E-mail pro zaloha@example.cz byl odeslán."));
		String mail = Phone.delivered();
		// delivered() splits its capture on real line breaks, so the CSV's line ends appear as a
		// backslash and an n inside the one delivered line. The CSV opens with a header row.
		assertTrue(mail, mail.startsWith("MAIL zaloha@example.cz (Archív): datum cas;od;pro;predmet;text\\n"));
		// The row leaves the sender and subject columns empty and fills the recipient and text
		// columns.
		assertTrue(mail, mail.contains(";;777987654;;Do archívu\\n"));
	}

	@Test
	public void theContactsAreBackedUpByEmail() throws Exception {
		contacts();
		Phone.command("Zálohovat e-mailem");
		// The expected title is built from the export's own length, so the check holds however
		// many contacts earlier tests left.
		Phone.waitFor("Odeslat e-mail " + MessengerState.formatCharCount(MessengerState.exportContacts().length()));
		Phone.type("E-mail příjemce:", "zaloha@example.cz");
		Phone.type("Předmět:", "Kontakty");
		Phone.command("Odeslat");
		Phone.waitFor("Výsledek");
		String mail = Phone.delivered();
		assertTrue(mail, mail.startsWith("MAIL zaloha@example.cz (Kontakty): "));
		// Contact fields are separated by a semicolon and a tab; Eva's empty e-mail leaves an
		// empty field before the last one.
		assertTrue(mail, mail.contains("Eva;\t608555666;\t;\t0\\n"));
		assertTrue(mail, mail.contains("Petr;\t777987654;\tpetr@example.cz;\t"));
	}
}
