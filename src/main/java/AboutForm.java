/*
 * Shows a fixed description of the application together with the current heap usage. show()
 * rebuilds the text and makes the form current. Any command returns to the screen given to the
 * constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// sekce "o aplikaci"
public final class AboutForm extends Form implements CommandListener {
	
	private Display display;
	private Displayable previous;
	
	public AboutForm(Display display, Displayable previous) {
		super("O aplikaci...");
		this.display=display;
		this.previous=previous;
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	public final void show() {
		// Only one item is ever appended, so removing item 0 stops repeated show() calls from
		// stacking copies of the text.
		if(size()>0) delete(0);
		Runtime runtime=Runtime.getRuntime();
		// Collecting garbage first brings the used figure closer to live data. For example, a
		// total of 2048 KB with 512 KB free prints "1536KB z 2048KB".
		runtime.gc();
		long freeKb=runtime.freeMemory()/1024; long totalKb=runtime.totalMemory()/1024;
		append("Aplikace slouží k bezplatnému odesílání SMS do sítí Vodafone, O2 a T-Mobile. Jsou podporovány i levné a garantované SMS portálu sms.sluzba.cz.\n \nAplikace umožňuje i náhled na e-maily ve vaší poštovní schránce. Pomocí e-mailu lze spravovat adresář kontaktů aplikace.\n \nVerze: 8.01.00\n \nCopyright © 2005-2010 portal.example \n \nPoužitá paměť: "+(totalKb-freeKb)+"KB z "+totalKb+"KB");
		display.setCurrent(this);
    }
	
	private static Command backCommand = new Command("Zpět", Command.BACK, 1);
	
	public final void commandAction(Command cmd, Displayable displayable) {
			// Every command is handled the same way, since Back is the only command added.
			display.setCurrent(previous);
	}
}
