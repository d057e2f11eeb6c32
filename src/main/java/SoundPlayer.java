import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: one looping MIDI player at a time, from /music/<id>.mid. A player that
 * cannot be made leaves the game silent and running.
 */
public final class SoundPlayer {
    /** 0, 30, 60 or 90. */
    public int volume;
    /** File id per track number. */
    public int[] trackIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public int currentTrack = 5;
    private Player player;
    private int playerTrack = -1;
    private int appliedVolume = -1;

    /** The canvas owns one player for its whole life. */
    public SoundPlayer(GameCanvas2 canvas) {
    }

    /**
     * Plays a track, looping. The track already playing keeps playing unless start asks for a
     * restart. Returns whether music is playing.
     */
    public boolean play(int track, int id, boolean start) {
        this.currentTrack = track;
        // Reuse the running player only for the same track with no forced restart. Anything else
        // closes it and builds a new one.
        if (this.player != null && this.playerTrack == track && !start
                && this.player.getState() == Player.STARTED) {
            return true;
        }
        // Closes any previous player first, so at most one player exists.
        resume();
        try {
            InputStream in = getClass().getResourceAsStream("/music/" + id + ".mid");
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            // A loop count of -1 repeats without end.
            this.player.setLoopCount(-1);
            this.playerTrack = track;
            // Volume is never -1, so this makes applyVolume set the level on the new player.
            this.appliedVolume = -1;
            applyVolume();
            this.player.start();
            return true;
        } catch (Throwable e) {
            // Any failure leaves no player, so update does nothing and the game runs silent.
            // currentTrack still holds the requested track.
            this.player = null;
            this.playerTrack = -1;
            return false;
        }
    }

    /** Called every frame while music is on: follows volume changes. */
    public void update(boolean playing) {
        if (playing && this.player != null) {
            applyVolume();
        }
    }

    private void applyVolume() {
        if (this.appliedVolume == this.volume) {
            return;
        }
        // Recorded before trying, so a device without the control is asked once per change, not
        // every frame.
        this.appliedVolume = this.volume;
        try {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        } catch (Throwable e) {
            // a device without volume control plays at its own level
        }
    }

    /** Stops and frees the player; returns false, the new playing state. */
    public boolean resume() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Cleared even when close throws, so the next play starts fresh.
            this.player = null;
            this.playerTrack = -1;
        }
        return false;
    }
}
