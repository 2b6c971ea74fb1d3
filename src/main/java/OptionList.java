/*
 * Displays an implicit list filled from server text and sends the chosen item's id back to the
 * server. loadItems makes the first newline-terminated line the title and each later line
 * "id\tlabel" an entry, keeping ids in parallel with list positions. Selecting an entry starts a
 * new ResponseForm request, and back shows the static returnScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class OptionList extends List implements CommandListener {
  private static final Command backCommand = new Command("Zpět", Command.BACK, 1);
  /**
   * Static, so the display passed to the most recently built instance is used by all of them.
   */
  private static Display display;
  public static Displayable returnScreen;
  private String ids[];
  public int selection;

  public OptionList(Display d) {
    super("", List.IMPLICIT);
    display = d;
    addCommand(backCommand);
    setCommandListener(this);
  }

  public void show() {
    display.setCurrent(this);
  }

  public int loadItems(String s) {
    int j, l, ids_ofs = 0;

    // Spocte velikost pole ids (bude rovna poctu tabulatoru)
    l = 0;
    // The array is sized by the tabs in the whole text, so a tab in the title or extra tabs in a
    // line leave unused null slots; "T\n1\tA\n" gives 1.
    for (j=0; j<s.length(); j++) if (s.charAt(j) == '\t') l++;
    ids = new String[l];

    // Vymaze seznam
    while (size() > 0) delete(0);

    // Prvni radek je titulek, dalsi radky jsou tvaru "id\tNazev"
    j = 0;
    do {
      // Only text followed by '\n' is handled; a last line without a newline is ignored because
      // indexOf then returns -1 and the loop stops.
      l = s.indexOf('\n', j + 1);
      if (l > 0) {
        String lString = s.substring(j, l);
        if (j == 0)
          setTitle(lString);
        else {
          // Najde tab
          int tab = lString.indexOf('\t');
          // A data line without a tab aborts with 1; entries appended before it remain in the
          // list.
          if (tab < 0) return 1;
          // Ulozi id
          ids[ids_ofs++] = lString.substring(0, tab);
          // Prida do seznamu
          append(lString.substring(tab + 1), null);
        }
      }
      j = l + 1;
    } while (l > 0);

    return 0;
  }

  public void commandAction(Command cmd, Displayable s) {
    String request;
    int id;
    if (cmd == List.SELECT_COMMAND) {
      id = Integer.parseInt(ids[this.getSelectedIndex()]);
      // The id's sign picks the request kind: "-5" gives buildRequestUrl(10, 5), and "5" gives
      // buildRequestUrl(11, 5).
      if (id < 0) {
        request = MessengerState.buildRequestUrl(10, -id);
      }
      else {
        request = MessengerState.buildRequestUrl(11, id);
      }
      // This list serves as both the return and the home screen of the request, which is sent
      // without a cookie.
      new ResponseForm(display, this, this, "http://smsapp.example/oskarek/main.php", request, null);
    }
    else {
      display.setCurrent(returnScreen);
    }
  }
}
