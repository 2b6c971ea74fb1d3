/*
 * Checks that text left in the editor survives the phone closing the application, and that
 * choosing Konec from the menu discards it. Each phase runs in its own freshly loaded copy of the
 * program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DraftTest {

	@Test
	public void theEditorsTextIsKeptWhenThePhoneClosesTheApplicationAndKonecDropsIt() throws Exception {
		Phone.start();
		Phone.select("Nová zpráva");
		((TextBox) Phone.waitFor("Zpráva")).setString("Rozepsaná zpráva");
		Phone.close();
		// Each restart gets a new class loader, so the phases are linked only by the record stores
		// kept under the phone.home path, which the JVM-wide system properties carry over.
		// StartsInTheMenu runs after StartsInTheEditor has chosen Konec.
		Phone.restart(StartsInTheEditor.class);
		Phone.restart(StartsInTheMenu.class);
	}

	public static class StartsInTheEditor implements Callable {
		public Object call() throws Exception {
			TextBox editor = (TextBox) Phone.start();
			assertSame(SmsEditor.getInstance(), editor);
			assertEquals("Rozepsaná zpráva", editor.getString());
			Phone.home();
			Phone.command("Konec");
			Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
			return null;
		}
	}

	public static class StartsInTheMenu implements Callable {
		public Object call() throws Exception {
			Displayable first = Phone.start();
			assertSame(MainMenu.getInstance(), first);
			assertEquals("", SmsEditor.getInstance().getString());
			return null;
		}
	}
}
