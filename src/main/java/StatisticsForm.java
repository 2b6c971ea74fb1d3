/*
 * Shows the sending statistics held in MessengerState: day, month, year and total counts,
 * per-weekday counts and the time of the last send. Each showStats call clears and refills the
 * form before displaying it, so the numbers reflect the shared state at that moment. Any command
 * returns to the screen given to the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class StatisticsForm extends Form implements CommandListener {

  private Display display;
  private Displayable returnScreen;

  private static Command backCommand = new Command("Zpět", Command.BACK, 1);

  public StatisticsForm(Display d, Displayable ret) {
    super("Statistika");
    display = d;
    returnScreen = ret;
    addCommand(backCommand);
    setCommandListener(this);
  }

  // Vypise statistiku
  public void showStats() {
    // Vymaze okno
    while (size() > 0) delete(0);

    // Vypise statistiky
    append("Dnes " + MessengerState.dayCount + "\n");
    append("Tento měsíc " + MessengerState.monthCount + "\n");
    append("Tento rok  " + MessengerState.yearCount + "\n");
    append("Celkem " + MessengerState.totalSent + "\n");
    // weekdayCounts uses index 0 for Sunday and 1 to 6 for Monday to Saturday; the list starts
    // with Monday and shows Sunday last.
    append("Pondělí  " + MessengerState.weekdayCounts[1] + "\n");
    append("Úterý " + MessengerState.weekdayCounts[2] + "\n");
    append("Středy " + MessengerState.weekdayCounts[3] + "\n");
    append("Čtvrtky " + MessengerState.weekdayCounts[4] + "\n");
    append("Pátky " + MessengerState.weekdayCounts[5] + "\n");
    append("Soboty " + MessengerState.weekdayCounts[6] + "\n");
    append("Neděle " + MessengerState.weekdayCounts[0] + "\n");
    // A positive lastDay is treated as the sign that a last send time has been recorded; otherwise
    // the line is omitted.
    if (MessengerState.lastDay > 0) {
      // Only the minute is zero-padded, so hour 9 and minute 5 print as "9:05", while the day and
      // month are printed without padding.
      String s = "" + MessengerState.lastDay + "." + MessengerState.lastMonth + "." + MessengerState.lastYear + " " +
                 MessengerState.lastHour + ":" + (MessengerState.lastMinute < 10 ? "0" : "") + MessengerState.lastMinute;
      append("Naposled " + s);
    }
    display.setCurrent(this);
  }

  // Reakce na vyber prikazu
  public void commandAction(Command cmd, Displayable s) {
    display.setCurrent(returnScreen);
  }
}
