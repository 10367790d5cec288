/*
 * Performs loading, expansion and saving of one shared playlist in the background, one request at
 * a time on IntentService's worker thread, and tells the app the result through broadcasts. LOAD
 * checks a stored playlist's age before making it current. EXPAND builds a larger playlist from
 * the current one plus string-array resources named by id, and can save it straight away. SAVE
 * writes whatever playlist is current. Progress is kept as a PlaylistStatus in a volatile field
 * and in a private preferences file that the static query methods read. A CANCEL intent acts at
 * once from onStartCommand on the main thread, and the worker checks the resulting flags around
 * its long steps.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on one worker thread, one intent at a time, while onStartCommand and
 * onDestroy run on the main thread, so fields touched by both sides are volatile.
 */
public class Audio66515_PlaylistManager extends IntentService
{

	/**
	 * Request actions; CANCEL takes effect in onStartCommand, the other three in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, all with CATEGORY_DEFAULT; ERROR and NOT_LOADED include EXTRA_STATUS so
	 * receivers learn why.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager.broadcast.ERROR";

	/**
	 * Request extras give the filename, maximum age, save flag and four string-array resource ids;
	 * broadcasts carry filename, status and playlist id.
	 */
	public static final String EXTRA_FILENAME = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The playlist SAVE and EXPAND operate on; replaced only after a successful LOAD or EXPAND and
	 * before that success is broadcast.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Once a CANCEL sets this it stays set, so LOAD and EXPAND work later handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * onStartCommand and onDestroy reach into the running task through this field to cancel it.
	 */
	private volatile PlaylistStore store;               // load / save operation
	private volatile PlaylistExpander expander;         // expand operation
	/**
	 * broadcastError and the NOT_LOADED broadcast read this field; other components see only the
	 * copy persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREF_KEY_STATUS = "STATUS";

	// Constructor - required even when empty
	public Audio66515_PlaylistManager()
	{
		// This name labels the IntentService worker thread.
		super("Audio66515_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Works from any ContextWrapper, so other components can poll progress without binding; an
	 * unstored key gives UNKNOWN, and an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager",
				MODE_PRIVATE);
		if ( prefs != null && prefs.contains( PREF_KEY_STATUS ) )
		{
			status = PlaylistStatus.valueOf( prefs.getString( PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	// Determine if the service is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Determine if the service is expanding
	static boolean isExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.EXPANDING );
	}

	// Determine if the service is saving or expanding the current playlist
	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Null on stale, missing, unreadable, failed or cancelled loads; status holds the reason for
	 * the first four.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		Playlist playlist = null;

		// A new store for every load operation
		store = new PlaylistStore();
		if ( store != null )
		{
			try
			{
				// Read before loading so age is measured from the start of the request; for
				// example a store stamped 2 days earlier has age 172,800,000 ms, over the one-day
				// default, and is STALE.
				final long now = System.currentTimeMillis();
				// A missing file surfaces as FileNotFoundException and becomes NOT_FOUND; other
				// IOExceptions become ERROR_LOADING.
				store.load( this, filename );
				if( store.isFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
				if( store.isCancelled() || store.isFailed() )
					playlist = null;
				else
				{
					// Too old or dated in the future counts as stale
					final long age = now - store.timestamp;
					// A negative maximum also skips the check; a future timestamp makes age
					// negative and reports STALE.
					if ( maxAgeMilliseconds <= 0 || ( age >= 0 && age <= maxAgeMilliseconds ) )  // 0 means stale checking disabled
					{
						// FRESH follows even when getPlaylist returns null, which the caller
						// reports as NOT_LOADED with FRESH.
						playlist = store.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Needs a non-null playlist and non-empty filename. SAVED and the saved broadcast follow only
	 * a save that returned without an exception, cancel or failure; every other path gives
	 * ERROR_SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Stays false on any path that skips or fails the save, which the final branch turns into
		// ERROR_SAVING.
		boolean saved = false;

		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Installed in the field so a CANCEL mid-write reaches it; onDestroy skips it because
			// status is SAVING.
			store = new PlaylistStore( playlist );
			if ( store != null )
			{
				try
				{
					store.save( this, filename );
					saved = !store.isCancelled() && !store.isFailed();
					if ( saved )
						setStatus( PlaylistStatus.SAVED );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		if ( saved )
		{
			// Broadcast an intent with information about the playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			sendBroadcast( broadcastIntent );
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Both the field and the preference are written before returning, so a broadcast or a
	 * getStatus call made afterwards reports newStatus.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		// Set application's shared preferences to contain a simple status string field
		SharedPreferences prefs = getSharedPreferences( "com.CyleRia.AghaniMisrya.Audio66515.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PREF_KEY_STATUS, newStatus.name() );
				editor.commit();    // Synchronous write
			}
		}
	}

	/**
	 * Sends the status held at call time, so callers set the error status first; null filename or
	 * id are simply omitted.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		sendBroadcast( broadcastIntent );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is never cancelled
		if ( status != PlaylistStatus.SAVING && store != null )
		{
			// Finished tasks are left alone; only pending or running ones are cancelled.
			if ( store.isPending() || store.isRunning() )
				store.state = TaskState.CANCELLED;
		}

		if ( expander != null )
		{
			if ( expander.isPending() || expander.isRunning() )
				expander.cancel();
		}

		super.onDestroy();
	}

	// Handle all received intents, initiating long-running work as needed
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{

			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// Set first so status queries show LOADING even while the filename is being
				// validated.
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS ); // one day by default

				// A null or empty filename never reaches the store and ends in ERROR_LOADING.
				if ( filename != null && !"".equals( filename ) )
				{
					/*  LOADING OPERATION - do the work */
					Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );

					// Any of the CANCEL flag, a cancelled store, or a cancelled expander left from
					// an earlier EXPAND turns the result into CANCELLED_LOADING.
					if ( !cancelled && ( store == null || !store.isCancelled() ) && ( expander == null || !expander.isCancelled() ) )
					{
						if ( playlist != null )
						{
							// Broadcast an intent with information about the playlist
							if ( playlist != null )
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast( broadcastIntent );
							}
						}
						else
						{
							// Broadcast a not-loaded intent with status information about why playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Carries the reason loadPlaylist recorded, such as STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( broadcastIntent );
						}
					}
					else     // cancelled
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else      // Missing filename
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				/* SAVE OPERATION */
				setStatus( PlaylistStatus.SAVING );
				// Read once so a concurrent setCurrentPlaylist cannot swap the playlist during the
				// save.
				final Playlist cplaylist = currentPlaylist;      // Local copy of the shared playlist
				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist( cplaylist, filename );
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				/* EXPANSION OPERATION */
				setStatus( PlaylistStatus.EXPANDING );
				Playlist expandedPlaylist = null;
				final Playlist cplaylist = currentPlaylist;      // Local copy of the shared playlist
				if ( cplaylist != null )
				{
					final String oldPlaylistID = cplaylist.getId();

					// Absent ids default to 0, and each id must resolve to a string-array resource
					// or getStringArray throws.
					final int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					boolean saveAfterExpanding = false;
					// A null filename still reads the flag because "".equals(null) is false; the
					// save that follows then ends in ERROR_SAVING.
					if ( !"".equals( filename ) )
						saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// A CANCEL that arrived while this intent was queued stops the work before any
					// resource is read.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ); // Don't do any more work since already cancelled
						broadcastError( null, cplaylist.getId() );
						return;
					}
					else if ( cplaylist != null )
					{
						Resources res = getResources();

						if ( res != null )
						{
							// Seeded with the current playlist's id and name, then given its
							// tracks and the four resource arrays; expand yields the new playlist
							// or null.
							expander = new PlaylistExpander( cplaylist.getId(), cplaylist.getName() );
							if ( expander != null )
							{
								String[] files = res.getStringArray( files_res_id );
								String[] titles = res.getStringArray( titles_res_id );
								String[] descriptions = res.getStringArray( descriptions_res_id );
								String[] track_types = res.getStringArray( track_types_res_id );
								expandedPlaylist = expander.withTracks( cplaylist.getTracks() )       // Previously loaded tracks to be expanded
										.withTitles( cplaylist.getTitles() )
										.withDescriptions( cplaylist.getDescriptions() )
										.withTrackTypes( cplaylist.getTrackTypes() )
										.withResources( files, titles, descriptions, track_types )
										.expand();
							}
						}
					}

					// A cancelled expander wins even if expand returned a playlist, and the error
					// reports the pre-expansion id.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, oldPlaylistID );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						String newPlaylistID = "";
						if ( expandedPlaylist != null )
						{
							// Broadcast an intent with information about the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaces the shared playlist before the broadcast, which carries the
							// expanded playlist's own id.
							currentPlaylist = expandedPlaylist;
							newPlaylistID = expandedPlaylist.getId();
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylistID );
							sendBroadcast( broadcastIntent );
						}
						// Saving happens after EXPANDED is broadcast, so status then advances to
						// SAVED or ERROR_SAVING.
						if ( saveAfterExpanding )
							savePlaylist( expandedPlaylist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, oldPlaylistID );
					}
				}
				else
				{
					// Nothing was current to expand, so the error names no playlist.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread for each start request, so a CANCEL takes effect while the worker
	 * is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				// Volatile, so the worker thread sees it at its next check.
				cancelled = true;
				if ( store != null )
					store.state = TaskState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				// Leads to onDestroy, which cancels whatever is still pending or running.
				stopSelf();
			}
		}

		// The intent is still queued for onHandleIntent, where CANCEL takes no action.
		return super.onStartCommand( intent, flags, startId );
	}

}
