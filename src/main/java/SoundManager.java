/*
 * Plays alert sounds and vibration through a driver chosen at startup. init must run first: it
 * stores the Display, picks the driver and loads seven MIDI resources into sound1 to sound7.
 * playAlert then plays a system alert sound or a driver sound by index.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

class SoundManager {

    private static Display display;

    private static SoundDriver driver;

    /**
     * Holds the index loadSound returned, or -1 when the driver could not load the resource.
     */
    static int sound1;

    static int sound2;

    static int sound3;

    static int sound4;

    static int sound5;

    static int sound6;

    static int sound7;

    public static void init(Display display) {

        SoundManager.display = display;

        createDriver(SoundManager.display);

        sound1 = loadSound("/snd1.mid");
        sound2 = loadSound("/snd2.mid");
        sound3 = loadSound("/snd3.mid");
        sound4 = loadSound("/snd4.mid");
        sound5 = loadSound("/snd5.mid");
        sound6 = loadSound("/snd6.mid");
        sound7 = loadSound("/snd7.mid");
    }

    public static void createDriver(Display display)
    {
        try {
            // Driver p is loaded by name only on MIDP 2 devices; renaming class p makes this fall
            // back to the silent driver.
            if(MessengerState.isMidp2)
                driver = (SoundDriver)Class.forName("p").newInstance();
        } catch(Exception e) { /*MIDP 1.0*/ }

        if(driver == null)
            driver = new SoundDriver();

        driver.setDisplay( display );
    }

    public static void vibrate() {
        driver.vibrate(500);
    }

    public static void playAlert(int alert, boolean vibrate) {
        switch (alert) {
        case 1:
            AlertType.INFO.playSound(display);
            break;

        case 2:
            AlertType.CONFIRMATION.playSound(display);
            break;

        case 3:
            AlertType.WARNING.playSound(display);
            break;

        case 4:
            AlertType.ERROR.playSound(display);
            break;

        case 5:
            AlertType.ALARM.playSound(display);
            break;

        // Alerts 6 to 12 map to driver indexes 0 to 6, so alert 8 plays index 2, the third stream
        // the driver loaded. Other values play nothing but can still vibrate.
        case 6: case 7: case 8: case 9: case 10: case 11: case 12:
            driver.playSound( alert - 6 );
            break;
        }

        if (vibrate)
            vibrate();
    }

    public static int loadSound(String resource)
    {
        return driver.loadResource( resource );
    }
}
