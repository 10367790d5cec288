/*
 * Loads, expands and saves one playlist per request, in queue order, on the IntentService worker
 * thread. The playlist produced is kept in a static field, and each result is reported by
 * broadcast. Each status is written to a volatile field and committed to a private preferences
 * file, and the static isLoading, isSaving and isExpanding helpers read it from there. Loading
 * uses a PlaylistStore with a maximum-age check. Expanding passes the current playlist and four
 * resource arrays to a PlaylistExpander, with an optional save afterwards. A cancel intent is
 * caught in onStartCommand, where it sets a flag and cancels the running store or expander.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66501_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.action.SAVE";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_ERROR = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String SP_FILE = "com.CyleRia.AghaniMisrya.Audio66501.PlaylistManager";

	public static final String SP_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance. It is written by a successful load or expand, or
	 * by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * UNKNOWN is returned when no status has been committed. A stored value that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand sets these fields on the main thread while onHandleIntent
	 * reads them on the worker thread. The flag stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistExpander expander;

	/**
	 * Copy of the last status committed by setStatus. Error and not-loaded broadcasts include its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by every load and save, so a cancel or onDestroy reaches the current store.
	 */
	private volatile PlaylistStore storage;

	public Audio66501_PlaylistManager() {
		super("Audio66501_PlaylistManager");
	}

	/**
	 * EXTRA_STATUS is always sent. Filename and playlist id are included only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(intent);
	}

	/**
	 * Produces a playlist only when the store finished without cancel or failure and the saved
	 * timestamp is within maxAgeMillis. Otherwise it gives null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlistResult = null;

		storage = new PlaylistStore();
		if (storage != null) {
			try {
				long timestamp = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() == false) {
					if (storage.hasFailed() == false) {
						// For instance, with maxAgeMillis 3600000 and a save made two hours
						// earlier, age is 7200000, so the method sets STALE and returns null. A
						// future timestamp gives a negative age and is also rejected.
						long age = timestamp - storage.timestamp;
						// A non-positive maximum age accepts any saved playlist.
						if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
							playlistResult = storage.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistResult;
	}

	/**
	 * Fails early with ERROR_SAVING for a null playlist or an empty or null filename. SAVING is
	 * set before the store is created so onDestroy does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// Turning cancel or failure into an IOException routes both into the single
					// error branch below.
					if (storage.isCancelled() || storage.hasFailed()) {
						throw new IOException("Playlist not saved");
					}
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();

					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Synchronous commit ensures the value is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(SP_STATUS, status.name());
				e.commit();
			}
		}
	}
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store is cancelled here only when the status is not SAVING, so an ongoing save completes.
	 * A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if ((storage.isRunning()) || (storage.isPending())) {
					storage.state = TaskState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age is 24L * 3600L * 1000L = 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The flag, the store and the expander are all checked. Any cancel wins, even
					// if a playlist was loaded.
					if (cancelled || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent nextIntent = new Intent();

								nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Only here does a load replace the shared playlist.
								currentPlaylist = playlist;
								nextIntent.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(nextIntent);
							}
						} else {
							// The not-loaded broadcast carries the reason loadPlaylist recorded:
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent nextIntent = new Intent();

							nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

							nextIntent.putExtra(EXTRA_STATUS, status.name());

							nextIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(nextIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist. Without one it reports ERROR_EXPANDING with
				// neither filename nor id.
				if (currentPlaylist != null) {
					String id = currentPlaylist.getId();

					// All four ids must be string array resources. A missing extra defaults to 0,
					// for which getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename still passes, and savePlaylist then fails with ERROR_SAVING.
					boolean savePlaylist = (("".equals(filename) == false) && 
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					// An earlier cancel ends the request before the expander exists, with no
					// further broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(currentPlaylist.getId(), 
									currentPlaylist.getTitle());
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);

								// The new playlist keeps the current description, image, tracks
								// and version, and adds tracks from the parallel arrays.
								playlist = expander.withDescription(currentPlaylist.getDescription())
										.withImage(currentPlaylist.getImage())
										.withTracks(currentPlaylist.getTracks())
										.withVersion(currentPlaylist.getVersion())
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel is tested before the null result, so it is reported as
					// CANCELLED_EXPANDING.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent nextIntent = new Intent();

							nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so that receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

							sendBroadcast(nextIntent);
						}
						// The save follows the EXPANDED broadcast and sends its own SAVED or ERROR
						// broadcast.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist as it stands. A null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand.
			}
		}
	}

	/**
	 * Called on the main thread before super hands the intent to the worker queue, so cancelling
	 * takes effect mid-operation. The cancel intent itself later reaches onHandleIntent, which
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					// The store has no cancel method here, so its state field is set to CANCELLED.
					// The expander uses cancel().
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
