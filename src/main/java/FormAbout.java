/*
 * Shows an about form whose contents are rebuilt on every updateInfo call. It clears the form,
 * runs a garbage collection and reads the heap size, then appends a fixed description with the
 * used and total memory and a centered logo, and makes itself the current screen. The back command
 * returns to the screen given to the constructor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class FormAbout extends Form implements CommandListener {

  private Display display;
  private Displayable returnScreen;

  /**
   * Static, so the logo resource is loaded once and shared by every instance; it stays non-null
   * after the first updateInfo call.
   */
  private static ImageItem logoItem;
  private static Command backCommand = new Command("Zpět", Command.BACK, 1);

  public FormAbout(Display d, Displayable ret) {
    super("O aplikaci...");
    display = d;
    returnScreen = ret;
    addCommand(backCommand);
    setCommandListener(this);
  }

  // Obnovi obsah okna
  public void updateInfo() {
    Runtime rt;
    long free, total;

    // Vymaze okno
    while (size() > 0) delete(0);

    rt = Runtime.getRuntime();
    // Collecting first makes the free figure exclude garbage; both values are truncated to KB,
    // e.g. 2050000 bytes becomes 2001.
    rt.gc();
    free = rt.freeMemory() / 1024;
    total = rt.totalMemory() / 1024;

    // Vytvori obrazek
    if (logoItem == null) {
      Image image = null;
      try {
        image = Image.createImage("/mar2011.png");
      } catch (IOException e) {
      }
      // If loading failed, image is still null here and an item without a picture is cached, so
      // loading is not retried.
      logoItem = new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null);
    }

    append("Aplikace slouží k bezplatnému odesílání SMS do sítí Vodafone, O2 a T-Mobile. Jsou podporovány i levné a garantované SMS portálu sms.sluzba.cz a dalších.\n \n" +
           "Aplikace umožňuje i náhled na e-maily ve vaší poštovní schránce. Pomocí e-mailu lze spravovat adresář kontaktů aplikace a zálohovat archív zpráv.\n \n" +
           "Aplikace zvítězila v anketě o Mobilní aplikaci roku 2011! Více na www.aplikaceroku.cz/2011\n \n" +
           "Verze: 9.03.02\n \n" +
           "Copyright " + (char)169 + " 2005-2013 smsapp.example \n \n" +
           "Použitá paměť: " + (total - free) + "KB z " + total + "KB" + "\n \n");
    append(logoItem);

    display.setCurrent(this);
  }

  // Reakce na vyber prikazu
  public void commandAction(Command c, Displayable s) {
    // Every command, including back, simply restores the return screen.
    display.setCurrent(returnScreen);
  }

}
