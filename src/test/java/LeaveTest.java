/*
 * Checks how the application can be left. With the Konec and Minimalizovat options on, the menu
 * gains a row for each; Minimalizovat keeps the MIDlet running, and Konec after a send closes it.
 * A restarted copy then closes from the Konec row, which shows the options were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeaveTest {

	/**
	 * Closing shows up as MicroEmulator no longer reporting this MIDlet as the current one.
	 */
	static void closed() throws Exception {
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}

	@Test
	public void konecInTheMenuAndAfterASendClosesAndMinimalizovatDoesNot() throws Exception {
		Phone.gateway(new File("stubs/mail"));
		Phone.start();
		Phone.settings("Prostředí");
		Phone.choose("Předvolby:", "'Konec' v menu", true);
		Phone.choose("Předvolby:", "'Konec' po odeslání", true);
		Phone.choose("Předvolby:", "volba 'Minimalizovat'", true);
		Phone.command("Uložit");
		Phone.home();
		List menu = MainMenu.getInstance();
		// With 'Konec' v menu on, Konec is a menu row, and the menu no longer has it as a command.
		assertEquals("Konec", menu.getString(6));
		assertEquals("Minimalizovat", menu.getString(7));
		assertNull(Phone.findCommand(menu, "Konec"));

		Phone.select("Minimalizovat");
		// A fixed wait gives a close time to happen before checking that none did.
		Thread.sleep(1500);
		assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());

		Phone.write("Ahoj", "Odeslat SMS");
		GatewayTest.send("777123456");
		Phone.command("Konec");
		closed();
		Phone.restart(KonecRow.class);
	}

	public static class KonecRow implements Callable {
		public Object call() throws Exception {
			Phone.start();
			Phone.select("Konec");
			closed();
			return null;
		}
	}
}
