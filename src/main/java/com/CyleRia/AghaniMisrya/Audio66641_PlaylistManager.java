/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file, reporting each
 * outcome by broadcast. IntentService handles these requests one at a time on its worker thread. A
 * successful load or expand replaces the static current playlist, which callers reach through the
 * static accessors and which expand and save read. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readers, and error broadcasts carry that status. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the running store or expander
 * before stopping the service; the worker checks for cancellation after each step.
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

//****************************************************************************
public class Audio66641_PlaylistManager extends IntentService
{
	//Constants for PlaylistManager actions
	public static final String ACTION_LOAD    = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND  = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE    = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand rather than by the worker, so it can interrupt work that is
	 * already running; onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL  = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.action.CANCEL";
	
    //Broadcast actions to inform user about result of operation
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager.broadcast.ERROR";
	
	//Constants for PlaylistManager extras
	public static final String EXTRA_STATUS                  = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME                = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID             = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long extra; when it is missing the load uses one day, and 0 or less disables the age
	 * check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS       = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID            = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string; a missing filename does not block it,
	 * and the later save then fails with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//Constants for PlaylistManager shared preferences
	public static final String SHARED_PREF_PLAYLIST_MANAGER  = "com.CyleRia.AghaniMisrya.Audio66641.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and readStatus reads it back.
	 */
	public static final String SHARED_PREF_STATUS            = "STATUS";
	
	//Constants
	private static final int A_DAY_MILLISECS = 24 * 60 * 60 * 1000;	//Playlist is stale if this much time has passed after loading

	//Components
	private volatile PlaylistExpander expander;
	/**
	 * Replaced on every load, save or expand and read from the main thread in onStartCommand and
	 * onDestroy, so they are volatile to make the worker's latest instance visible there.
	 */
	private volatile PlaylistStore    store;
	
