/*
 * Reacts to media player events by restarting looped background music when the audio device
 * becomes available again while sound is on and the screen is in state 2 with no music playing.
 * The other events change nothing.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundListener
    implements PlayerListener
{

    public final void playerUpdate(Player player, String s, Object obj)
    {
        // A compareTo result of 0 means the event string equals the given name.
        if(s.compareTo("deviceAvailable") == 0)
        {
            // restart the music once the audio device is back
            if(GameCanvas.soundEnabled && GameMIDlet.instance.screen.state == 2 && !SoundPlayer.isMusicPlaying())
            {
                SoundPlayer.preloadMusic((byte)0);
                SoundPlayer.playMusic((byte)0, -1);
            }
            if(GameCanvas.soundEnabled && GameMIDlet.instance.screen.state == 4 && !SoundPlayer.isMusicPlaying())
                return;
        } else
        if(s.compareTo("deviceUnavailable") != 0 && s.compareTo("stopped") != 0)
            s.compareTo("endOfMedia");
    }
}
