import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class StatsForm extends Form implements CommandListener
{
	/**
	 * One static command shared by every instance.
	 */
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
		// Clears earlier lines so repeated calls do not pile up.
		while (size() > 0)
			delete(0);

		append(new StringBuffer().append("Dnes ")
			.append(AppData.today).append("\n").toString());
		append(new StringBuffer().append("Tento měsíc ")
			.append(AppData.thisMonth).append("\n").toString());
		append(new StringBuffer().append("Tento rok  ")
			.append(AppData.thisYear).append("\n").toString());
		append(new StringBuffer().append("Celkem ")
			.append(AppData.total).append("\n").toString());
		// weekdays is indexed 0 for Sunday through 6 for Saturday, while Sunday is printed last.
		append(new StringBuffer().append("Pondělí  ")
			.append(AppData.weekdays[1]).append("\n").toString());
		append(new StringBuffer().append("Úterý ")
			.append(AppData.weekdays[2]).append("\n").toString());
		append(new StringBuffer().append("Středy ")
			.append(AppData.weekdays[3]).append("\n").toString());
		append(new StringBuffer().append("Čtvrtky ")
			.append(AppData.weekdays[4]).append("\n").toString());
		append(new StringBuffer().append("Pátky ")
			.append(AppData.weekdays[5]).append("\n").toString());
		append(new StringBuffer().append("Soboty ")
			.append(AppData.weekdays[6]).append("\n").toString());
		append(new StringBuffer().append("Neděle ")
			.append(AppData.weekdays[0]).append("\n").toString());

		// lastDay 0 means no last sending was recorded, so the line is left out.
		if (AppData.lastDay > 0)
		{
			StringBuffer buffer = new StringBuffer();

			// Only the minute is padded, e.g. hour 9, minute 5, day 14, month 3 gives "9:05
			// 14.3.".
			append(new StringBuffer().append("Naposled ").append(buffer
				.append(AppData.lastHour)
				.append(":")
				.append(AppData.lastMinute < 10 ? "0" : "")
				.append(AppData.lastMinute)
				.append(" ")
				.append(AppData.lastDay)
				.append(".")
				.append(AppData.lastMonth)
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
