/*
 * Keeps MIDI players built from resources in two tables keyed by the Integer ids that load hands
 * out, along with each filename so that ensurePlayer can rebuild a closed player. At most one tune
 * is current: play stops the previous one, sets the loop count and starts the new one, while stop,
 * the volume methods and getPlayingId act on that current player. releaseAll closes everything and
 * forgets all ids. Exceptions inside play and stop are swallowed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	private static final Hashtable players = new Hashtable();
	private static final Hashtable sources = new Hashtable();
	private static final Object resourceAnchor = new Object();
	private static Integer currentId = null;
	private static Player currentPlayer = null;
	
	public static Integer load(final String filename) throws IOException, MediaException
	{
		// Ids count up from the table size, so the first load after releaseAll gets 0 again, and
		// loading the same file twice gives two ids with two players.
		Integer id = new Integer(sources.size());
		
		players.put(id, createPlayer(filename));
		sources.put(id, filename);
		return id;
	}
	
	public static void play(final Integer id, final int loops)
	{
		if(id == null)
			return;
		try
		{
			// The ids are compared by reference, so only the Integer object returned by load
			// matches here; an equal new Integer takes the full path below.
			if(currentId == id)
			{
				// On this path the loop count set by the earlier play stays in effect.
				currentPlayer = ensurePlayer(currentPlayer, id);
				currentPlayer.stop();
				
				// After stop() the player should not be started, so the tune starts again from where
				// it was.
				if(currentPlayer.getState() != Player.STARTED)
					currentPlayer.start();
				return;
			}
			stop();
			currentPlayer = (Player)players.get(id);
			currentPlayer = ensurePlayer(currentPlayer, id);
			// A missing or failed player aborts play at the first exception, and the previous tune
			// has already been stopped by then.
			currentPlayer.setLoopCount(loops);
			currentPlayer.stop();
			currentPlayer.start();
			currentId = id;
		}
		catch(Exception e)
		{}
	}
	
	public static void stop()
	{
		if(currentId == null)
			return;
		try
		{
			currentPlayer.stop();
			// currentPlayer is kept after stopping, so the volume can still be read and set, and
			// getPlayingId returns null because the player is no longer STARTED.
			currentId = null;
		}
		catch(Exception exception)
		{}
	}
	
	private static VolumeControl getVolumeControl()
	{
		if(currentPlayer == null)
			return null;
		return (VolumeControl)currentPlayer.getControl("VolumeControl");
	}
	
	public static void setVolume(final int level)
	{
		if(currentPlayer == null)
			return;
		VolumeControl volumeControl;
		
		if((volumeControl = getVolumeControl()) != null)
			volumeControl.setLevel(level);
	}
	
	/**
	 * Returns -1 with no player, 0 when the player offers no VolumeControl, otherwise its level.
	 */
	public static int getVolume()
	{
		if(currentPlayer == null)
			return -1;
		VolumeControl volumeControl;
		
		if((volumeControl = getVolumeControl()) != null)
			return volumeControl.getLevel();
		return 0;
	}
	
	public static Integer getPlayingId()
	{
		if(currentPlayer == null)
			return null;
		if(currentPlayer.getState() != Player.STARTED)
			return null;
		return currentId;
	}
	
	public static void releaseAll()
	{
		Enumeration e = sources.keys();
		
		while(e.hasMoreElements())
		{
			Integer id = (Integer)e.nextElement();
			Player player = (Player)players.get(id);
			
			// A closed player is not closed a second time.
			if(player.getState() != Player.CLOSED)
				player.close();
			players.remove(id);
		}
		sources.clear();
		
		if(currentPlayer != null)
		{
			currentPlayer.close();
			currentPlayer = null;
			currentId = null;
		}
	}
	
	private static Player createPlayer(final String filename) throws IOException, MediaException
	{
		// Class.getResourceAsStream is called on Object's class, so a name without a leading slash
		// resolves relative to that class's package.
		InputStream inputStream = resourceAnchor.getClass().getResourceAsStream(filename);
		Player plr = Manager.createPlayer(inputStream, "audio/midi");
		
		// Realizing and prefetching here lets failures surface from load rather than play, and
		// makes the later start quicker.
		plr.realize();
		plr.prefetch();
		return plr;
	}
	
	// A missing or closed player is recreated from its source
	private static Player ensurePlayer(final Player p, final Integer id) throws IOException, MediaException
	{
		if(p == null || p.getState() == Player.CLOSED)
		{
			Player plr = createPlayer((String)sources.get(id));
			
			players.remove(id);
			players.put(id, plr);
			return plr;
		}
		return p;
	}
}
