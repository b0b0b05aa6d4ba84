/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus name
 * under "STATUS" in a private SharedPreferences file, so other components can poll progress
 * through readStatus and the is* helpers without binding to the service. The current playlist sits
 * in a static field shared by all instances: a load sets it, an expand reads it and replaces it
 * with the expanded copy, and a save writes it out, so expand and save need an earlier successful
 * load. A cancel intent is acted on in onStartCommand on the main thread, so it can reach a load
 * or expand already running on the worker.
 */
package com.lorralio.najwakaram;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584399_PlaylistManager extends IntentService {
	private final static String SERVICE_NAME = Audio584399_PlaylistManager.class.getSimpleName();
	private final static String PREFERENCES_NAME = "com.lorralio.najwakaram.Audio584399.PlaylistManager";
	
	/**
	 * Shared by every instance and by package code through the static accessors. Load and expand
	 * replace it, and save reads it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread. Both threads read or change them.
	 */
	private volatile Playlist.FileHandler playlistFile;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, which runs before any intent is handled. Every broadcast below depends on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager; 

	/*
	 * Public Constants
	 */
	
	public static String getActionPrefix() {
		return "com.lorralio.najwakaram.Audio584399.PlaylistManager.";
	}

	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so they cannot be built
	 * from getActionPrefix.
	 */
	public final static String EXTRA_FILENAME = "com.lorralio.najwakaram.PlaylistManager.extra.FILENAME"; 
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.lorralio.najwakaram.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lorralio.najwakaram.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.lorralio.najwakaram.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.lorralio.najwakaram.PlaylistManager.extra.STATUS";
	
	/**
	 * One day. It is used when a load intent carries no max-age extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/*
	 * Package Methods
	 */
	
	static Intent createLoadIntent(Context context, final String filename) {
		// Naming the service class makes the intent start this service directly.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio584399_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 for EXTRA_MAX_AGE_MILLISECS means freshness is not checked.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. Only setStatus writes the value, and it always
	 * stores an enum name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving. With the status EXPANDING, all
	 * three helpers return true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio584399_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(SERVICE_NAME);
	}
	
	/*
	 * Private Methods
	 */
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled while a read is in progress.
		this.playlistFile = new Playlist.FileHandler();
		try {
			// Taken before the read, so time spent reading does not add to the file's age.
			final long now = System.currentTimeMillis();
			this.playlistFile.read(this, filename);
			// A cancelled or FAILED read that throws nothing leaves the status unchanged, normally
			// LOADING, and returns null.
			if (!this.playlistFile.isCancelled() &&
					this.playlistFile.state != Playlist.FileHandler.State.FAILED) {
				final long fileAge = now - this.playlistFile.timestamp;
		    	// Example: with a max age of 86,400,000 ms and a file written 25 hours ago,
		    	// fileAge is 90,000,000, so the status becomes STALE. A negative age, from a
		    	// timestamp in the future, is stale as well.
		    	if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
		    		setStatus(PlaylistStatus.STALE);
		    	} else {
		    		playlist = new Playlist(this.playlistFile, this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService gets the playlist here, before the caller checks for
		    		// cancellation and broadcasts.
		    		AudioService.playlistLoaded(playlist);
		    	}
			}
		} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input is reported as ERROR_SAVING at once. Nothing is opened.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.FileHandler(playlist);
		try {
			// WRITING is set before the file is opened, so a cancel that arrives during the open
			// still finds the handler marked as busy.
			this.playlistFile.state = Playlist.FileHandler.State.WRITING;
			final DataOutputStream dout;
			try {
				// openFileOutput with MODE_PRIVATE replaces any existing file of that name in the
				// app's private files directory.
				dout = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
			} catch (IOException e) {
				this.playlistFile.state = Playlist.FileHandler.State.FAILED;
				throw e;
			}
			try {
				this.playlistFile.write(dout);
				this.playlistFile.state = Playlist.FileHandler.State.DONE;
			} catch (IOException e) {
				this.playlistFile.state = Playlist.FileHandler.State.FAILED;
				throw e;
			} finally {
				// Flush and close run even when the write fails, and close even when flush
				// fails. An exception from them also ends in ERROR_SAVING.
				try {
					dout.flush();
				} finally {
					dout.close();
				}
			}
			// Status and broadcast are reached only when write, flush and close all succeed.
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus with the error before this.
		// The filename and id extras are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(final PlaylistStatus status) {
		// The field is set first for this instance. commit then writes the value to disk
		// synchronously, so readStatus from any component sees it once this returns.
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/*
	 * Overriden Methods
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If the service gets terminated prematurely, do some cleanup.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.state == Playlist.FileHandler.State.READING || this.playlistFile.state == Playlist.FileHandler.State.WRITING)) {
			this.playlistFile.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoading is true for the
			// whole read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day. A value of 0, as createLoadIntent sends, turns off
			// the age check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after the load because a cancel can arrive during the read. A cancel wins
			// over a successful load, and that playlist is not stored. Once set, cancelled is not
			// cleared, so later loads and expands in the same service instance also end as
			// cancelled.
			if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers that call getLoadedPlaylist see the
				// new playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING after a cancelled or failed read that threw nothing.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = loadedPlaylist;
			String playlistId = null;
			// Expanding needs a playlist from an earlier load or setLoadedPlaylist.
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Each of the four resource ids must name a string array. The 0 default names none,
			// and getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			// Only an empty filename disables saving here. A missing filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			final Playlist expandedList;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedList = null;
			} else if (playlist != null) {
				// Expand the track list in the loaded playlist.
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so that a cancel can reach it. Header, cursor, options and
					// extras are copied across so that the expanded playlist keeps them.
					this.expander = new Playlist.Expander(playlist.id, playlist.source);
					final String names[] = resources.getStringArray(filesResId);
					final String titles[] = resources.getStringArray(titlesResId);
					final String descriptions[] = resources.getStringArray(descriptionsResId);
					final String trackTypes[] = resources.getStringArray(trackTypesResId);
					this.expander.header = playlist.header;
					this.expander.cursor = playlist.cursor;
					this.expander.options = playlist.options;
					this.expander.extras = playlist.extras;
					expandedList = this.expander.addTracks(
							names, titles, descriptions, trackTypes).build();
				} else {
					expandedList = null;
				}
			} else {
				expandedList = null;
			}
			// Catches a cancel that arrived while the tracks were being added.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedList != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first. The static playlist is replaced before the
				// broadcast, and the optional save writes the expanded copy.
				AudioService.playlistExpanded(expandedList);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = expandedList;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				if (saveAfterExpanding) {
					savePlaylist(expandedList, filename);
				} 
			} else {
				// Not cancelled, so the expander failed.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
	
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. If no playlist is loaded, it moves the status on to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			/* Handled in onStartCommand(). */
			return;
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so the flags reach a load or expand still in progress on the
		// worker. stopSelf then ends the service, which leads to onDestroy. The cancel intent
		// still goes to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.FileHandler.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
