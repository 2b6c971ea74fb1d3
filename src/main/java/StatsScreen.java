/*
 * Shows send counters from MailData as lines of text: day, month, year and total counts,
 * per-weekday counts, and the time of the last send when one is recorded. showStats rebuilds the
 * items from current values on every call and makes the form current. The back command returns to
 * the screen given at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A {@link Form} that displays message sending statistics.
 */
public final class StatsScreen extends Form implements CommandListener {
    private Display display;
    private Displayable returnScreen;

    private static Command backCommand = new Command("Zpět", Command.BACK, 1);

    /**
     * Create a new StatsScreen.
     * 
     * @param display
     * @param returnScreen
     */
    public StatsScreen(Display display, Displayable returnScreen) {
        super("Statistika");

        this.display = display;
        this.returnScreen = returnScreen;

        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Clear and refill the item list with current values.
     */
    public final void showStats() {
        // Old lines are removed first so repeated calls do not append a second copy.
        if (this.size() > 0) {
            while (this.size() > 0) this.delete(0);
        }

        this.append("Dnes " + MailData.dayCount + "\n");
        this.append("Tento měsíc " + MailData.monthCount + "\n");
        this.append("Tento rok  " + MailData.yearCount + "\n");
        this.append("Celkem " + MailData.totalSent + "\n");
        // weekdayCounts keeps Sunday at index 0 and Monday to Saturday at 1 to 6, so Sunday is
        // read from index 0 but shown last.
        this.append("Pondělí  " + MailData.weekdayCounts[1] + "\n");
        this.append("Úterý " + MailData.weekdayCounts[2] + "\n");
        this.append("Středy " + MailData.weekdayCounts[3] + "\n");
        this.append("Čtvrtky " + MailData.weekdayCounts[4] + "\n");
        this.append("Pátky " + MailData.weekdayCounts[5] + "\n");
        this.append("Soboty " + MailData.weekdayCounts[6] + "\n");
        this.append("Neděle " + MailData.weekdayCounts[0] + "\n");
        // A lastDay of 0 means no send is recorded, so the line is left out.
        if (MailData.lastDay > 0) {
        	// Minutes are padded to two digits and the hour is not; hour 9 and minute 5 give
        	// "9:05".
        	String lastTime = MailData.lastDay + "." + MailData.lastMonth + "." + MailData.lastYear + " " + MailData.lastHour + ":" + (MailData.lastMinute < 10 ? "0" : "") + MailData.lastMinute;
	        this.append("Naposled " + lastTime);
	    }
	    
	    display.setCurrent(this);
    }

    /**
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d) {
        // This is the only possible command
        display.setCurrent(returnScreen);
    }
}
