/*
 * Plays one MIDI track at a time from a resource. play loads the track into a fresh Player,
 * releasing the previous one first, and then starts it. With sound off, loading closes any
 * existing player and leaves none, so starting does nothing. Media and I/O errors are swallowed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    /**
     * trackIndex selects one of these three paths, so it must be 0, 1 or 2.
     */
    private String[] trackPaths = new String[] { "/m.mid", "/v.mid", "/d.mid" };
    private Player player;
    private void loadTrack(int trackIndex, int loop)
    {
        if (GameState.isSoundOn())
        {
            try
            {
                // The previous player is cleared before creating the new one, so a failed creation
                // leaves player null and startPlayer does nothing.
                if (this.player != null)
                {
                    this.player.deallocate();
                    this.player.close();
                    this.player = null;
                }
                this.player = Manager.createPlayer(getClass().getResourceAsStream(this.trackPaths[trackIndex]),
                        "audio/midi");
                this.player.prefetch();
                this.player.realize();
                // Under the Mobile Media API, -1 loops forever and 0 is rejected.
                this.player.setLoopCount(loop);
            }
            catch (MediaException e)
            {
                return;
            }
            catch (IOException e)
            {
                return;
            }
        }
        else
        {
            if (this.player != null)
            {
                this.player.close();
            }
            this.player = null;
        }
    }
    
    private void startPlayer()
    {
        try
        {
            if (this.player != null)
            {
                this.player.start();
            }
        }
        catch (MediaException e)
        {
            
        }
    }
    
    public final void stopPlayer()
    {
        try
        {
            if (this.player != null)
            {
                this.player.stop();
            }
        }
        catch (MediaException e)
        {
            
        }
    }
    
    public final void play(int trackIndex, int loop)
    {
        loadTrack(trackIndex, loop);
        startPlayer();
    }
}
