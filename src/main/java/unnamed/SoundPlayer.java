/*
 * Plays short effects and background music through the media API. Players are created on first use
 * from /sounds/ resources, realized, set to full volume and kept in one cache per kind keyed by
 * file name, so later plays reuse them. A play request is dropped if it comes within 200 ms of the
 * last accepted request of its kind. Otherwise the current player of that kind is stopped and
 * released, any other started player in that cache is released, and the chosen player starts.
 * Effects play once and music loops.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

    /**
     * Maps an effect file name to its Player; the code here only adds entries and never removes
     * them.
     */
    private static Hashtable sfxCache = new Hashtable();
    /**
     * Time of the last accepted effect request, used for the 200 ms throttle.
     */
    private static long lastSfxTime = 0L;
    private static boolean soundEnabled = true;
    /**
     * The player most recently loaded for an effect, shared by loadSfx, playSfx, stopSfx and
     * isSfxPlaying.
     */
    private static Player currentSfx;
    private static VolumeControl sfxVolume;
    private static SoundListener sfxListener = new SoundListener();
    private static String sfxFiles[] = {
        "bomb_blast.amr", "burning.amr", "ghost.amr", "row_blast.amr", "beep.amr"
    };
    private static Hashtable musicCache = new Hashtable();
    private static long lastMusicTime = 0L;
    private static Player currentMusic;
    private static VolumeControl musicVolume;
    private static SoundListener musicListener = new SoundListener();
    private static String musicFiles[] = {
        "title.mid", "bg_sound.mid"
    };

    /**
     * Returns the cached player for sfxFiles[index], creating it when absent, with the mime type
     * chosen from the file ending. If creation fails, the stack trace is printed and the result
     * can be null; in playSfx the null then fails inside that method's own try and is caught
     * there.
     */
    private static Player loadSfx(byte index)
    {
        currentSfx = (Player)sfxCache.get(sfxFiles[index]);
        if(currentSfx == null)
            try
            {
                String s = (new StringBuffer()).append("/sounds/").append(sfxFiles[index]).toString();
                InputStream inputstream = GameMIDlet.instance.getClass().getResourceAsStream(s);
                if(s.endsWith("amr"))
                    currentSfx = Manager.createPlayer(inputstream, "audio/amr");
                else
                if(s.endsWith("mid"))
                    currentSfx = Manager.createPlayer(inputstream, "audio/midi");
                currentSfx.addPlayerListener(sfxListener);
                sfxCache.put(sfxFiles[index], currentSfx);
                currentSfx.realize();
                sfxVolume = (VolumeControl)currentSfx.getControl("javax.microedition.media.control.VolumeControl");
                sfxVolume.setLevel(100);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        return currentSfx;
    }

    public static void playSfx(byte index, int i)
    {
        if(!soundEnabled)
            return;
        // abs keeps the throttle working if the clock steps backwards. Example: a request 150 ms
        // after the last accepted one is ignored, and one 250 ms after it plays.
        if(Math.abs(System.currentTimeMillis() - lastSfxTime) < 200L)
            return;
        lastSfxTime = System.currentTimeMillis();
        // The previous effect is stopped and released before loading, so a new request cuts off
        // the last sound.
        stopSfx();
        currentSfx = loadSfx(index);
        try
        {
            // Releases any other effect from the cache that is still running, so only the chosen
            // one is left to play.
            for(Enumeration enumeration = sfxCache.elements(); enumeration.hasMoreElements();)
            {
                Player player;
                if((player = (Player)enumeration.nextElement()) != currentSfx && player.getState() == Player.STARTED)
                    player.deallocate();
            }

            // A player that is already started is left running rather than restarted.
            if(currentSfx.getState() == Player.STARTED)
                return;
            // A loop count of 1 plays the clip once.
            currentSfx.setLoopCount(1);
            currentSfx.start();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static boolean isSfxPlaying()
    {
        if(currentSfx != null && currentSfx.getState() == Player.STARTED)
            return true;
        else
            return false;
    }

    /**
     * Deallocating releases the player's acquired resources, but the player stays cached, and a
     * later start prefetches it again.
     */
    public static void stopSfx()
    {
        try
        {
            if(currentSfx != null)
            {
                currentSfx.stop();
                currentSfx.deallocate();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static Player loadMusic(byte index)
    {
        currentMusic = (Player)musicCache.get(musicFiles[index]);
        if(currentMusic == null)
            try
            {
                String s = (new StringBuffer()).append("/sounds/").append(musicFiles[index]).toString();
                InputStream inputstream = GameMIDlet.instance.getClass().getResourceAsStream(s);
                if(s.endsWith("amr"))
                    currentMusic = Manager.createPlayer(inputstream, "audio/amr");
                else
                if(s.endsWith("mid"))
                    currentMusic = Manager.createPlayer(inputstream, "audio/midi");
                currentMusic.addPlayerListener(musicListener);
                musicCache.put(musicFiles[index], currentMusic);
                currentMusic.realize();
                musicVolume = (VolumeControl)currentMusic.getControl("javax.microedition.media.control.VolumeControl");
                musicVolume.setLevel(100);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        return currentMusic;
    }

    /**
     * Follows the same flow as playSfx but on the music cache, loading loadMusic(0). The loop
     * count of -1 repeats the track until it is stopped.
     */
    public static void playMusic(byte index, int i)
    {
        if(!soundEnabled)
            return;
        if(Math.abs(System.currentTimeMillis() - lastMusicTime) < 200L)
            return;
        lastMusicTime = System.currentTimeMillis();
        stopMusic();
        currentMusic = loadMusic((byte)0);
        try
        {
            for(Enumeration enumeration = musicCache.elements(); enumeration.hasMoreElements();)
            {
                Player player;
                if((player = (Player)enumeration.nextElement()) != currentMusic && player.getState() == Player.STARTED)
                    player.deallocate();
            }

            if(currentMusic.getState() == Player.STARTED)
                return;
            currentMusic.setLoopCount(-1);
            currentMusic.start();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * False until a music player has been loaded, and true only while the current one is in the
     * STARTED state.
     */
    public static boolean isMusicPlaying()
    {
        if(currentMusic != null && currentMusic.getState() == Player.STARTED)
            return true;
        else
            return false;
    }

    public static void stopMusic()
    {
        try
        {
            if(currentMusic != null)
            {
                currentMusic.stop();
                currentMusic.deallocate();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Creates and caches the music player in advance, so a later playMusic finds it already
     * realized in musicCache.
     */
    public static void preloadMusic(byte index)
    {
        try
        {
            loadMusic((byte)0);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

}
