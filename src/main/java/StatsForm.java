/*
 * Shows the sending counters stored in MessengerState as text lines, one per period and weekday,
 * plus the time of the last send when one is recorded. showStats rebuilds the form each time and
 * puts it on screen; the back command returns to the screen given to the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class StatsForm extends Form implements CommandListener
{
	private static Command backCommand = new Command("Zpět", Command.BACK, 1);
	private Display display;
	private Displayable returnTo;

	public StatsForm(Display d, Displayable rt)
	{
		super("Statistika");

		display = d;
		returnTo = rt;

		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void showStats()
	{
		// Clearing first keeps repeated calls from stacking a second copy of the lines.
		while (size() > 0)
			delete(0);

		append(new StringBuffer().append("Dnes ")
			.append(MessengerState.dayCount).append("\n").toString());
		append(new StringBuffer().append("Tento měsíc ")
			.append(MessengerState.monthCount).append("\n").toString());
		append(new StringBuffer().append("Tento rok  ")
			.append(MessengerState.yearCount).append("\n").toString());
		append(new StringBuffer().append("Celkem ")
			.append(MessengerState.totalSent).append("\n").toString());
		append(new StringBuffer().append("Pondělí  ")
			.append(MessengerState.weekdayCounts[1]).append("\n").toString());
		append(new StringBuffer().append("Úterý ")
			.append(MessengerState.weekdayCounts[2]).append("\n").toString());
		append(new StringBuffer().append("Středy ")
			.append(MessengerState.weekdayCounts[3]).append("\n").toString());
		append(new StringBuffer().append("Čtvrtky ")
			.append(MessengerState.weekdayCounts[4]).append("\n").toString());
		append(new StringBuffer().append("Pátky ")
			.append(MessengerState.weekdayCounts[5]).append("\n").toString());
		append(new StringBuffer().append("Soboty ")
			.append(MessengerState.weekdayCounts[6]).append("\n").toString());
		// The weekday array has Sunday in slot 0, so Sunday is read last to list the week from
		// Monday.
		append(new StringBuffer().append("Neděle ")
			.append(MessengerState.weekdayCounts[0]).append("\n").toString());

		// A lastDay of 0 or less skips this line. Minutes under 10 get a leading zero but hours do
		// not: hour 9, minute 5, day 3, month 7 give Naposled 9:05 3.7.
		if (MessengerState.lastDay > 0)
		{
			StringBuffer buffer = new StringBuffer();

			append(new StringBuffer().append("Naposled ").append(buffer
				.append(MessengerState.lastHour)
				.append(":")
				.append(MessengerState.lastMinute < 10 ? "0" : "")
				.append(MessengerState.lastMinute)
				.append(" ")
				.append(MessengerState.lastDay)
				.append(".")
				.append(MessengerState.lastMonth)
				.append(".")
				.toString())
			.toString());
		}

		display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		display.setCurrent(returnTo);
	}
}
