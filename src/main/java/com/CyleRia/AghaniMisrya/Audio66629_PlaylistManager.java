/*
 * Handles playlist load, expand and save requests serially on an IntentService worker and
 * announces each result by broadcast. onHandleIntent branches on the action: LOAD reads a
 * PlaylistStore from a named file and judges its age, EXPAND derives a new playlist from the
 * current one and four string-array resources, and SAVE writes the current playlist to a file. The
 * static currentPlaylist links the steps: LOAD and EXPAND replace it, while EXPAND reads it as a
 * template and SAVE writes it, so one of them needs a prior LOAD or setCurrentPlaylist. Every
 * status change is stored in a field and in private SharedPreferences, which the static is...()
 * queries read. CANCEL is handled in onStartCommand on the main thread so it can flag work already
 * running on the worker.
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

public class Audio66629_PlaylistManager extends IntentService {

	// ~ Constants
	// ------------------------------------------------------------------------------------------------

	public static final String	ACTION_LOAD						= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.action.LOAD",
								ACTION_EXPAND					= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.action.EXPAND",
								ACTION_SAVE						= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.action.SAVE",
								ACTION_CANCEL					= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.action.CANCEL",
								
								PREFS_NAME						= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager",
								PREF_STATUS						= "STATUS",
		
								/* LOAD */
								EXTRA_FILENAME					= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME",
								EXTRA_STATUS					= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS",
								EXTRA_PLAYLIST_ID				= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID",
								EXTRA_MAX_AGE_MILLISECS			= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS",
													
								BROADCAST_PLAYLIST_LOADED		= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_NOT_LOADED	= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",

								/* EXPAND */
								EXTRA_FILES_RES_ID				= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID",
								EXTRA_TITLES_RES_ID				= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID		= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID		= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								EXTRA_SAVE_AFTER_EXPANDING		= "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							    
								BROADCAST_PLAYLIST_EXPANDED		= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
							    
								/* SAVE */
								BROADCAST_PLAYLIST_SAVED		= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.broadcast.PLAYLIST_SAVED",

								/* ERROR */
								BROADCAST_ERROR					= "com.CyleRia.AghaniMisrya.Audio66629.PlaylistManager.broadcast.ERROR";
	/**
	 * 24 × 60 × 60 × 1000 gives 86,400,000 ms, the default age limit for LOAD; the int product
	 * fits before being widened to long.
	 */
	public static final long	MILLISECS_PER_DAY				= 24 * 60 * 60 * 1000;

	// ~ Variables
	// ---------------------------------------------------------------------------------------------------

	private static Playlist currentPlaylist;

	/**
	 * Becomes true only through a CANCEL and is never reset here, so every later LOAD with a
	 * filename and every EXPAND with a template on this instance finishes as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile since the main thread (onStartCommand, onDestroy) and the worker (onHandleIntent)
	 * both use it; setStatus mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load or save puts a new PlaylistStore here, and a cancel acts on whichever store this
	 * holds.
	 */
	private volatile PlaylistStore store;
	/**
	 * Replaced on each EXPAND; the LOAD branch also checks it, so an expander cancelled earlier
	 * makes a later load count as cancelled.
	 */
	private volatile PlaylistExpander expander;

	// ~ Constructors
	// ---------------------------------------------------------------------------------------------------

	public Audio66629_PlaylistManager() {
		// This name is given to the worker thread that IntentService creates.
		super("Audio66629_PlaylistManager");
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		// Returns the shared static playlist that LOAD and EXPAND set and SAVE writes.
		return currentPlaylist;
	}

	/**
	 * Load a playlist from a file.
	 * Sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING as appropriate.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
		
		// Remains null unless the store is fresh, so stale, missing, failed or cancelled loads all
		// return null.
		Playlist loadedPlaylist = null;
		
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Captured before reading, so the load time is not added to the computed age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// A failed load sets ERROR_LOADING. A cancelled one returns without setting a
				// status, so LOADING stays until the caller changes it.
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if ( (store.isCancelled()) || (store.hasFailed()) )  {
					return null;
				}
				
				// Test if playlist is stale.
				final long age_millisecs = now - store.timestamp;
				// For a limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and no
				// playlist; a future timestamp makes the age negative and is STALE as well; a
				// limit of 0 or below skips the test.
				if ((max_age_millisecs > 0) && 
						( (age_millisecs < 0) || (age_millisecs > max_age_millisecs) ) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// A Playlist is built only for a fresh store; a stale one leaves the result
					// null.
					loadedPlaylist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				
			} catch (final FileNotFoundException e) {
				// Caught before the wider IOException so a missing file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Read status from private preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same private preference file as setStatus, so status can be read from any
		// context even when the service is not running.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains(PREF_STATUS)) ) {
			// The preference holds an enum name; valueOf throws IllegalArgumentException for a
			// name that is no PlaylistStatus constant. With no saved key yet, UNKNOWN is returned.
			status =PlaylistStatus.valueOf( prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String store_filename) {
		// With no playlist, or a null or empty filename, the save fails with ERROR_SAVING before
		// any store is created.
		if ( (playlist == null) || (store_filename == null) || ( "".equals(store_filename) ) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(store_filename, null);
			return;
		}

		// Needed because EXPAND calls this directly while status is still EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// This store wraps the playlist to be written, where loading starts from an empty one.
		store = new PlaylistStore(playlist);
		if (store == null) {
			return;
		}
			
		try {
			store.save(this, store_filename);
			// A cancelled or failed save is raised as an IOException so it shares the ERROR_SAVING
			// handling below.
			if ( (store.isCancelled()) || (store.hasFailed()) ) {
				throw new IOException("Playlist not saved");
			}
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist has been saved successfully.
			final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra(EXTRA_FILENAME, store_filename);
			sendBroadcast(intent);

		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(store_filename, null);
			return;
		}
	}

	/**
	 * Updates the field, then commits the preference synchronously with commit(), so static
	 * queries see the change at once.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());	// we save name instead of object.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast details of the failure during the last operation.
	 * @param filename Requested playlist filename, may be null.
	 * @param playlistID Requested PlaylistID, may be null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// The current status field supplies the reason, so callers set the failing status
			// first.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename!=null)
				intent.putExtra(EXTRA_FILENAME, filename);
			if (playlistID!=null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		sendBroadcast(intent);
	}
	
	// ~ Static Methods
	// ---------------------------------------------------------------------------------------------
	
	static boolean isExpanding(final ContextWrapper context){
		// Static queries go through the persisted preference because they have no service instance
		// to read.
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) ||  (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * EXPANDING is included because an EXPAND may end in a save.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||  (status == PlaylistStatus.EXPANDING) );
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Uses the status field; during SAVING the store is not touched, though a running expander
		// is still cancelled.
		if (status != PlaylistStatus.SAVING) {
		// Don't cancel the store while a save is in progress.
			if ( (store != null) && (store.isPending() || store.isRunning()) ) {
				store.state=TaskState.CANCELLED;
			}
		}
		
		// Kill the expander if it's running.
		if ( (expander != null) && ( (expander.isPending()) || (expander.isRunning()) ) ) { 
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD records LOADING, then an outcome; without EXPAND_MAX_AGE-style extra set, the
			// limit defaults to one day.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String store_filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);    				
				// A null or empty filename ends the request with ERROR_LOADING before any store
				// exists.
				if ( (store_filename == null) || ( "".equals(store_filename) ) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(store_filename, null);
				} else {
					final Playlist playlist = loadPlaylist(store_filename, max_age_millisecs);
					// The cancel test comes first, so even a fresh playlist is thrown away as
					// CANCELLED_LOADING if a cancel came in during the load.
					if ( (cancelled) || 
						 ( (store != null) && (store.isCancelled()) ) || 
						 ( (expander != null) && (expander.isCancelled()) ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(store_filename, null);
					} else if (playlist!=null) {
						if (playlist != null) {
							// Broadcast that the playlist has loaded successfully.
							final Intent broadcastintent = new Intent();
								broadcastintent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastintent.addCategory( Intent.CATEGORY_DEFAULT );
								// Only here, on success, does a loaded playlist replace the
								// current one.
								currentPlaylist = playlist;
								broadcastintent.putExtra(EXTRA_FILENAME, store_filename);
							sendBroadcast(broadcastintent);
						}
					} else {
						// Broadcast that the playlist has not loaded successfully.
						final Intent broadcastintent = new Intent();
							broadcastintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastintent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status that loadPlaylist left, for example STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing loaded.
							broadcastintent.putExtra(EXTRA_STATUS, status.name());
							broadcastintent.putExtra(EXTRA_FILENAME, store_filename);
						sendBroadcast(broadcastintent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local once so the whole expansion uses a single template even if
				// currentPlaylist changes.
				final Playlist template = currentPlaylist;
				if (template != null) {
					
					final String templatePlaylistID = template.getId();
					// An absent resource-id extra yields 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String store_filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here; a null one passes and is then
					// rejected in savePlaylist with ERROR_SAVING.
					final boolean save_after_expanding = ( ! "".equals(store_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
					
					Playlist expandedPlaylist = null;
					// An earlier cancel stops the request before any expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.getId());
						return;
						
					} else if (template != null) {
						final Resources res = getResources();
						if (res!=null) {
							expander = new PlaylistExpander(template.getId(), template.getName());
							if (expander != null) {
								final String[] fileArray = res.getStringArray(files);
								final String[] titleArray = res.getStringArray(titles);
								final String[] descriptionArray = res.getStringArray(descriptions);
								final String[] trackTypeArray = res.getStringArray(tracktypes);
								// The new playlist keeps the template's id and name, inherits its
								// base URI, author, category and cover image, and gets its tracks
								// from the four arrays.
								expandedPlaylist = expander.setBaseUri( template.getBaseUri() ).setAuthor( template.getAuthor() ).setCategory( template.getCategory() ).setCoverImage( template.getCoverImage() )
				    								  .setTracks( fileArray, 
				    								      titleArray, 
				    								      descriptionArray,
				    								      trackTypeArray )
				    								  .expand();
							}
						}
					}
					
					
					// A cancelled expander is reported as cancelled even if it produced a
					// playlist.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistID);
					} else if ( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast that the playlist has successfully been expanded.
							final Intent broadcastintent = new Intent();
								broadcastintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastintent.addCategory( Intent.CATEGORY_DEFAULT );
								// The expanded result becomes the current playlist ahead of the
								// broadcast.
								currentPlaylist = expandedPlaylist;
								broadcastintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastintent);
						}
						if (save_after_expanding) {
							// The save follows the EXPANDED broadcast, so SAVED or ERROR_SAVING
							// arrives as a separate broadcast.
							savePlaylist(expandedPlaylist, store_filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistID);
					}
				} else {
					// No current playlist means no template and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the current playlist as it stands; savePlaylist deals with a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID) {
		// Called on the main thread when each intent arrives, before IntentService queues it, so
		// cancellation reaches the work the worker is doing now.
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
			cancelled = true;
			if (store != null)
				store.state=TaskState.CANCELLED;
			if (expander != null) 
				expander.cancel();
			// stopSelf() requests shutdown, which brings onDestroy and its cancel checks.
			stopSelf();
		}
		// The CANCEL intent is still handed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startID);
	}
	
}
