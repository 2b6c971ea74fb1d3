/*
 * Shows a fixed description of the application along with current memory use. showAbout removes
 * the previous text and runs garbage collection so the free-memory figure is fresh. It then
 * appends the description with the used and total kilobytes. Back returns to the screen given at
 * construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A {@link Form} that displays about information.
 */
public final class AboutScreen extends Form implements CommandListener {
    private Display display;
    private Displayable returnScreen;

    private static Command backCommand = new Command("Zpět", Command.BACK, 1);

    public AboutScreen(Display display, Displayable returnScreen) {
        super("O aplikaci...");

        this.display = display;
        this.returnScreen = returnScreen;

        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void showAbout() {
        // The form only ever holds this one text item, so deleting index 0 clears it.
        if (this.size() > 0) {
            this.delete(0);
        }

        Runtime runtime = Runtime.getRuntime();

        // Collecting first makes the used figure reflect live objects rather than uncollected
        // garbage.
        runtime.gc();

        // Integer division truncates to whole kilobytes, so 2047 bytes gives 1 KB; used memory is
        // then total minus free.
        long free = runtime.freeMemory() / 1024;
        long total = runtime.totalMemory() / 1024;

        this.append("Aplikace slouží k bezplatnému odesílání SMS do sítí Vodafone, O2 a T-Mobile. Jsou podporovány i levné a garantované SMS portálu sms.sluzba.cz.\n \nAplikace umožňuje i náhled na e-maily ve vaší poštovní schránce. Pomocí e-mailu lze spravovat adresář kontaktů aplikace.\n \nVerze: 8.02.00\n \nCopyright © 2005-2010 sms-app.example \n \nPoužitá paměť: " + (total - free) + "KB z " + total + "KB");

        display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // This is the only possible command
        display.setCurrent(returnScreen);
    }
}
