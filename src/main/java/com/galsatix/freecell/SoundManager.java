/*
 * Plays game sounds by integer id, keeping one SoundManager per id in a static table. Files ending
 * in .mid get their own MediaPlayer built from a file path; all other files are read from assets
 * into one shared SoundPool. Each MediaPlayer reports back to its own instance: preparation seeks
 * to the start, and a completed seek applies looping and starts playback if playAfterLoad is set,
 * so play calls restart music by seeking to 0. init must run before loading so that pool samples
 * queued to play after loading start when decoding finishes.
 */
package com.galsatix.freecell;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SoundManager implements OnPreparedListener, OnErrorListener, OnSeekCompleteListener, OnCompletionListener {

	private static final String TAG = "TTFs";
	private static final float SoundVolume = 0.5f;
	/**
	 * One pool shared by every instance, allowing up to 32 streams at once.
	 */
	private static SoundPool sp = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);

	private MediaPlayer mp = null;
	private static SparseArray<SoundManager> soundTable = new SparseArray<SoundManager>();

	boolean music = false;
	boolean looped = false;
	/**
	 * Gates whether a MediaPlayer starts in onSeekComplete; play calls set it and stop calls on an
	 * idle player clear it.
	 */
	boolean playAfterLoad;
	
	/**
	 * -1 in soundID means the entry has no pool sample; -1 in streamID means no stream is known to
	 * be playing.
	 */
	int soundID = -1;
	int streamID = -1;

	/**
	 * Maps a pool sample id to the caller's sound id for samples that should play once decoded.
	 */
	private static Map<Integer, Integer> playAfterLoads = new HashMap<Integer, Integer>();

	public static void init() {
		soundTable.clear();
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// The load status is not checked; a queued sample is removed and played at
				// SoundVolume whatever the outcome.
				Integer sound_id = playAfterLoads.get(sampleId);
				if (sound_id != null) {
					playAfterLoads.remove(sampleId);
					playSfx(sound_id, SoundVolume);
				}
			}
		});
	}

	/**
	 * Kept so onError can reopen the same source.
	 */
	private String file;

	public static void loadSound(final String sound_file, int sound_id, int buffer_count, boolean playAfterLoad) {
		// A duplicate id is not reloaded; with playAfterLoad the existing entry is restarted
		// instead.
		if (soundTable.get(sound_id) != null) {
			if (playAfterLoad)
				playMusic(sound_id);
			return;
		}

		final SoundManager s = new SoundManager();
		try
		{
			s.file = sound_file;
			s.looped = false;
			s.playAfterLoad = playAfterLoad;
			
			if (sound_file.endsWith(".mid")) {
				s.mp = new MediaPlayer();
				s.mp.setDataSource(sound_file);
				s.mp.setOnPreparedListener(s);
				s.mp.setOnErrorListener(s);
				s.mp.setOnSeekCompleteListener(s);
				s.mp.setOnCompletionListener(s);

				// Synchronous prepare, so a failure throws into the catch below before the entry
				// is stored.
				s.mp.prepare();
				s.mp.setLooping(false);
				
				// The file is deleted only after prepare succeeded; if an earlier step throws, it
				// is left in place.
				File f = new File(sound_file);
				if (f.exists())
					f.delete();			
			} else {
				final AssetManager am = MainActivity.getActivity().getAssets();
				AssetFileDescriptor f = am.openFd(s.file);
				// SoundPool decodes asynchronously, so the sample cannot be played yet; a play
				// request is queued in playAfterLoads for the load listener.
				s.soundID = sp.load(f.getFileDescriptor(), f.getStartOffset(), f.getLength(), 1);
				f.close();
				if (playAfterLoad) playAfterLoads.put(s.soundID, sound_id);
			}

			soundTable.append(sound_id, s);
		} catch (Exception e) {
			Log.e(TAG, "loadSound failed: " + sound_file, e);
			if (s.mp != null)
				s.mp.release();
		}
	}

	public static void releaseSound(int sound_id) {
		if (soundTable.get(sound_id) == null)
			return;

		final SoundManager s = soundTable.get(sound_id);

		// An entry with neither a player nor a sample is left in the table.
		if (s.mp != null) {
			s.mp.release();
			s.mp = null;
			soundTable.remove(sound_id);
		} else if (s.soundID >= 0) {
			sp.unload(s.soundID);
			soundTable.remove(sound_id);
		}
	}

	public static void playMusic(int sound_id) {
		if (soundTable.get(sound_id) == null)
			return;

		final SoundManager s = soundTable.get(sound_id);
		s.music = true;
		// Setting playAfterLoad makes the seekTo(0) below end in onSeekComplete starting the
		// player.
		s.playAfterLoad = true;

		if (s.soundID >= 0) {
			if (s.streamID >= 0)
				sp.stop(s.streamID);

			s.streamID = sp.play(s.soundID, 1, 1, 1, (s.looped) ? -1 : 0, 1.0f);
		}

		if (s.mp != null)
			s.mp.seekTo(0);
	}

	public static void playSfx(int sound_id) {
		playSfx(sound_id, -1);
	}

	/**
	 * Non-positive v means full volume 1; the public overload passes -1.
	 */
	private static void playSfx(int sound_id, float v) {
		if (soundTable.get(sound_id) == null)
			return;

		final SoundManager s = soundTable.get(sound_id);

		if (s.soundID >= 0) {
			if (s.streamID >= 0)
				sp.stop(s.streamID);

			s.streamID = sp.play(s.soundID, v > 0 ? v : 1, v > 0 ? v : 1, 1, (s.looped) ? -1 : 0, 1.0f);
		}

		if (s.mp != null)
			s.mp.seekTo(0);
	}

	public static void setSfxVolume(int sound_id, float v) {
		if (soundTable.get(sound_id) == null)
			return;

		final SoundManager s = soundTable.get(sound_id);

		// v is a percentage: 50 becomes 0.5 for both channels.
		if (s.streamID >= 0)
			sp.setVolume(s.streamID, v * .01f, v * .01f);

		if (s.mp != null)
			s.mp.setVolume(v * .01f, v * .01f);
	}

	public static void setMusicVolume(int sound_id, float v) {
		if (soundTable.get(sound_id) == null)
			return;

		final SoundManager s = soundTable.get(sound_id);

		if (s.streamID >= 0)
			sp.setVolume(s.streamID, v * .01f, v * .01f);

		if (s.mp != null)
			s.mp.setVolume(v * .01f, v * .01f);
	}

	/**
	 * Without unload, streams are stopped and players only paused, and entries stay; with unload,
	 * samples and players are released and the table is emptied.
	 */
	public static void stopAll(boolean unload) {
		for (int i = 0; i < soundTable.size(); i++) {
			final SoundManager s = soundTable.valueAt(i);

			if (s.streamID >= 0)
				sp.stop(s.streamID);
			if (unload && s.soundID >= 0) {
				sp.unload(s.soundID);
				s.streamID = -1;
			}

			if (s.mp != null) {
				if (s.mp.isPlaying())
					s.mp.pause();

				if (unload) {
					s.mp.release();
					s.mp = null;
				}
			}
		}

		if (unload)
			soundTable.clear();
	}

	public static void stopMusic(int sound_id) {
		try {
			if (soundTable.get(sound_id) == null)
				return;

			final SoundManager s = soundTable.get(sound_id);

			if (s.streamID >= 0) {
				sp.stop(s.streamID);
				s.streamID = -1;
			}

			if (s.mp != null) {
				if (s.mp.isPlaying()) {
					s.mp.pause();
					// stop runs only if the player still reports playing after pause.
					if (s.mp.isPlaying())
						s.mp.stop();
				} else {
					// An idle player may still have a seek pending; clearing the flag keeps
					// onSeekComplete from starting it.
					s.playAfterLoad = false;
				}
			}
		} catch (Exception e) {
		}
	}

	public static void stopSfx(int sound_id) {
		if (soundTable.get(sound_id) == null)
			return;
	
		final SoundManager s = soundTable.get(sound_id);
		if (s.streamID >= 0) {
			sp.stop(s.streamID);
			s.streamID = -1;
		}

		if (s.mp != null) {
			if (s.mp.isPlaying()) {
				s.mp.stop();
			} else {
				s.playAfterLoad = false;
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			mp.reset();

			final AssetManager am = MainActivity.getActivity().getAssets();
			AssetFileDescriptor f = am.openFd(file);
			mp.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
			mp.prepareAsync();
			mp.setLooping(looped);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.seekTo(0);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Looping is reapplied after every seek because reset in onError clears it.
		mp.setLooping(looped);

		if (playAfterLoad)
			mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		j.native_music_complete();
	}
}