	//Objects to keep internal state
	private volatile boolean cancelled;                                   //If true then cancel operation instead of loading/expanding/saving
	/**
	 * In-memory copy of the status that setStatus also writes to preferences; broadcastError and
	 * onDestroy read this copy, not the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;      //Keeps track of loading/expanding/saving status
	
	//Current playlist object, may be loaded/expanded/to be saved
    private static Playlist currentPlaylist;
    /**
     * Static, so it is shared by every instance of the service and by callers in the same process,
     * and it outlives a destroyed service.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, so both report
     * true while a playlist is being expanded.
     */
    static boolean isLoading(ContextWrapper cw)   { PlaylistStatus status = readStatus(cw); return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); }
    static boolean isExpanding(ContextWrapper cw) { return (readStatus(cw) == PlaylistStatus.EXPANDING); }
    static boolean isSaving(ContextWrapper cw)    { PlaylistStatus status = readStatus(cw); return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); }
    
    /**
     * Lets callers supply a playlist for expand or save without loading one from a file first.
     */
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
    
    /**
     * Reads the status from shared preferences so components outside the service can query it;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = cw.getSharedPreferences(Audio66641_PlaylistManager.SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	
		if (sharedPref != null)
		{
			// PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not
			// the name of a constant.
			if (sharedPref.contains(Audio66641_PlaylistManager.SHARED_PREF_STATUS))
				status = PlaylistStatus.valueOf(sharedPref.getString(Audio66641_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
    	return status;
    }
    
	//------------------------------------------------------------------------
	//Load playlist from file into playlist object
	//filename          Path of file to load playlist from
	//maxAgeMilliSecs   Maximum age of a fresh playlist (0 or less: no limit)
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		//Load playlist object
		store = new PlaylistStore();
		
		if (store != null)
		{
	        try
	        {
	        	// Taken before the load, so the playlist's age is measured from the moment loading
	        	// began.
	        	long currentTime = System.currentTimeMillis();
	        	store.load(this, filename);
				
	        	// A cancelled load leaves the status at LOADING and a failed one sets ERROR_LOADING;
	        	// both return null. The caller then sends a cancellation error or NOT_LOADED.
	        	if (store.isCancelled() || store.hasFailed())
				{
					if (store.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        	else
	        	{
	        		// Example: maxAgeMilliSecs 86400000 (one day) and a store timestamp two hours
	        		// before currentTime give 7200000, which passes the check and yields FRESH; 30
	        		// hours gives 108000000 and STALE.
	        		long loadedMilliSecs = currentTime - store.timestamp;
	        		
	        		// A timestamp later than currentTime makes the age negative, which counts as
	        		// STALE unless the age limit is disabled.
	        		if ((maxAgeMilliSecs <= 0) || ((loadedMilliSecs >= 0) && (loadedMilliSecs <= maxAgeMilliSecs)))
	        		{
	        			// The playlist object is built only for a fresh file; a stale one returns
	        			// null, so the caller sends NOT_LOADED with status STALE.
	        			playlist = store.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        		}
	        		else
						setStatus(PlaylistStatus.STALE);
	        	}
			}
	        catch (FileNotFoundException e)
	        {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass; otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e)
	        {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	//------------------------------------------------------------------------
	//Save loaded/created/expanded playlist to file into playlist folder
	//playlist      Playlist object to save in file
	//filename      Path of file to save playlist in
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			
			if (store != null)
			{
		        try
		        {
		        	// If onStartCommand cancelled the store during the save, the check below turns
		        	// that into an IOException, so a cancelled save is reported as ERROR_SAVING.
		        	store.save(this, filename);
		        	if (store.isCancelled() || store.hasFailed())
		        		throw new IOException("Playlist not saved");
		        	setStatus(PlaylistStatus.SAVED);
		            
		            Intent savedIntent = new Intent();
		            savedIntent.setAction(Audio66641_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            savedIntent.putExtra(Audio66641_PlaylistManager.EXTRA_FILENAME, filename);
		            sendBroadcast(savedIntent);
		            
		            // Returning here skips the error path below. An IOException, or a cancelled or
		            // failed store, falls through to it.
		            return;
				}
		        catch (IOException e)
		        {
					e.printStackTrace();
				}
			}
		}

		// broadcastError reads the status field, so the status has to be set before the broadcast
		// is sent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//------------------------------------------------------------------------
	//Save playlist status into shared preferences
	private void setStatus(PlaylistStatus status)
	{
		// Updated before the preferences write, so the field is current even if the preferences
		// cannot be opened.
		this.status = status;
		
		SharedPreferences sharedPref = getSharedPreferences(Audio66641_PlaylistManager.SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			
			if (editor != null)
			{
				editor.putString(Audio66641_PlaylistManager.SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	//------------------------------------------------------------------------
	//Send error broadcast with current status and (optionally) filename / PlaylistID
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio66641_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as last set, so each caller sets the status first and then
		// broadcasts.
		errorIntent.putExtra(Audio66641_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(Audio66641_PlaylistManager.EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorIntent.putExtra(Audio66641_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(errorIntent);
	}
	
	//========================================================================
	//Service lifecycle methods
	public Audio66641_PlaylistManager()
	{
		// The name passed to IntentService becomes the name of its worker thread.
		super("Audio66641_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		//Check if working on playlist
		if (status != PlaylistStatus.SAVING)
		{
			//Cancel loading if still in progress; saving is not cancelled
			if (store != null)
			{
				// While SAVING, the store is left alone so a save in progress can finish; a
				// pending or running load is marked CANCELLED. The expander below is cancelled in
				// every status.
				if (store.isPending() || store.isRunning())
					store.state = TaskState.CANCELLED;
			}
		}
			
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())	
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	//------------------------------------------------------------------------
	//Operation handler
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
    		final String operation = intent.getAction();
			
			if (Audio66641_PlaylistManager.ACTION_LOAD.equals(operation))
			{
				// Set before the filename is checked, so isLoading reports true from the start of
				// the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio66641_PlaylistManager.EXTRA_FILENAME);
	    		// A_DAY_MILLISECS is an int (86400000) that widens to the long default.
	    		final long maxAge = intent.getLongExtra(Audio66641_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio66641_PlaylistManager.A_DAY_MILLISECS);
				
	    		if ((filename == null) || "".equals(filename))
	    		{
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);	    			
	    		}
	    		else
		    	{
					//Load playlist
	    			final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	    			
	        		//Check if loading was cancelled
	        		if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
	    			{
	    				// Checked before the result: the cancelled flag or a cancelled store or
	    				// expander wins even when a playlist came back, and reports
	    				// CANCELLED_LOADING.
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
	    			}
	        		else if (loadedPlaylist == null)
		            {
			            // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
			            // ERROR_LOADING.
			            Intent notLoadedIntent = new Intent();
			            notLoadedIntent.setAction(Audio66641_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            notLoadedIntent.putExtra(Audio66641_PlaylistManager.EXTRA_STATUS, status.name());
			            notLoadedIntent.putExtra(Audio66641_PlaylistManager.EXTRA_FILENAME, filename);
			            sendBroadcast(notLoadedIntent);
		            }
					else
					{
						//Keep loaded playlist as current playlist
						
						{
			        		// Replaced only on success; a failed, stale or cancelled load keeps
			        		// the previous current playlist.
			        		currentPlaylist = loadedPlaylist;
			    			
				            Intent loadedIntent = new Intent();
				            loadedIntent.setAction(Audio66641_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            loadedIntent.putExtra(Audio66641_PlaylistManager.EXTRA_FILENAME, filename);
				            sendBroadcast(loadedIntent);
						}
	    			}
		    	}
			}
	    	else if (Audio66641_PlaylistManager.ACTION_EXPAND.equals(operation))
	    	{
	    		// Set before the null check, so an expand that has no playlist still moves from
	    		// EXPANDING to ERROR_EXPANDING.
	    		setStatus(PlaylistStatus.EXPANDING);

	    		// Local snapshot, so a setCurrentPlaylist call during the expand does not change
	    		// which playlist is expanded.
	    		final Playlist playlistToExpand = currentPlaylist;
				
	    		//Sanity checks
		    	if (playlistToExpand != null)
		    	{
		    		//Extract parameters
		    		String playlistId = playlistToExpand.getId();
					// Each resource id defaults to 0 when its extra is missing; getStringArray
					// with id 0 throws Resources.NotFoundException, which this method does not
					// catch, so all four extras have to name string arrays.
					int filesId = intent.getIntExtra(Audio66641_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(Audio66641_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(Audio66641_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(Audio66641_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio66641_PlaylistManager.EXTRA_FILENAME);
					// Trace: filename "" gives false whatever the flag says; a null filename with
					// the flag true gives true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio66641_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					//Expand playlist
					Playlist expandedPlaylist = null;
					
	        		// A cancel that arrived before this point ends the request with
	        		// CANCELLED_EXPANDING and returns without building anything.
	        		if (cancelled)
	        		{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistToExpand.getId());
		    			return;
	        		}
                    else if (playlistToExpand != null)
                    {
                    	//Expand playlist here
                        Resources resources = getResources();
                        
                        if (resources != null)
                        {
                        	// Kept in the field so onStartCommand and onDestroy can cancel it
                        	// while it builds.
                        	expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());
                        	
                        	if (expander != null)
                        	{
                        		String[] filesRes         = resources.getStringArray(filesId);
                        		String[] titlesRes        = resources.getStringArray(titlesId);
                        		String[] descriptionsRes  = resources.getStringArray(descriptionsId);
                        		String[] trackTypesRes    = resources.getStringArray(trackTypesId);

		                        // The new playlist keeps the current playlist's id, title,
		                        // description, folder, existing tracks and timestamp, then appends
		                        // the tracks described by the four parallel resource arrays.
		                        expandedPlaylist = expander.setDescription(playlistToExpand.getDescription()).setFolder(playlistToExpand.getFolder()).setTracks(playlistToExpand.getTracks()).setTimestamp(playlistToExpand.getTimestamp()).
		                        			addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                        	}
                    	}
                    }
                	
					//Check if expanding was cancelled
					if ((expander != null) && expander.isCancelled())
					{
						// A cancelled expander is reported as CANCELLED_EXPANDING even if build
						// returned a playlist, and the current playlist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
                    }
					else if (expandedPlaylist != null)
					{
		        		setStatus(PlaylistStatus.EXPANDED);

	    				if (expandedPlaylist != null)
	                    {
				            Intent expandedIntent = new Intent();
				            expandedIntent.setAction(Audio66641_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The static playlist is replaced before the broadcast goes out, so
		        			// receivers that call getCurrentPlaylist get the expanded one.
		        			currentPlaylist = expandedPlaylist;
				            expandedIntent.putExtra(Audio66641_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.getId());
				            sendBroadcast(expandedIntent);
	                    }
	                    
	                    // The save runs after the expanded broadcast, so the status moves on from
	                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    {
	                    	//Save playlist
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
	    			}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
					}
		    	}
		    	else
		    	{
					// No current playlist was loaded or set, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	}
	    	else if (Audio66641_PlaylistManager.ACTION_SAVE.equals(operation))
	    	{
	    		// savePlaylist sets SAVING again; a null current playlist or a missing filename
	    		// ends in ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Audio66641_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
	    	}
	    	else if (Audio66641_PlaylistManager.ACTION_CANCEL.equals(operation))
	    	{
	    	}
	    }
	}
	
	//------------------------------------------------------------------------
	//The service is starting, due to a call to startService() or bindService()
	//intent      The Intent supplied to startService(Intent) or bindService.
	//flags       Additional data about this start request.
	//					One of START_NOT_STICKY, START_STICKY or START_REDELIVER_INTENT
	//startId     A unique integer representing this specific request to start. Use with stopSelfResult(int).
	//
	//Return      START_STICKY=1 (run until explicitly stopping, re-create service object then call onSartCommand() don't keep intent)
	//            START_NOT_STICKY=2 (won't re-create service object)
	//            START_REDELIVER_INTENT=3 (call onStartCommand() with same intent)
	//            START_STICKY_COMPATIBILITY=0 (like START_STICKY but not guaranteed)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work the worker is already doing instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
			// Nothing in the class clears this flag, so once set it stays set for the rest of this
			// instance's life.
			cancelled = true;
			
			if (store != null)
				store.state = TaskState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        
        // The intent still goes to IntentService, which queues it; the ACTION_CANCEL branch in
        // onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
}
//****************************************************************************
