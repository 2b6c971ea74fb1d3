/*
 * Exercises the message editor in one application started once for the class, so settings saved by
 * one test stay in place for the other. It covers the text-changing commands, the character count
 * in the title, and which gateway commands the editor offers, in what order.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditorTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void zhustitAndSmazatVseChangeTheTextAndTheTitleCountsItWithTheSignature() throws Exception {
		Phone.settings("Odesílatel");
		Phone.type("Podpis:", "Jana");
		Phone.choose("používat u", "sluzba.cz", true);
		Phone.command("Uložit");
		Phone.settings("Prostředí");
		Phone.choose("Předvolby:", "počítadlo znaků", true);
		Phone.command("Uložit");

		Phone.home();
		Phone.select("Nová zpráva");
		final TextBox editor = SmsEditor.getInstance();
		Phone.waitFor(editor);
		editor.setString("ahoj svete");
		Phone.command("Zhustit");
		assertEquals("ahojSvete", editor.getString());
		// Zhustit removed the space and capitalised the next word, leaving 9 characters. The title
		// is awaited because it may change only after the command returns.
		Phone.await(() -> editor.getTitle().equals("9 znaků + 5 podpis"));
		Phone.command("Smazat vše");
		assertEquals("", editor.getString());
		Phone.await(() -> editor.getTitle().equals("0 znaků + 5 podpis"));
	}

	/**
	 * Joins the labels of the current screen's commands with ';' in the order the Displayable
	 * keeps them, so a comparison checks the order as well as the set.
	 */
	static String commands() throws Exception {
		Vector commands = Phone.commands(Phone.current());
		String labels = "";
		for (int i = 0; i < commands.size(); i++)
			labels += ((Command) commands.elementAt(i)).getLabel() + ";";
		return labels;
	}

	@Test
	public void theEditorOffersTheGatewaysOfProstrediWithTheLastUsedFirst() throws Exception {
		Phone.settings("Prostředí");
		String[] gateways = {"automaticky", "Vodafone park", "Vodafone free", "t-zones", "t-zones free", "1188.cz",
			"1188.cz free", "mobilecity.cz", "sluzba.cz", "Odorik.cz", "poslatsms.cz", "poslatsms.cz free", "e-mail", "běžná SMS"};
		// Every gateway is set explicitly on or off, so only sluzba.cz and běžná SMS end up
		// checked, whatever was saved before.
		for (int i = 0; i < gateways.length; i++)
			Phone.choose("Nabízet bránu:", gateways[i], gateways[i].equals("sluzba.cz") || gateways[i].equals("běžná SMS"));
		Phone.choose("Předvolby:", "pamatovat bránu", true);
		Phone.command("Uložit");

		Phone.home();
		Phone.select("Nová zpráva");
		Phone.waitFor(SmsEditor.getInstance());
		assertEquals("Přes sluzba.cz;Běžná SMS;Zhustit;Smazat vše;Zpět;", commands());
		Phone.command("Běžná SMS");
		Phone.leave(SmsEditor.getInstance());
		Phone.command("Zpět");
		Phone.waitFor(SmsEditor.getInstance());
		// With pamatovat bránu on, the gateway just used moves to the front of the commands.
		assertEquals("Běžná SMS;Přes sluzba.cz;Zhustit;Smazat vše;Zpět;", commands());
	}
}
