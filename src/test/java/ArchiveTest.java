/*
 * Fills the message archive directly through MessengerState, then works the archive screen as a
 * user would. It covers the list, a message's detail, copying a body back to the editor, deleting
 * one row and then every row, and the statistics page. It ends by archiving two messages, closing
 * the application and checking, in a freshly loaded copy of the program, that both were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ArchiveTest {

	@Test
	public void theArchiveListsNewestFirstShowsUsesDeletesAndCounts() throws Exception {
		Phone.start();
		MessengerState.buildMessage((byte) 0, "777123456", "První zpráva", null, null);
		MessengerState.archivePending((byte) 3);
		MessengerState.buildMessage((byte) 9, "eva@example.cz", "Druhá zpráva", "Předmět", null);
		MessengerState.archivePending((byte) 0);
		MessengerState.buildMessage((byte) 1, "603111222", "Třetí zpráva", null, null);
		MessengerState.archivePending((byte) 1);
		MessengerState.updateCounters(true);

		Phone.home();
		Phone.select("Archív zpráv");
		// Three messages were archived, so the title counts 3. Rows run newest first, so row 0 is
		// the last one archived and row 2 the first.
		List archive = (List) Phone.waitFor("Archív: 3 zprávy");
		assertTrue(archive.getString(0), archive.getString(0).endsWith(" 603111222: Třetí zpráva"));
		assertTrue(archive.getString(2), archive.getString(2).endsWith(" 777123456: První zpráva"));

		Phone.select(archive.getString(1));
		String detail = Phone.describe(Phone.waitFor("Od: "));
		assertTrue(detail, detail.contains("eva@example.cz\n") && detail.contains("Předmět: Předmět\n")
			&& detail.contains("\nDruhá zpráva\n"));
		Phone.command("Použít");
		Phone.waitFor(SmsEditor.getInstance());
		assertEquals("Druhá zpráva", SmsEditor.getInstance().getString());
		Phone.command("Zpět");
		Phone.waitFor(archive);

		// Row 0 is the newest message, yet after deleting it store indexes 0 and 1 still hold the
		// first and second bodies: the list shows the store in reverse order.
		archive.setSelectedIndex(0, true);
		Phone.command("Smazat");
		assertEquals("Archív: 2 zprávy", archive.getTitle());
		assertTrue(archive.getString(0), archive.getString(0).endsWith(" eva@example.cz: Druhá zpráva"));
		assertEquals("První zpráva", MessengerState.getArchiveBody(0));
		assertEquals("Druhá zpráva", MessengerState.getArchiveBody(1));

		// updateCounters(true) ran once above, and the statistics show that as 1 for today and 1
		// in total.
		Phone.command("Statistika");
		String statistics = Phone.describe(Phone.waitFor("Statistika"));
		assertTrue(statistics, statistics.contains("Dnes 1\n") && statistics.contains("Celkem 1\n")
			&& statistics.contains("Naposled "));
		Phone.command("Zpět");
		Phone.waitFor(archive);

		Phone.command("Smazat vše");
		assertEquals("Archív: 0 zpráv", archive.getTitle());
		assertEquals(0, MessengerState.archiveSize());

		// a message sent for later, then one sent now: both are there after a restart
		MessengerState.buildMessage((byte) 1, "603111222", "Zítra", null, new Date(System.currentTimeMillis() + 86400000L));
		MessengerState.archivePending((byte) 1);
		MessengerState.buildMessage((byte) 0, "777123456", "Hned", null, null);
		MessengerState.archivePending((byte) 3);
		Phone.close();
		// restart loads every class again under a new class loader, so only what the record stores
		// kept can reach KeepsTheArchive.
		Phone.restart(KeepsTheArchive.class);
	}

	public static class KeepsTheArchive implements Callable {
		public Object call() throws Exception {
			Phone.start();
			assertEquals(2, MessengerState.archiveSize());
			assertEquals("Zítra", MessengerState.getArchiveBody(0));
			assertEquals("Hned", MessengerState.getArchiveBody(1));
			return null;
		}
	}
}
