import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheMainMenu() throws Exception {
		List menu = (List) Phone.start();
		assertEquals("Oskárek 9.03.02", menu.getTitle());
		String[] rows = {"Nová zpráva", "Přeposlat aplikaci", "Archív zpráv", "Číst e-maily", "Nastavení", "O aplikaci..."};
		assertEquals(rows.length, menu.size());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], menu.getString(i));
	}
}
