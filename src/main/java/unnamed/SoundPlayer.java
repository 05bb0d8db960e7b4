package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music from a MIDI resource. Each call does nothing when the player is already in that state, and
 * a player that could not be made (no file, no sound device) does nothing at all.
 */
public final class SoundPlayer {
    private Player player = null;
    private boolean playing = false;
    private long startTime;

    /** loopCount -1 loops for ever; startTime is the media time (ms) a stop rewinds to. */
    public SoundPlayer(String path, int startTime, int loopCount) {
        this.startTime = startTime * 1000L;
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(path);
            player = Manager.createPlayer(in, path.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
        } catch (Throwable e) {
            System.out.println("no sound for " + path + ": " + e);
            player = null;
        }
    }

    /** Starts from the start time when stopped. */
    public void play() {
        if (player != null && !playing) {
            try {
                player.setMediaTime(startTime);
            } catch (Throwable e) {
                // A player that cannot seek plays from where it is.
            }
            start();
        }
    }

    public void resume() {
        if (player != null && !playing) {
            start();
        }
    }

    public void pause() {
        if (player != null && playing) {
            halt();
        }
    }

    public void stop() {
        if (player != null && playing) {
            halt();
            try {
                player.setMediaTime(startTime);
            } catch (Throwable e) {
                // Nothing to rewind.
            }
        }
    }

    private void start() {
        playing = true;
        try {
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    private void halt() {
        playing = false;
        try {
            player.stop();
        } catch (Throwable e) {
            player = null;
        }
    }
}
