/*
 * Plays MIDI resources through the media API and vibrates through the Display; each loaded stream
 * gets a slot that playSound replays with a new Player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class p extends SoundDriver {
    private Player player = null;
    private InputStream[] streams = new InputStream[8];
    private int streamsCnt = 0;
    private Display display;

    public void setDisplay(Display display) {
        this.display = display;
    }

    public void vibrate(int len) {
        display.vibrate(len);
    }

    public int loadResource(String resource) {
        // Refuses once seven slots are used, so streams load only into indexes 0 to 6.
        if (streamsCnt + 1 == streams.length) {
            return -1;
        }
        int index = -1;

        try {
            streams[streamsCnt] = this.getClass().getResourceAsStream(resource);
            if (streams[streamsCnt] != null) {
                // A missing resource returns -1 and leaves streamsCnt unchanged, so the next load
                // reuses the slot.
                index = streamsCnt++;
            }
        } catch (Exception e) {
        }
        return index;
    }

    public void playSound(int index) {
        try {
            // The previous player is released before the next one is made.
            if (player != null) player.close();
            player = Manager.createPlayer(streams[index], "audio/midi");
            player.start();
            // The stream is reset so a later play of this index can read it again; any exception,
            // a bad index included, is ignored.
            streams[index].reset();
        } catch (Exception e) {
        }
    }
}
