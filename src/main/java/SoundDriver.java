/*
 * Provides silent sound and vibration calls; loadResource reports -1 for every resource.
 */
import javax.microedition.lcdui.Display;

class SoundDriver {
    void setDisplay(Display display) {
    }
    void vibrate(int len) {
    }
    int loadResource(String res) {
        return -1;
    }
    void playSound(int index) {
    }
}
