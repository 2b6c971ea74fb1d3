/*
 * Edits contacts through their list in Nastavení and checks both the screen and MessengerState
 * after each step. It also checks that the same list, reached from the compose form, comes without
 * the editing commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ContactsTest {

	/**
	 * Fills the open Kontakt form and confirms it; the caller waits for the list to come back.
	 */
	static void save(String name, String number, String email) throws Exception {
		Phone.waitFor("Kontakt");
		Phone.type("Jméno:", name);
		Phone.type("Číslo:", number);
		Phone.type("E-mail:", email);
		Phone.command("OK");
	}

	@Test
	public void contactsAreAddedEditedAndDeletedAndANamelessOneIsNotSaved() throws Exception {
		Phone.start();
		List contacts = (List) Phone.settings("Kontakty");
		Phone.command("Nový");
		save("Jana", "777123456", "jana@example.cz");
		Phone.waitFor(contacts);
		Phone.command("Nový");
		save("Adam", "603111222", "");
		Phone.waitFor(contacts);
		// Adam was added after Jana yet is row 0, so the list is kept in name order.
		assertEquals("Adam", contacts.getString(0));
		assertEquals("Jana", contacts.getString(1));

		Phone.select("Jana");
		Phone.waitFor("Kontakt");
		assertEquals("777123456", ((TextField) Phone.item("Číslo:")).getString());
		save("Jana", "608555666", "jana@example.cz");
		Phone.waitFor(contacts);
		// Store index 1 matches list row 1, so the edit replaced Jana's number in place rather
		// than adding a second Jana.
		assertEquals("Jana", MessengerState.getContactName(1));
		assertEquals("608555666", MessengerState.getContactNumber(1));

		Phone.command("Nový");
		// A name made only of a space is not saved, so neither the list nor the store grows past
		// 2.
		save(" ", "777000111", "");
		Phone.waitFor(contacts);
		assertEquals(2, contacts.size());
		assertEquals(2, MessengerState.getContactCount());

		contacts.setSelectedIndex(0, true);
		Phone.command("Smazat");
		assertEquals(1, contacts.size());
		assertEquals("Jana", contacts.getString(0));
		assertEquals("Jana", MessengerState.getContactName(0));
		assertEquals(1, MessengerState.getContactCount());

		// the same list opened to pick a recipient offers no edit commands
		Phone.write("Ahoj", "Odeslat SMS");
		Phone.command("Kontakty");
		Phone.waitFor(contacts);
		assertNull(Phone.findCommand(contacts, "Smazat"));
		assertNull(Phone.findCommand(contacts, "Nový"));
	}
}
