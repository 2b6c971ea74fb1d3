import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Oskarek extends MIDlet implements Runnable {

  static private Display display;
  static private Oskarek instance;
  static private boolean active;


  public void destroyApp(boolean unconditional) {
    if (active) {
      String s = SmsEditor.getInstance().getString();
      if (s.length() > 0) {
        MessengerState.draftText = s;
        MessengerState.saveDraft();
      }
    }
    notifyDestroyed();
  }

  public void pauseApp() {
  }

  public static void quit() {
    new Thread(instance).start();
  }

  public void run() {
    long t1, t0, delta;

    // MIDlet se ukonci po kratke dobe cekani
    t0 = System.currentTimeMillis();
    SplashCanvas.getInstance().show();
    MessengerState.draftText = "";
    MessengerState.saveDraft();
    t1 = System.currentTimeMillis();
    delta = 1000 - t1 + t0;
    try {
      Thread.sleep(delta);
    } catch (Exception e) {}
    active = false;
    instance.destroyApp(true);
    instance = null;
  }

  // Hlavni funkce MIDletu
  public void startApp() {
    long t1, t0, delta;
    MainMenu menu;

    instance = this;
    display = Display.getDisplay(this);
    active = true;

    // Pocka pevnou dobu na odpozdeni uvodni obrazovky (splash screen)
    t0 = System.currentTimeMillis();

    // Inicializuje a zobrazi uvodni obrazovku
    SplashCanvas.getInstance().init(display);
    SplashCanvas.getInstance().show();

    // Inicializuje aplikaci
    MessengerState.initializeApp(display.numColors(), this);

    // Inicializuje zvuky
    SplashCanvas.showMessage("Inicializace zvuků...");
    SoundManager.init(display);
    SplashCanvas.showMessage("");

    // Nastavi hlavnimu menu display
    menu = MainMenu.getInstance();
    menu.display = display;
    // Pocka zbytek pevne doby
    t1 = System.currentTimeMillis();
    delta = 1000 - t1 + t0;
    try {
      Thread.sleep(delta);
    } catch (Exception e) {}

    // Pokud neni nic k provedeni po startu a neni koncept, zobrazi hlavni menu
    if (!MessengerState.writeAtStart  &&  MessengerState.draftText.length() <= 0)
      display.setCurrent(menu);
    // Provede kliknuti na prvni polozku
    else {
      menu.setSelectedIndex(0, true);
      menu.commandAction(List.SELECT_COMMAND, menu);
    }
  }
}
