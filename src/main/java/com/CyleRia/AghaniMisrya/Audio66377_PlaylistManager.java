/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. The result is kept in a static current playlist, and each outcome is announced by
 * broadcast. Every status change goes both into a volatile field and into a private preferences
 * file, which the static readStatus helpers read back for other callers. Loading goes through a
 * PlaylistStore and an age check. Expanding feeds the current playlist and four resource string
 * arrays to a PlaylistExpander and may then save. A cancel request is acted on in onStartCommand,
 * which sets a flag and cancels the store or expander.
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

public class Audio66377_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.action.SAVE";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_ERROR = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String SP_FILE = "com.CyleRia.AghaniMisrya.Audio66377.PlaylistManager";

	public static final String SP_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance. A successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value. The stored string must be a
	 * PlaylistStatus constant name, because valueOf throws IllegalArgumentException for anything
	 * else.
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
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile. The cancelled flag is never reset within an instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistExpander expander;

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the store of the latest load or save, so that cancel and onDestroy act on the
	 * operation in progress.
	 */
	private volatile PlaylistStore storage;

	public Audio66377_PlaylistManager() {
		super("Audio66377_PlaylistManager");
	}

	/**
	 * Filename and id are added only when non-null, so receivers must treat both extras as
	 * optional.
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
	 * Returns a playlist only if the store was not cancelled, did not fail and the data is fresh
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * LOADING unchanged when cancelled. The clock is read before loading, so age is measured from
	 * when the request began.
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
						// Example with the default maximum of 86400000: a playlist saved 25 hours
						// earlier has age 90000000, so the method sets STALE and returns null. A
						// negative age, meaning a saved time in the future, also fails the check.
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
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Setting
	 * SAVING first tells onDestroy to leave this store running.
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
					// A cancelled or failed save is turned into an IOException, so it takes the
					// same catch path: ERROR_SAVING plus an error broadcast.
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
	 * commit writes synchronously, so the status is stored before the caller goes on to broadcast.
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
	 * EXPANDING counts as loading, and in isSaving as saving too, because an expand may finish
	 * with a save.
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
	 * A running or pending store is cancelled unless the status is SAVING, which lets a save in
	 * progress finish. The expander is cancelled whenever it is running or pending.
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
				// The default maximum age is 24 hours, that is 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any of the three sources gives CANCELLED_LOADING, even when
					// loadPlaylist returned a playlist.
					if (cancelled || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent nextIntent = new Intent();

						nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

						nextIntent.putExtra(EXTRA_STATUS, status.name());

						nextIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(nextIntent);
					} else {
						if (playlist != null) {
							Intent nextIntent = new Intent();

							nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces the shared playlist.
							currentPlaylist = playlist;
							nextIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(nextIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					String id = currentPlaylist.getId();
					
					// Each id must name a string array resource. getStringArray throws
					// Resources.NotFoundException otherwise, including for the default of 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = (("".equals(filename) == false) && 
										    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					// Checked before any resources are read. The early return skips every later
					// broadcast.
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

								// Copies description, image, existing tracks and version from the
								// current playlist, then appends tracks built from the four
								// parallel arrays.
								playlist = expander.withDescription(currentPlaylist.getDescription())
												   .withImage(currentPlaylist.getImage())
												   .withTracks(currentPlaylist.getTracks())
												   .withVersion(currentPlaylist.getVersion())
												   .addTracks(files, titles, descriptions, types)
												   .build();
							}
						}
					}

					// A cancel outranks a null result, so a cancelled expand reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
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

							// Replaced before sending, so getCurrentPlaylist returns the expanded
							// playlist to receivers.
							currentPlaylist = playlist;
							nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

							sendBroadcast(nextIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current. With no current playlist, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before super queues the intent, so a cancel reaches work that is
	 * already running. The cancel intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					// The store is cancelled by setting its state directly, and the expander
					// through cancel().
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
