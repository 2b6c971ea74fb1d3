/*
 * Checks start-up: the main menu's title, its six rows each with an icon, the exit command and the
 * loaded sounds. Also checks the about form with version, memory use and logo, whose back command
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	/**
	 * The main menu that Phone.start returns, kept for the later checks and as the screen to come
	 * back to.
	 */
	static List menu;

	@BeforeClass
	public static void start() throws Exception {
		menu = (List) Phone.start();
	}

	@Test
	public void startShowsTheMainMenuWithItsIconsAndLoadsTheSounds() throws Exception {
		assertEquals("Oskárek 9.03.02", menu.getTitle());
		String[] rows = {"Nová zpráva", "Přeposlat aplikaci", "Archív zpráv", "Číst e-maily", "Nastavení", "O aplikaci..."};
		assertEquals(rows.length, menu.size());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], menu.getString(i));
			assertNotNull(rows[i], menu.getImage(i));
		}
		assertNotNull(Phone.findCommand(menu, "Konec"));
		// Sound loading is checked only through SoundManager.sound7 holding 6 after start.
		assertEquals(6, SoundManager.sound7);
	}

	@Test
	public void aboutShowsTheTextTheMemoryAndTheLogo() throws Exception {
		Phone.home();
		Phone.select("O aplikaci...");
		Form about = (Form) Phone.waitFor("O aplikaci...");
		String text = Phone.describe(about);
		// Memory figures vary, so only their "N KB z N KB" shape is matched. (?s) lets .* cross
		// line breaks in the form text.
		assertTrue(text, text.contains("Verze: 9.03.02") && text.matches("(?s).*Použitá paměť: \\d+KB z \\d+KB.*"));
		// The logo is expected to be the form's last item.
		assertNotNull(((ImageItem) about.get(about.size() - 1)).getImage());
		Phone.command("Zpět");
		Phone.waitFor(menu);
	}
}
