/*
 * Plays MIDI through three player slots. Slots 0 and 1 always hold fixed tracks 7 and 8, and slot
 * 2 holds the current music track. Audio bytes are located through an index table, read into
 * memory and wrapped in a player. `preparePlayer` keeps the number of prefetched and realized
 * players within small limits by demoting or closing the least recently used slot. `play` stops
 * every slot before starting one, and `playTrack` is the entry point that routes a track id to a
 * slot.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	public static int version = 1;
	/**
	 * Index 0 and 1 are effect slots and index 2 is the music slot; a slot is null until loaded.
	 */
	private static Player[] players = new Player[3];
	/**
	 * Holds the `App.elapsedMillis` value at the last prefetch of each slot, and is reset to 0
	 * when its slot is closed.
	 */
	private static int[] lastUsed = new int[3];
	/**
	 * True while slot 2 loops forever; `play` then refuses to start the effect slots so they
	 * cannot stop the music.
	 */
	public static boolean looping;
	public static boolean enabled = false;
	/**
	 * When set, only slot 1 is ever prepared, played or closed.
	 */
	private static boolean singleChannel = false;
	/**
	 * Caps on how many other slots may be prefetched or realized before `preparePlayer` evicts
	 * one.
	 */
	private static int maxPrefetched = 1;
	private static int maxRealized = 1;
	/**
	 * Three ints per track: resource file number, a value passed to `DataReader.readChunked`
	 * before reading, and the byte length.
	 */
	private static int[] audioIndex;
	private static int currentTrack = -1;

	/**
	 * Returns false after reporting error 80 if the index cannot be read.
	 */
	public static final boolean loadIndex() {
		try {
			SoundPlayer.audioIndex = DataReader.loadIntTable("/audio.idx");
			return true;
		} catch (Exception e) {
			App.reportError(e, 80);
		}
		return false;
	}

	public static final void closeAll() {
		// Resetting the track lets the next `loadTrack` reload even the same id.
		SoundPlayer.currentTrack = -1;
		if (SoundPlayer.players[1] != null) {
			SoundPlayer.players[1].close();
			SoundPlayer.players[1] = null;
		}
		if (!SoundPlayer.singleChannel) {
			if (SoundPlayer.players[0] != null) {
				SoundPlayer.players[0].close();
				SoundPlayer.players[0] = null;
			}
			if (SoundPlayer.players[2] != null) {
				SoundPlayer.players[2].close();
				SoundPlayer.players[2] = null;
			}
		}
	}

	private static final void preparePlayer(final int playerId) {
		// Returns early if the slot is already prefetched.
		if (SoundPlayer.singleChannel && playerId != 1) {
			return;
		}
		Player target = null;
		if ((target = SoundPlayer.players[playerId]) != null && target.getState() >= Player.PREFETCHED) {
			return;
		}
		int prefetchedCount = 0;
		int realizedCount = 0;
		for (int i = 0; i < 3; ++i) {
			if (i != playerId && SoundPlayer.players[i] != null) {
				if (SoundPlayer.players[i].getState() >= Player.PREFETCHED) {
					++prefetchedCount;
				} else if (SoundPlayer.players[i].getState() >= Player.REALIZED) {
					++realizedCount;
				}
			}
		}
		// At the prefetch cap, the least recently used other slot is demoted. If realized slots
		// are also at their cap, the remaining third slot is closed. For example, with oldest slot
		// 0 and target slot 1, the victim is 2.
		if (prefetchedCount == SoundPlayer.maxPrefetched) {
			long oldest = Long.MAX_VALUE;
			int oldestIndex = -1;
			for (int j = 0; j < 3; ++j) {
				final Player p = SoundPlayer.players[j];
				if (j != playerId && p != null && SoundPlayer.lastUsed[j] < oldest) {
					oldest = SoundPlayer.lastUsed[j];
					oldestIndex = j;
				}
			}
			Player p = SoundPlayer.players[oldestIndex];
			int victim = 0;
			if (p.getState() >= Player.PREFETCHED) {
				p.deallocate();
				if (realizedCount == SoundPlayer.maxRealized) {
					if ((oldestIndex == 0 && playerId == 1) || (oldestIndex == 1 && playerId == 0)) {
						victim = 2;
					} else if ((oldestIndex == 0 && playerId == 2) || (oldestIndex == 2 && playerId == 0)) {
						victim = 1;
					}
					SoundPlayer.players[victim].close();
					SoundPlayer.players[victim] = null;
					SoundPlayer.lastUsed[victim] = 0;
				}
			} else {
				if (realizedCount == SoundPlayer.maxRealized) {
					p.close();
					SoundPlayer.players[oldestIndex] = null;
					SoundPlayer.lastUsed[oldestIndex] = 0;
				}
				if ((oldestIndex == 0 && playerId == 1) || (oldestIndex == 1 && playerId == 0)) {
					victim = 2;
				} else if ((oldestIndex == 0 && playerId == 2) || (oldestIndex == 2 && playerId == 0)) {
					victim = 1;
				}
				SoundPlayer.players[victim].deallocate();
			}
		}
		try {
			if (SoundPlayer.players[playerId] == null) {
				int trackId;
				// Slots 0 and 1 map to tracks 7 and 8; slot 2 gives up if no music track is set.
				if (playerId == 0) {
					trackId = 7;
				} else if (playerId == 1) {
					trackId = 8;
				} else {
					if (SoundPlayer.currentTrack == -1) {
						return;
					}
					trackId = SoundPlayer.currentTrack;
				}
				final int length = SoundPlayer.audioIndex[trackId * 3 + 2];
				App.elapsedMillis();
				final InputStream stream = App.openResource("audio" + SoundPlayer.audioIndex[trackId * 3] + ".bin");
				DataReader.readChunked(stream, SoundPlayer.audioIndex[trackId * 3 + 1]);
				final byte[] data = new byte[length];
				DataReader.readFully(stream, data, 0, length);
				stream.close();
				System.gc();
				final ByteArrayInputStream input = new ByteArrayInputStream(data, 0, length);
				SoundPlayer.players[playerId] = Manager.createPlayer(input, "audio/midi");
				SoundPlayer.players[playerId].realize();
			}
			App.elapsedMillis();
			SoundPlayer.players[playerId].prefetch();
			SoundPlayer.lastUsed[playerId] = App.elapsedMillis();
		} catch (Exception ex) {
		}
	}

	public static final void play(final int playerId) {
		if (!SoundPlayer.enabled) {
			return;
		}
		if (SoundPlayer.singleChannel && playerId != 1) {
			return;
		}
		// Sound effects are ignored while music loops.
		if (SoundPlayer.looping && playerId != 2) {
			return;
		}
		if (!SoundPlayer.singleChannel) {
			for (int i = 0; i < 3; ++i) {
				if (SoundPlayer.players[i] != null) {
					try {
						SoundPlayer.players[i].stop();
					} catch (Exception ex) {
					}
				}
			}
		}
		preparePlayer(playerId);
		try {
			SoundPlayer.players[playerId].start();
		} catch (Exception ex2) {
		}
	}

	/**
	 * Replaces the music slot with `trackId` and sets its loop mode, then prefetches it. A
	 * repeated id is skipped, and load errors are swallowed, leaving slot 2 empty.
	 */
	public static final void loadTrack(final int trackId, final boolean looping) {
		if (!SoundPlayer.enabled) {
			return;
		}
		if (SoundPlayer.singleChannel) {
			return;
		}
		if (trackId == SoundPlayer.currentTrack) {
			return;
		}
		SoundPlayer.currentTrack = trackId;
		try {
			Player p;
			if ((p = SoundPlayer.players[2]) != null) {
				p.close();
				SoundPlayer.players[2] = null;
				System.gc();
			}
			// Reads the index table fresh instead of using `audioIndex`.
			final int[] table = DataReader.loadIntTable("/audio.idx");
			final int length = table[trackId * 3 + 2];
			final InputStream stream = App.openResource("audio" + table[trackId * 3] + ".bin");
			DataReader.readChunked(stream, table[trackId * 3 + 1]);
			final byte[] data = new byte[length];
			DataReader.readFully(stream, data, 0, length);
			stream.close();
			final ByteArrayInputStream input = new ByteArrayInputStream(data, 0, length);
			SoundPlayer.players[2] = (p = Manager.createPlayer(input, "audio/midi"));
			if (looping) {
				p.setLoopCount(-1);
				SoundPlayer.looping = true;
			} else {
				SoundPlayer.looping = false;
			}
			p.realize();
		} catch (Exception ex) {
		}
		preparePlayer(2);
	}

	public static final void playSimple(final int soundId) {
		playTrack(soundId, 0);
	}

	/**
	 * Tracks 8 and 7 go to effect slots 1 and 0 and clear the looping state. Any other id becomes
	 * music, looping when flags bit 0 is set.
	 */
	public static final void playTrack(final int trackId, final int flags) {
		if (trackId == 8) {
			SoundPlayer.looping = false;
			play(1);
			return;
		}
		if (trackId == 7) {
			SoundPlayer.looping = false;
			play(0);
			return;
		}
		final boolean looping = (flags & 0x1) != 0x0;
		stopMusic();
		// `closeAll` clears `currentTrack`, so `loadTrack` always reloads here.
		closeAll();
		loadTrack(trackId, looping);
		play(2);
	}

	public static final void stopMusic() {
		if (SoundPlayer.players[2] == null) {
			return;
		}
		try {
			SoundPlayer.players[2].stop();
		} catch (Exception ex) {
		}
	}

	public static final void stopAll(final int delay) {
		stopMusic();
		closeAll();
	}
}
