/*
 * Fills every field and choice on the settings pages and checks that the sender settings change
 * what is sent. It then closes the application and, in a freshly loaded copy of the program,
 * checks that each value, the contact, the archive and the statistics came back. PAGES gives the
 * order of the pages; FIELDS and CHOICES list, for each page, the labels to set and the values
 * expected after the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {

	static final String[] PAGES = {"Odesílatel", "Prostředí", "Vodafone", "T-Mobile", "O2", "sluzba.cz", "Odorik.cz",
		"poslatsms.cz", "Příchozí pošta"};

	/** Page, field label, value. */
	static final String[][] FIELDS = {
		{"Odesílatel", "Vlastní číslo:", "777123456"}, {"Odesílatel", "Vlastní e-mail:", "ja@example.cz"},
		{"Odesílatel", "Podpis:", "Jana"}, {"Prostředí", "Velikost archívu:", "50"},
		{"Prostředí", "Velikost rychlé volby:", "5"}, {"Vodafone", "E-mail:", "v@example.cz"}, {"Vodafone", "Heslo:", "vheslo"},
		{"T-Mobile", "Uživatelské jméno:", "tuser"}, {"T-Mobile", "Heslo:", "theslo"}, {"O2", "Číslo:", "601222333"},
		{"O2", "Heslo:", "oheslo"}, {"sluzba.cz", "Uživatelské jméno:", "suser"}, {"sluzba.cz", "Heslo:", "sheslo"},
		{"Odorik.cz", "Uživatelské jméno:", "12345"}, {"Odorik.cz", "API heslo:", "aheslo"},
		{"poslatsms.cz", "Uživatelské jméno:", "puser"}, {"poslatsms.cz", "Heslo:", "pheslo"},
		{"Příchozí pošta", "Jméno serveru", "mail.example.cz"}, {"Příchozí pošta", "Uživatelské jméno:", "jana"},
		{"Příchozí pošta", "Heslo:", "mheslo"}};

	/** Page, choice label, the entry chosen. */
	static final String[][] CHOICES = {
		{"Odesílatel", "používat u", "t-zones"}, {"Prostředí", "Předvolby:", "ihned psát"},
		{"Prostředí", "Odeslání:", "zvuk 'Cink'"}, {"T-Mobile", "Potvrzení", "sms"}, {"O2", "", "použít diakritiku"},
		{"Příchozí pošta", "Typ serveru", "IMAP"}, {"Příchozí pošta", "Použít zabezpečení", "SSL"},
		{"Příchozí pošta", "Pořadí zpráv", "kontrolovat"}};

	@Test
	public void settingsAreSavedSentWithTheirRequestsAndShownAgainAfterARestart() throws Exception {
		Phone.gateway(new File("stubs/mail"));
		Phone.start();
		// Each page is saved and left before the next one, since Phone.settings starts again from
		// the main menu.
		for (int page = 0; page < PAGES.length; page++) {
			Phone.settings(PAGES[page]);
			for (int i = 0; i < FIELDS.length; i++)
				if (FIELDS[i][0].equals(PAGES[page]))
					Phone.type(FIELDS[i][1], FIELDS[i][2]);
			for (int i = 0; i < CHOICES.length; i++)
				if (CHOICES[i][0].equals(PAGES[page]))
					Phone.choose(CHOICES[i][1], CHOICES[i][2], true);
			Phone.command("Uložit");
			Phone.waitFor("Nastavení");
		}
		// an emptied size field keeps the stored size
		Phone.settings("Prostředí");
		Phone.type("Velikost rychlé volby:", "");
		Phone.command("Uložit");
		Phone.waitFor("Nastavení");
		Phone.settings("Kontakty");
		Phone.command("Nový");
		// This contact is saved so the restarted copy can find it in Kontakty.
		ContactsTest.save("Jana", "777123456", "");

		Phone.write("Ahoj", "Přes t-zones");
		GatewayTest.send("603123456");
		// The signature Jana is used at t-zones, as chosen under používat u, so it follows the
		// text in the delivered line.
		assertEquals("WEB 2 603123456: Ahoj Jana\n", Phone.delivered());
		GatewayTest.archived("Ahoj");
		Phone.write("Později", "Přes sluzba.cz");
		Calendar later = Calendar.getInstance();
		// Calendar months count from zero, yet the delivered stamp after the @ shows the month
		// counted from one. The stamp runs year, month, day, hour, minute and second: four digits
		// for the year, then two digits for each of the others.
		later.set(2031, Calendar.MAY, 6, 7, 8, 9);
		Form compose = (Form) Phone.current();
		for (int i = 0; i < compose.size(); i++)
			if (compose.get(i) instanceof DateField) // MicroEmulator's DateField hides its label
				((DateField) compose.get(i)).setDate(later.getTime());
		GatewayTest.send("603123456");
		assertEquals("WEB 1 603123456 @20310506070809: Později\n", Phone.delivered());
		GatewayTest.archived("Později");

		Phone.close();
		Phone.restart(AfterRestart.class);
	}

	public static class AfterRestart implements Callable {
		public Object call() throws Exception {
			Displayable first = Phone.start();
			// ihned psát was chosen on Prostředí, so the restarted copy opens in the editor.
			assertSame("ihned psát", SmsEditor.getInstance(), first);
			for (int page = 0; page < PAGES.length; page++) {
				Phone.settings(PAGES[page]);
				for (int i = 0; i < FIELDS.length; i++)
					if (FIELDS[i][0].equals(PAGES[page]))
						assertEquals(FIELDS[i][1], FIELDS[i][2], ((TextField) Phone.item(FIELDS[i][1])).getString());
				for (int i = 0; i < CHOICES.length; i++)
					if (CHOICES[i][0].equals(PAGES[page])) {
						ChoiceGroup choice = (ChoiceGroup) Phone.item(CHOICES[i][1]);
						// getSelectedFlags fills one flag per entry. The expected entry counts as
						// found only if it is both selected and has the expected text, whatever
						// else is selected.
						boolean[] chosen = new boolean[choice.size()];
						choice.getSelectedFlags(chosen);
						boolean found = false;
						for (int entry = 0; entry < chosen.length; entry++)
							found |= chosen[entry] && choice.getString(entry).equals(CHOICES[i][2]);
						assertTrue(CHOICES[i][2], found);
					}
				// Zpět returns to the settings list before the next page is opened.
				Phone.command("Zpět");
			}
			assertTrue(Phone.describe(Phone.settings("Kontakty")).contains("\nJana\n"));
			Phone.home();
			Phone.select("Archív zpráv");
			Phone.waitFor("Archív: 2 zprávy");
			Phone.command("Statistika");
			// The two sends made before the restart give both the archive title and the total of
			// 2.
			assertTrue(Phone.describe(Phone.waitFor("Statistika")).contains("Celkem 2\n"));
			return null;
		}
	}
}
