/*
 * Screen that shows one audio playlist and controls its playback through a bound playback service,
 * while a bound cache service tracks downloaded copies of its tracks. onStart binds both services
 * and registers local receivers. Playback broadcasts drive the seek bar, times, title and
 * play/pause buttons. Playlist-manager broadcasts replace the shown playlist, align it with the
 * track the service is playing, and push it to the service when the service holds a matching list.
 * The playlist is either loaded or expanded by the playlist-manager service, which hands it over
 * through its static slot, or built directly from resource arrays when it is not expandable.
 * Context-menu actions share tracks, show track metadata in managed dialogs, queue cache downloads
 * and deletions, and set ringtones through a chain of write-settings and storage-permission
 * requests that carries the pending action and track in two fields.
 */
package com.lorralio.najwakaram;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives row taps and context-menu creation from AudioListAdapter, which refreshPlaylistView
 * builds with this activity passed to its constructor. Clicks on the playback control buttons
 * arrive at onClick.
 */
public class Audio584399 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this screen; here only isParentReachable
     * consults it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * The index in the activity class array of this activity. This is set when the activity is created.
     */
    int activityIndex = -1;

    // When requesting permission to write the ringtone, we stash the parameters
    // here, to be used when we are called back by the permission system.
    private int pendingPermissionRequest = -1;
    /**
     * A value of -1 in either field means no ringtone request is pending. onActivityResult resumes
     * the flow only when both are set. The negative and cancel paths of both permission dialogs, a
     * completed set, and onRequestPermissionsResult all put both back to -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Assigned from R.id.recycler in onCreate. refreshPlaybackUi, playTrack, onClick and both
     * receivers call getAdapter on it without a null check, so they rely on the layout supplying
     * that view.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved first visible row in refreshPlaylistView and to read that row back
     * in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds it from resources or a playlist-manager broadcast delivers one.
     * When the playback service connects, it is replaced by the service's playlist if the two
     * match.
     */
    private Playlist playlist;
    private CacheManager cacheManager;
    /**
     * Each receiver field doubles as a registration flag. onStart registers a receiver only while
     * its field is null, and onStop unregisters it and nulls the field, so a start/stop pair never
     * registers a receiver twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers through it. Those receivers
     * therefore only hear broadcasts sent inside this process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily and reused by showToast, so quick repeated mode taps replace the text of one
     * toast instead of queuing new ones.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors once the toolbar theme attribute resolves. It tints play,
     * pause, previous and next, and colours the title and time texts.
     */
    private int normalIconColor = -536870913;
    /**
     * Derived in applyThemeColors from the toolbar primary colour and normalIconColor. The shuffle
     * and repeat indicators use it for their off states and use normalIconColor for their on
     * states.
     */
    private int activeIconColor = -536870913;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the matching
     * branches of onContextItemSelected; all of them start true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * True pins the share item to the toolbar with an icon in onCreateOptionsMenu; false removes
     * the item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Found lazily with findViewById and then cached. onStop nulls trackTitleView and seekBar, and
     * playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView nowPlayingView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with R.string.no_track to decide whether to overwrite the title. It
     * survives recreation through the instance state.
     */
    private String statusText;
    /**
     * Toolbar background colour delivered to onToolbarSwatchReady and painted onto the playback
     * controls.
     */
    private int themeColor;

    /**
     * Visibility the next blink tick will apply to the elapsed-time view; each tick applies it and
     * then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted by the track-info
     * code run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * At most one of these buttons is visible at a time; updatePlayPauseButtons shows pause only
     * while the service is playing this screen's playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Taken from the binder in onServiceConnected. onStop unbinds without clearing it and only
     * onDestroy sets it to null, so between stop and destroy it can still reference the service.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from binding again while an earlier bind is still waiting
     * for onServiceConnected. onStop resets both flags only when the connection had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set when the cache service connects. CacheSyncTask, cacheFileExists and the cache menu
     * actions read it. The menu actions start the service by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * autoPlayTrack holds the index from the launch intent's AutoPlayTrack extra. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and the service
     * consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Set while a configuration change retains state, and cleared on each onPause.
     */
    private boolean refreshPaused;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is there, and the flag is saved across
     * recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu. playlistExpandable records
     * whether the playlist comes through the playlist-manager service rather than straight from
     * resources.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Non-null from the start of a sync until onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Connection to the playback service. On connect it reconciles this screen's playlist with the
     * one in the service, then runs any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service instance comes from its
            // serviceRef. That instance may be null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist checks, so they show the service's state
            // even when the two playlists do not match.
            refreshPlaybackUi();
            // A service paused on this playlist starts the elapsed-time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist, starting from position zero
                // and without resuming on start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs here only when a playlist already exists; otherwise
                // refreshPlaylistView picks it up once the playlist arrives. An explicit track
                // index wins over the pending flag, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are repainted from the saved modes now that a service is also available
            // to the mode getters.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes the shared cache file current, merges
     * this screen's own cache file into it, and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Open the shared cache file, saving and closing any other cache file in use
            AudioCacheService cacheService = audioCacheService;
            // Three cases follow. With no cache map loaded, the shared file is opened directly.
            // With a map loaded for another file but no current file name recorded, it is opened
            // with the other flag value. With a map loaded for another named file, that file is
            // saved before switching. Nothing happens when the shared file is already current.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCacheFile(cacheFileName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCacheFile(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.setCacheFile(cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFileName = "Audio584399_cache.dat";
            // The merge is skipped when the service has recorded this file as not found, or when
            // it is itself the current file. Otherwise AudioCacheLoader is asked to merge it into
            // the current cache and then delete it.
            if (activityCacheFileName.length() > 0
                    && !AudioCacheService.wasNotFound(cacheService, activityCacheFileName)
                    && !activityCacheFileName.equals(cacheService.currentFile)) {
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra(EXTRA_CACHE_FILENAME, activityCacheFileName);
                mergeIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                cacheService.startService(mergeIntent);
            }
            // startCacheSync also needs a playlist, so this call may do nothing yet;
            // refreshPlaylistView calls it again once the playlist is set.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheManager is cleared along with the flag; audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startTitleBlink and
     * stopTitleBlink schedule and cancel ticks through the controller's handler and running flag.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The view is found lazily, so a tick that runs before its first lookup does nothing.
            if (nowPlayingView != null) {
                nowPlayingView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service, and reposts itself every second
     * while the service is playing. Once playback stops it stops reposting, until
     * refreshPlaybackUi posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int trackPos = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The progress bar clamps the
                // negative value to its minimum, and the label shows 0:00.
                if (trackPos != -1) {
                    seekBar.setProgress(trackPos);
                    setCurrentTime(TimeFormatter.format(trackPos));
                } else {
                    seekBar.setProgress(trackPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Looks the total-time view up on first use; if the layout has no such view, the text is
     * dropped.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Rebuilds the whole control strip from the service. It is disabled and zeroed when the
     * service is absent or playing another playlist. It is enabled with progress 0 while the track
     * is not prepared, and fully populated with duration, position and times once prepared. The
     * seek bar is found again on every call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so positions from
                    // getCurrentPosition and values sent to seekTo share that scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the title view has not been
                    // found, no title was set, or it reads no_track. An error or stream title set
                    // by a broadcast is therefore not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currPos = audioService.getCurrentPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTime(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackTime = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater only while the track is playing, so a
                        // paused track shows a fixed position.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every refresh. It seeks only for user drags and
                // only while this playlist is the one playing, but it always updates the
                // elapsed-time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the updater and the receivers also report here,
                        // with fromUser false. Without this check, each of those updates would
                        // issue a seek.
                        if (!fromUser) return;
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The rows are repainted so their state is redrawn against a playlist that is not
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Example: when the service is playing another screen's playlist with isPlaying true,
     * showPause is false, so the play button stays visible here. Buttons are looked up lazily and
     * skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // if we're playing the current playlist then show the pause button instead of play
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the elapsed-time view, which this class keeps in nowPlayingView and which the title
     * blink also toggles.
     */
    private void setCurrentTime(String currentTime) {
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.time_current);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(currentTime);
        }
    }

    /**
     * statusText is updated before the view check, so the value is saved and compared even when
     * the title view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // --- BROADCAST RECEIVERS ---

    /**
     * Broadcast receiver that processes events fired by the audio service indicating
     * a change of state related to playback.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        /**
         * Every event is ignored unless the service's playlist matches this screen's, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure that the current playlist is the one playing in the audio service.
            // If not there's no need to process the event.
            if (!isPlayingCurrentPlaylist()) return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                // valueOf throws when the extra is missing or names no PlaybackState.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // rewinds the bar to zero before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the bar and shows play. It blanks the title unless the title
                    // is unset or already reads no_track, in which case that text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing needs a full refresh to set the bar's maximum from the newly
                    // prepared duration and to start the updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position on screen but blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change repaints the rows, including states the switch does not
                // handle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Missing or empty text shows no_track. Non-empty text is replaced by an empty
                // string while the service is stopped and the title does not already read
                // no_track; in every other case it is shown as sent.
                if (!(nowPlaying != null && nowPlaying.length() != 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for events fired by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver that processes events fired by the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. A loaded or expanded playlist replaces this
         * screen's, a failed load triggers an expansion from resources, and an expansion error
         * stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced. It is false without a service, and true
                // when the service has no playlist or its playlist matches the old one. Example: a
                // service playing another screen's list gives false, so the new list is not pushed
                // below.
                boolean isPlayingCurrent = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                // The saved repeat and shuffle modes override whatever the loaded playlist
                // carries, keeping the user's choice across reloads.
                Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio584399_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // syncPlaylist points the new list's current index at the track the service is
                    // playing before the list is shown.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // A freshly loaded playlist is written back through the manager. The expanded
                    // branch below does not save here, because its expand request already carried
                    // EXTRA_SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // If we're updating the playlist to one currently playing in the
                    // service then push the updated version to the service
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlayingCurrent = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio584399_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // If we're updating the playlist to one currently playing in the
                    // service then push the updated version to the service
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                String errorCode = intent.getStringExtra(EXTRA_STATUS);
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that processes events fired when the ringtone has been set.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        /**
         * Registered in onStart for ringtone-set and ringtone-error broadcasts; it takes no action
         * on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // --- PLAYLIST REFRESH ---

    private void expandPlaylist() {
        // Seeds the manager's static loaded-playlist slot with a track-less playlist carrying this
        // screen's id, saved modes and class name. It then asks the manager to fill that playlist
        // from the four resource arrays and save it to the JSON file. The slot is filled before
        // startService, so it is in place before the intent is handled.
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Audio584399_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the resource-built playlist in onCreate.
        builder.id = "Audio584399/playlist_1023306_796653_584399";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio584399_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Audio584399_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Audio584399_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio584399_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio584399_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio584399_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * The playlist travels through the manager's static slot, which is filled before the service
     * is started; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this,
                Audio584399_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio584399_playlist.json");
        Audio584399_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * row, and runs a pending autoplay. It also tries to start the cache sync, which needs this
     * playlist.
     */
    private void refreshPlaylistView() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row index written by savePlaybackState on pause, or 0 when none was saved.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit autoplay track starts only if the service is stopped, or paused on a
            // different playlist. A service playing anything, or paused on this list, is left
            // alone, and the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track index and no pending flag there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when playlist and service both exist, so the flag is not cleared while
            // either of them is missing.
            autoPlayPending = false;
        }
    }

    /**
     * Aligns newPlaylist with the service before handing it over. When it differs from the
     * service's playlist but matches it, its current index is moved to the track the service is
     * playing. When they do not match, nothing is pushed. When the service has no playlist, the
     * new one is pushed as it is.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // Make sure that the newly loaded playlist has the track currently playing in
                // the service playlist and that the new playlist index points at that track.
                Playlist loadedPlaylist = playlist;
                // The comparison uses the playlist field, not the argument; both callers assign
                // the argument to the field before calling.
                boolean sameInstance = true;
                // Reference equality settles the check at once; otherwise every listed field must
                // be equal for the two to count as the same.
                if (loadedPlaylist != servicePlaylist) {
                    if (loadedPlaylist instanceof Playlist) {
                        // Compare the contents of the service playlist and the loaded one
                        if (!ObjectUtils.equal(servicePlaylist.title, loadedPlaylist.title)
                                || !ObjectUtils.equal(servicePlaylist.id, loadedPlaylist.id)
                                || !ObjectUtils.equal(servicePlaylist.description, loadedPlaylist.description)
                                || !ObjectUtils.equal(servicePlaylist.folder, loadedPlaylist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, loadedPlaylist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, loadedPlaylist.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, loadedPlaylist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, loadedPlaylist.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, loadedPlaylist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, loadedPlaylist.shuffleOrder)) {
                            sameInstance = false;
                        }
                    } else {
                        sameInstance = false;
                    }
                }
                if (!sameInstance) {
                    // Incompatible playlists return here, so the service keeps its own playlist
                    // and the new one is not pushed.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // Service playlist and new playlist are incompatible
                        return;
                    }
                    // See if track in service is in new playlist, and try to match to the
                    // same index if possible
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is reused for the new list when it still names
                    // the item the service is playing. Otherwise the new playlist is searched,
                    // first with equals and then by a case-insensitive URI match. Example: a
                    // playing track that sits at index 5 in the new list gives 5.
                    if (newIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackPlaying = audioService.getCurrentItem();
                        newIndex = -1;
                        if (trackPlaying != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (trackPlaying.equals(newPlaylist.items.get(n))) {
                                        newIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                String uri = trackPlaying.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            newIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only an index the new playlist accepts is applied; a failed search leaves
                    // newIndex at -1.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Applies in both the same and the matched case, so the new list reports the
                // service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Pushed with a zero resume position whenever the service exists and the early return
            // was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // --- CACHE MANAGEMENT ---

    /**
     * Starts the cache sync once both the cache service and a playlist are there; onStop cancels
     * it, so each start of the screen syncs once.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background task that checks and fixes up all the files in the cache to make
     * sure the internal status matches the filesystem.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads this activity's playlist and
         * services from the worker thread.
         */
        Audio584399 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Find out if the external storage is available.
                String storageState = Environment.getExternalStorageState();
                // Mounted and read-only storage both count, since the checks below only need to
                // see files.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                // Only queue downloads when we have network connectivity.
                boolean online = NetworkUtils.isOnline();

                // Queued downloads start only when online. With a playback service, the pass also
                // corrects playing-status entries; without one, it only reconciles availability
                // flags with the files.
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item is used, so no row
                    // counts as current.
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int len = activity.playlist.size();
                    changed = false;
                    // Each iteration checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem;
                            // URIs are compared after normalizeUri and ignoring case; a missing
                            // URI on either side means the item is not current.
                            if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            // Availability rules: an item flagged available whose file is gone, or
                            // whose storage is missing, is unflagged. An unflagged item with
                            // status DOWNLOADED is flagged when its file exists and reset to NONE
                            // otherwise. Example: DOWNLOADED, unflagged, storage unmounted gives
                            // NONE.
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.available) {
                                    if (!(mediaAvailable && cacheFileExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaAvailable && cacheFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED item is downloaded when online, if the track is
                                // downloadable and not a stream. A PLAYING or STREAMING mark on
                                // anything but the current item of a playing-current list is set
                                // back to STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadUri(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playingCurrent || !isCurrentItem)) {
                                    // Marked as playing but isn't the current item, so clear the flag.
                                    activity.audioCacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets the live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change in any other state.
                            if (playingCurrent && isCurrentItem) {
                                CacheItem.Status playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fileName, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the availability rules run. Entries whose flag
                    // already matches the file are skipped with continue, so they do not count as
                    // changed.
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.available) {
                                    if (mediaAvailable && cacheFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaAvailable && cacheFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether the list needs repainting.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // --- TRACK LIST DELEGATE METHODS ---

    /**
     * Called when an item on the track list is clicked by the user.
     *
     * @param position The index position into the list of the item clicked.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Called when the context menu for an item on the track list is created.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position, which onContextItemSelected reads back, and
        // the group id selects the action. An invalid position adds no header and no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; the notification and alarm entries need only
            // their flags.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(
                        MENU_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(
                        MENU_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(
                        MENU_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(
                        MENU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Determines if the device can have a telephony ringtone set.
     * Returns false only for devices reporting no phone type.
     */
    private boolean hasTelephony() {
        // Starts as true, so a missing telephony manager still counts as supported.
        boolean supported = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                supported = false;
            }
        }

        return supported;
    }

    // --- ACTIVITY LIFECYCLE HOOKS AND RELATED MANAGEMENT ---

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584399_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether a parent screen can be navigated to.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, the controls stub and the view ids the playback
        // code looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first. The steps below then wire the controls, pick the playlist
        // source and restore state before onStart binds the services.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title and render the toolbar
        setToolbarTitle(R.string.Audio584399_activity_title);

        // Set up the playback controls.
        ViewStub playbackStub = (ViewStub) findViewById(R.id.music_controls);
        if (playbackStub != null) {
            // The stub is replaced by the music_controls layout; with NO_ID the inflated root
            // keeps the id from its own layout.
            playbackStub.setLayoutResource(R.layout.music_controls);
            playbackStub.setInflatedId(View.NO_ID);
            View inflatedView = playbackStub.inflate();
            if (inflatedView == null) {
                playbackStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all route to onClick; buttons absent
        // from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Declares that adapter changes do not alter the recycler's own size, so item changes do
        // not force a relayout of the container.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If we don't already have an activity index then determine it from the classes array
        if (activityIndex == -1) {
            // Looks this class up in the class-name array: each entry is prefixed with the package
            // name and a dot, then compared with the full class name. No match leaves the index at
            // -1.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String activityClass = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int clsIdx = -1;
            int len = activityClasses.length;
            for (int i = 0; i < len; ++i) {
                if (activityClass.equals(prefix + activityClasses[i])) {
                    clsIdx = i;
                    break;
                }
            }
            activityIndex = clsIdx;
        }

        // Restore instance state
        boolean wasShowingTrackInfo;
        // A recreated screen restores the track-info dialog state, the refresh flags and the
        // status title.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A saved pending item means metadata was still loading, so the dialog counts as
            // showing for the load-age choice below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can show the spinner again.
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            wasShowingTrackInfo = false;
        }

        // Get the autoplay parameters for the intent
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only an explicit track index from the launching intent triggers autoplay, and only
            // on a fresh start, not when the screen is recreated; autoPlayPending always starts
            // false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is already loading, no second load starts. The flags are recomputed
        // only on a fresh start, and the spinner reappears if an expansion is running.
        if (!Audio584399_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded asynchronously through the manager; any other
            // playlist is built synchronously here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Have refresh option
                needRefreshAction = true;

                // Load the playlist, which is done asynchronously.
                long maxAgeMillis = !showingTrackInfo && !wasShowingTrackInfo
                        ? Audio584399_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L;
                // The manager's default of 24 hours is the maximum playlist timestamp age passed
                // to it; 0 is passed instead while the track-info dialog is being restored.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Playlist not refreshable
                Playlist.Builder builder = new Playlist.Builder(this);
                // Built from the four parallel resource arrays, with the same id that expansions
                // use.
                builder.id = "Audio584399/playlist_1023306_796653_584399";
                builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
                final Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(
                                R.array.Audio584399_track_files),
                        resources.getStringArray(
                                R.array.Audio584399_track_titles),
                        resources.getStringArray(
                                R.array.Audio584399_track_descriptions),
                        resources.getStringArray(
                                R.array.Audio584399_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // The service is normally not connected yet at this point, so autoplay falls to
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment sets both flags from one call.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio584399_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control stream to be the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show the ads
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getSystemService is cast without a null check; only the returned display is checked.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the icon colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the playlist from the named JSON file with the given maximum
        // age; the outcome comes back through PlaylistManagerReceiver.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this,
                Audio584399_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio584399_playlist.json");
        intent.putExtra(EXTRA_MAX_PLAYLIST_TIMESTAMP_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        // Non-expandable playlists need nothing on restart, and they return before the ad reset.
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdHelper.reset();

        // The manager's last recorded status picks the action. EXPANDED expands again, SAVED
        // reloads with the default age, and any other status does nothing.
        PlaylistStatus status = Audio584399_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(Audio584399_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playlist state each time the screen leaves the foreground.
        savePlaybackState();

        refreshPaused = false;
    }

    private void savePlaybackState() {
        // Save the list position
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (playlist != null) {
                        // The player state name and current index go to this activity's private
                        // preferences; commit writes them synchronously.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Track-info fields, refresh flags and the status title are saved so onCreate can rebuild
        // the dialog data and the menu after recreation.
        super.onSaveInstanceState(icicle);
        if (pendingTrackItem != null) {
            icicle.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        icicle.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        icicle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        icicle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        icicle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        icicle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        icicle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        icicle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        icicle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        icicle.putBoolean(STATE_START_PROGRESS_WHEN_READY, refreshInProgress);
        icicle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        icicle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        icicle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks refresh as paused while state is retained across a configuration change; onPause
        // clears the mark.
        refreshPaused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private void applyThemeColors(int toolbarItemColor) {
        // With -1, the normal colour becomes the contrast colour of the toolbar theme's primary;
        // when the theme attribute is missing, the previous normal colour stays. The active colour
        // starts equal to it and becomes the secondary colour of that primary once the attribute
        // resolves.
        if (toolbarItemColor == -1) {
            int toolbarThemeId = ThemeUtils
                    .getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int appColorPrimary = ThemeUtils
                        .getThemeColor(this, toolbarThemeId);
                toolbarItemColor = ThemeUtils.getContrastColor(appColorPrimary);
                normalIconColor = toolbarItemColor;
            }
        } else {
            normalIconColor = toolbarItemColor;
        }
        activeIconColor = normalIconColor;
        // The theme attribute is looked up again here, so the active colour is computed in both
        // the -1 and the explicit case.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int appColorPrimary = ThemeUtils.getThemeColor(this, toolbarThemeId);
            activeIconColor = ThemeUtils.getSecondaryColor(appColorPrimary, normalIconColor);
        }

        // Transport buttons and texts take the normal colour, and shuffle and repeat take the
        // active one; updateModeIndicators later recolours those two according to mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalIconColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(normalIconColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced onto the toolbar with its icon or removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(
                        R.drawable.ic_share_black_24dp
                );
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeps the refresh item when it is needed and shows any spinner requested before the
            // item existed. Otherwise the item is dropped and refreshMenuItem is cleared, so the
            // spinner helpers only record requests.
            refreshMenuItem = menu.findItem(R.id
                    .refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id
                    .refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads ads into the same content container onCreate uses.
        super.onDelayedAdLoad();
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled, and the references to the pending item and the
        // service are dropped before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle shuffle mode and repeat mode menu items
        MenuItem shuffleMenuItem = menu
                .findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the saved shuffle mode.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(shuffleItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu
                .findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatItemId;
                // Maps the saved repeat mode to its submenu entry; any unmapped mode checks the
                // off entry.
                switch (repeatMode) {
                    case OFF:
                        repeatItemId =
                                R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId =
                                R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId =
                                R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId =
                                R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(repeatItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave handled false, so the item also goes to
        // super.onOptionsItemSelected and the method returns that call's result. Repeat choices
        // are consumed only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the forced expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service its own stop action; without a service the item is still
                    // reported as handled.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Message order: the listening_to text for the service's now-playing title, then a
                // space and the current item's URI when it is shareable. Example: now playing T
                // with shareable URI U gives the formatted listening_to for T, a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(
                            R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described
                    // instead.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If there's no track, put in the activity name
                if (message.length() == 0) {
                    // Empty only when neither source produced any text; the activity's display
                    // name is used then.
                    message = getString(R.string.listening_to,
                            ActivityNames.getName(this, activityIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    private String buildNowPlayingText(
            AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are present, appends the URI
        // when it is shareable, and falls back to the bare URI when there is no title. Example:
        // title T, album A, no artist, year Y gives "T (A, Y)". The result is always wrapped in
        // listening_to, even when the inner text is empty.
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title =
                                    title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title =
                                    title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else if (item.uri != null
                    && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the permission itself is checked and
        // resultCode is not consulted. When it is granted the stashed request continues; otherwise
        // the stash is dropped. super runs for every request code.
        switch (requestCode) {
            case REQ_ID_CHANGE_WRITE_SETTINGS:
                // Returning from the system settings screen for the write settings permission
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        // Set the sound that we meant to when write settings was required
                        setRingtoneWithPermission(
                                pendingPermissionRequest,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // didn't exist before M
        }
    }

    @Override
    protected void onStart() {
        // Binds the playback and cache services, registers the three receivers, and draws the
        // controls. The service is usually not connected yet, so the controls show the stopped
        // state until onServiceConnected refreshes them. onStop undoes each step.
        super.onStart();

        // bind playback service
        playerType = PodcastPreferences.getPlaybackType(this);
        // Binds once per start, and the requested flag stops a second bind while an earlier one is
        // still connecting. The player type extra is sent as 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent(ACTION_START, null, this,
                    AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started before binding, so it keeps running after onStop unbinds.
        // Both calls happen on every onStart, matching the unconditional unbind in onStop.
        Intent cacheIntent = new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // setup broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    RINGTONE_SET);
            intentFilter.addAction(RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(
                    PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistFilter);
        }

        // Set the display states of playback controls
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds, unregisters the receivers, and drops the cached views.
        super.onStop();

        // Save the latest playlist state
        if (playlistExpandable && !Audio584399_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind playback service
        if (serviceBound) {
            // The playback unbind and the flag reset happen only after a completed connection.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Always unbound, since onStart always binds it.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // remove broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        // Clears any spinner and any remembered spinner request.
        hideRefreshProgress();
    }

    private void resetSeekBar() {
        // Zeroes the bar and the elapsed time, looking the bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarIconColor) {
        // -1 means no background colour was found, and the controls are left unpainted. The icon
        // colour goes to applyThemeColors, where -1 means derive it.
        if (toolbarBackgroundColor != -1) {
            themeColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(toolbarIconColor);
    }

    // --- PLAYER ACTIONS ---

    @Override
    public void onClick(View view) {
        // Routes each control by view id; a null view is ignored.
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always pushes this screen's playlist to the service, then starts at its
                    // current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass()
                    );
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(
                            EXTRA_TRACK_INDEX,
                            pos);
                    intent.putExtra(
                            EXTRA_PLAYER_TYPE,
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise they just move this list's current index and repaint the rows, or show
                // a toast when there is no playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getRewindAction(),
                            null, this,
                            audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter
                            listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getSkipAction(),
                            null, this,
                            audioService.getClass())
                    );
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter
                            listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, each
                // with its own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Context menu code
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu, and the group id
        // carries the action; an id of -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    // Ringtone, notification and alarm share one path: the sound is set at once
                    // when settings are writable; otherwise that permission is requested first,
                    // with the action and position stashed.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_ID_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQ_ID_PERMISSION_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_ID_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQ_ID_PERMISSION_NOTIFICATION,
                                    position);
                        }
                        return true;
                    }
                    break;
                case MENU_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_ID_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQ_ID_PERMISSION_ALARM, position);
                        }
                        return true;
                    }
                    break;

                case MENU_SHARE:
                    // Shares the formatted description of the tapped track; toasts report a
                    // missing playlist or track.
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String message = buildNowPlayingText(track);
                                // If there's no track, put in the activity name
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityNames.getName(this,
                                                    activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case MENU_TRACK_INFO:
                    // Stashes the track and shows the progress dialog; onPrepareDialog then starts
                    // the metadata load for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_PLAY_AND_DOWNLOAD:
                    // Only downloadable non-stream tracks qualify. A PendingIntent that plays the
                    // track from this playlist is handed to the cache service to fire after the
                    // download. It carries the playlist id, the manager's action prefix, the
                    // title, and a second PendingIntent that reloads the playlist.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntents whose intents differ only in extras would otherwise
                            // resolve to an existing one.
                            int requestCode = IdGenerator.nextId();
                            Playlist targetPlaylist = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent(ACTION_PLAY, null,
                                    this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (targetPlaylist != null) {
                                playIntent
                                        .putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio584399_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, trackTitle);
                            }
                            Intent loadIntent = Audio584399_PlaylistManager
                                    .createLoadIntent(this, "Audio584399_playlist.json");

                            playIntent
                                    .putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                            PendingIntent.getService(
                                                    this,
                                                    IdGenerator.nextId(), loadIntent,
                                                    0));
                            PendingIntent playPending = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            // Without a bound cache service, the same download-and-autoplay
                            // request is sent by intent.
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, playPending);
                                } else {
                                    // No cache service connected so start it with a download request
                                    Intent playDownloadIntent = new Intent(
                                            ACTION_CACHE_DOWNLOAD,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    playDownloadIntent.putExtra(
                                            EXTRA_FROM_URI,
                                            track.uri);

                                    playDownloadIntent.putExtra(EXTRA_AUTOPLAY,
                                            true);

                                    playDownloadIntent.putExtra(
                                            EXTRA_AUTOPLAY_INTENT, playPending);

                                    startService(playDownloadIntent);
                                }
                                return true;
                            }
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case MENU_PLAY:
                case MENU_PLAY_SELECT_FROM_LIST:
                    playTrack(position);
                    return true;

                case MENU_CACHE:
                    // Downloads a downloadable non-stream track through the bound service or,
                    // without one, by intent with autoplay off.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            if (audioCacheService != null) {
                                // Use the cache service to download
                                audioCacheService.downloadUri(track.uri);
                            } else {
                                // No cache service connected so start it with a download request
                                Intent cacheIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        EXTRA_FROM_URI,
                                        track.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case MENU_CACHE_DELETE:
                    // Deletes the cached copy through the bound service, or by intent when none is
                    // bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                // Use the cache service to delete
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                // No cache service connected so start it with a delete request
                                Intent cacheIntent = new Intent(
                                        ACTION_CACHE_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        EXTRA_FROM_URI,
                                        track.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case MENU_CACHE_CANCEL:
                    // Needs the bound cache service, and cancels only while its cache map says the
                    // track is QUEUED or DOWNLOADING. The request goes to FileDownloader with the
                    // current time and the current cache file name.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Cancel the download
                            AudioCacheService cacheService = audioCacheService;
                            String fromUri = track.uri;
                            if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.Status stat = cacheService.cacheMap.getStatus(fromUri);
                                if (stat == CacheItem.Status.QUEUED
                                        || stat == CacheItem.Status.DOWNLOADING) {
                                    // Pass to FileDownloader to cancel
                                    Intent cancelIntent = new Intent(
                                            ACTION_DOWNLOAD_CANCEL, null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            EXTRA_FROM_URI,
                                            fromUri);
                                    cancelIntent.putExtra(
                                            EXTRA_TIMESTAMP,
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            EXTRA_AUDIO_CACHE_FILENAME,
                                            cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case MENU_CACHE_RESET:
                    // The current track of the playing playlist is seeked to 0 and its stored
                    // cache position cleared; any other track only has its stored position
                    // cleared. The rows are repainted when either happened.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentTrack(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist
                                    .getItemUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter
                                    listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_PAUSE:
                    // Pause and stop apply only to the track the service is currently playing from
                    // this playlist, and both clear the resume position first.
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass()
                        );
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass()
                        );
                        startService(stopIntent);
                        return true;
                    }
                    break;
                default:
                    // Unknown groups are passed to the superclass.
                    return super.onContextItemSelected(item);
            }
            // Known groups that break out of the switch still report the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Moves this playlist's current index. Then, when the adapter has an item at that position and
     * the service exists, it pushes the playlist and starts playback at that index. Without the
     * service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is looked up in the adapter's playlist, which the code keeps pointed at the
        // same playlist this screen holds.
        AudioItem item = listAdapter != null
                ? (listAdapter.playlist != null ? listAdapter.playlist.getItem(position) : null)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnStart(false);

            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass()
            );
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(playIntent);

            // Cleared so the next title write looks the view up again.
            trackTitleView = null;

            // Binds if not yet bound, reusing the play intent; otherwise it refreshes the controls
            // at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reads the mode from the player preferences, defaulting to SEQUENTIAL; an unknown stored name
     * makes valueOf throw. Because valueOf either returns a constant or throws, the fallback chain
     * below runs only when prefs is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Check if we've saved a playlist mode
        SharedPreferences prefs = getPreferencesForPlayer();
        if (prefs != null) {
            String mode = prefs.getString(
                    PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService
                        .getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as the shuffle getter, with OFF as the stored default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Check if we've saved a repeat mode
        SharedPreferences prefs = getPreferencesForPlayer();
        if (prefs != null) {
            String mode = prefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode =
                    Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode =
                        audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A fixed file name rather than getPreferences, so every screen that opens this file shares
     * the same shuffle and repeat modes.
     */
    private SharedPreferences getPreferencesForPlayer() {
        return getSharedPreferences("com.lorralio.najwakaram.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only with a service and a playlist that matches the service's; most playback UI changes
     * are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Both indicators come from the saved modes, not from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Needs writable external storage, so MEDIA_MOUNTED passes and read-only fails. Streams are
     * refused, and so is a ringtone on a device without telephony. A valid track goes to
     * SetRingtoneService with its folder and type. Every failure shows a toast.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            int msgId;
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        msgId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this,
                                getString(msgId,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        msgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // We have a valid track so set the ringtone
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                    ringtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    ringtoneIntent.putExtra(EXTRA_RINGTONE_TYPE,
                            ringtoneType);
                    startService(ringtoneIntent);
                    return;
                } else {
                    msgId =
                            R.string.error_could_not_get_selected_item;
                }
            } else {
                msgId =
                        R.string.error_no_playlist;
            }
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the repeat mode and saves it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist, the indicator and the player preferences,
        // and commit writes it synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the new setting into the preferences
        SharedPreferences prefs = getPreferencesForPlayer();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast message if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode, reshuffles the playlists and saves the mode in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // SHUFFLE reshuffles this playlist; SEQUENTIAL only changes the mode and leaves the
        // shuffle order as it is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Now change the one playing
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOrderCopied = false;
                // The service's list copies this list's shuffle order when the service list is
                // empty or the sizes agree, so both follow the same order; otherwise it reshuffles
                // itself. Example: an order of 10 against a service list of 12 makes the service
                // shuffle on its own.
                if (playlist != null
                        && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size()
                        == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder
                            = new ArrayList<>(playlist.shuffleOrder);
                    shuffleOrderCopied = true;
                }
                if (!shuffleOrderCopied) {
                    // Copying from source wasn't possible
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new setting into the preferences
        SharedPreferences prefs = getPreferencesForPlayer();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE,
                        shuffleMode.name());
                editor.commit();
            }
        }

        // Show the toast message if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores empty text, creates the shared toast once, and afterwards only swaps its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the active colour. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending in the normal colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            ));
                    repeatImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatImage.setColorFilter(
                            ThemeUtils
                                    .getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps whatever icon it already has; the other modes
     * set the shuffle icon in the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stashes the action and track, then explains the request. OK opens the system write-settings
     * screen for this package; Cancel, any other button or dismissal drops the stash. The settings
     * result returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestAction, final int position) {
        pendingPermissionRequest = requestAction;
        pendingPermissionTrack = position;

        // Ask the user to allow the app to modify system settings.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this package so the system screen opens at this app's
                                // own entry.
                                grantIntent.setData(Uri.parse("package:com.lorralio.najwakaram"));
                                // The result is handled in onActivityResult
                                startActivityForResult(grantIntent,
                                        REQ_ID_CHANGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone chain, once settings are writable. It checks the storage write
     * permission and asks for it if needed, with a rationale dialog first when the platform says
     * one should be shown. When the permission is already held, it sets the sound at once and
     * clears the stash.
     */
    private void setRingtoneWithPermission(int permissionAction, int position) {
        // Stash the request number and the track number for when our request is processed.
        pendingPermissionRequest = permissionAction;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have WRITE_EXTERNAL_STORAGE permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission again.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // where it still holds the stashed action.
                                        ActivityCompat.requestPermissions(
                                                Audio584399.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionAction);
            return;
        }
        // We already have permission to write files, so set the ringtone type now
        switch (permissionAction) {
            case REQ_ID_PERMISSION_RINGTONE:
                setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_ID_PERMISSION_NOTIFICATION:
                setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ID_PERMISSION_ALARM:
                setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clear the pending state
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on the button id; the cancel listener
        // covers back-press or outside-touch dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used here have names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes equal the permission action ids, so each code maps straight to its
        // ringtone type and uses the stashed track. An empty result array, as from an interrupted
        // request, counts as denial. The stash is cleared in every case.
        switch (requestCode) {
            case REQ_ID_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_ID_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ID_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the activity creates each id once and calls onPrepareDialog before
        // every show, until removeDialog discards it.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The contents are populated in onPrepareDialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(
                                R.layout.audio_track_info,
                                null);

                // Closing with OK or cancelling clears showingTrackInfo, so saved state records
                // the dialog as closed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // Create a dialog that shows a progress spinner
                ProgressDialog progress = new ProgressDialog(this);
                // Indeterminate spinner. Cancelling it while a task runs cancels the task, forgets
                // the track and removes the dialog, so the next show builds a fresh one.
                progress
                        .setMessage(getString(
                                R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(
                                            DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track-info dialog from the stored fields or, for the progress dialog, starts
        // the metadata load that suits pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and hidden otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    // Populate the fields
                    TextView title = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistTitleView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll offset is applied in a posted runnable, so it runs after
                            // the scroll view has laid out its new text.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the loader. Streams fetch online metadata unless the URI equals
                // lastBadHtml, in which case the dialog opens with empty metadata. Assets are
                // opened through getAssets, and other tracks are read as files. Each started task
                // is kept in pendingTask so it can be cancelled.
                final AudioItem pending = pendingTrackItem;
                if (pending != null) {
                    if (pending.type.isStream()) {
                        // Only fetch the stream metadata if it's not the page that failed last time
                        if (isNewHtml(pending.uri)) {
                            MetadataLoader.MetadataReceiver receiver =
                                    new StreamTrackInfoReceiver(this, pending);
                            OnlineMetadataTask onlineTask = new OnlineMetadataTask(receiver);
                            pendingTask = onlineTask;
                            onlineTask.execute(new String[]{pending.uri});
                            return;
                        }
                        showTrackInfo(pending, StreamMetadata.empty());
                        return;
                    }
                    MetadataLoader.OfflineMetadataReceiver offlineReceiver =
                            new OfflineTrackInfoReceiver(this, pending);

                    if (pending.isAsset()) {
                        // The pending track is an asset file
                        AssetMetadataTask assetTask = new AssetMetadataTask(offlineReceiver);
                        pendingTask = assetTask;
                        try {
                            String filename = pending.uri;
                            // The asset path is folder/uri when the playlist has a folder,
                            // otherwise the uri alone. An asset that cannot be opened closes the
                            // spinner with the failure toast.
                            String assetPath = playlist != null ? playlist.folder : null;
                            String path = assetPath != null && !"".equals(assetPath)
                                    ? assetPath + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A failed open clears the pending state and posts ShowTrackInfoError
                            // instead of starting a task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoError(this));
                            }
                            return;
                        }
                    }
                    // The pending track is a file in the filesystem
                    FileMetadataTask fileTask = new FileMetadataTask(offlineReceiver);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{pending.uri});
                    return;
                }
                // No pending track so close the progress dialog
                if (handler != null) {
                    // With no pending track, the spinner is removed in a posted runnable, after
                    // this prepare call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Clears the pending state at once, then swaps the dialogs on the main handler: the spinner
     * goes, the fields are filled, the scroll resets to the top and the info dialog opens.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFields(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void setTrackInfoFields(
            AudioItem item,
            StreamMetadata result) {
        // Null or empty metadata uses the item title and blank stream text. Otherwise the song
        // title is appended after two line breaks, and the stream text lists online state, current
        // and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
        // year are always blank, and the description comes from the item.
        if (result == null || result == StreamMetadata.empty()) {
            // No stream metadata
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Format the stream metadata
            String eol = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + eol + eol + result.getSongTitle()
                    : item.title;
            // Any non-zero stream status reads as online.
            String connectionState = result.streamStatus != 0 ?
                    getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            connectionState += eol + getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners)
            );
            connectionState += eol + getString(
                    R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)
            );
            connectionState += eol + getString(
                    R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)
            );
            connectionState += eol + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
            trackInfoShoutcast = connectionState;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String fromUrl) {
        // A null URL is never new; any other URL is new unless it equals the one stored in
        // lastBadHtml.
        return fromUrl != null
                && !fromUrl.equals(
                lastBadHtml);
    }

    // --- FILE CACHING ---

    /**
     * Checks that the given cached file exists in the file system.
     *
     * @return True if the cache service is connected and the named file exists.
     */
    static boolean cacheFileExists(Audio584399 activity, String filename) {
        // Static with an explicit activity so the background task can call it. The path comes from
        // the cache service, and a missing service or an empty name counts as absent.
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Context-menu group ids: the group picks the action in onContextItemSelected, while the item
     * id carries the track position.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_AND_DOWNLOAD = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CACHE_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_SELECT_FROM_LIST = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CACHE_RESET = 18;
    private static final int MENU_CACHE_DELETE = 19;

    /**
     * Intent actions this screen sends to the playback, playlist-manager, cache and downloader
     * services.
     */
    private static final String ACTION_PLAY = "com.lorralio.najwakaram.audio.action.PLAY";
    private static final String ACTION_START = "com.lorralio.najwakaram.audio.action.START";
    private static final String ACTION_EXPAND_PLAYLIST = "com.lorralio.najwakaram.Audio584399.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "com.lorralio.najwakaram.Audio584399.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.lorralio.najwakaram.Audio584399.PlaylistManager.action.SAVE";
    private static final String ACTION_CACHE_DOWNLOAD = "com.lorralio.najwakaram.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.lorralio.najwakaram.AudioCache.action.DELETE";
    private static final String ACTION_CACHE_START = "com.lorralio.najwakaram.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD_CANCEL = "com.lorralio.najwakaram.FileDownloader.action.CANCEL";

    /**
     * Actions AudioServiceReceiver is registered for.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.lorralio.najwakaram.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorralio.najwakaram.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.lorralio.najwakaram.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lorralio.najwakaram.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lorralio.najwakaram.broadcast.ERROR";

    /**
     * Package-visible actions SetRingtoneReceiver is registered for.
     */
    static final String RINGTONE_SET = "com.lorralio.najwakaram.SetRingtoneService.RINGTONE_SET";
    static final String RINGTONE_ERROR = "com.lorralio.najwakaram.SetRingtoneService.ERROR";

    /**
     * Actions PlaylistManagerReceiver is registered for.
     */
    private static final String PLAYLIST_LOADED = "com.lorralio.najwakaram.Audio584399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.lorralio.najwakaram.Audio584399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.lorralio.najwakaram.Audio584399.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.lorralio.najwakaram.Audio584399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.lorralio.najwakaram.Audio584399.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for playlist-manager intents and broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.lorralio.najwakaram.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_TIMESTAMP_AGE_MILLISECS = "com.lorralio.najwakaram.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorralio.najwakaram.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorralio.najwakaram.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.lorralio.najwakaram.PlaylistManager.extra.STATUS";

    /**
     * Extra keys shared with the playback, cache and downloader services.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.lorralio.najwakaram.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorralio.najwakaram.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.lorralio.najwakaram.extra.TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lorralio.najwakaram.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYER_TYPE = "com.lorralio.najwakaram.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.lorralio.najwakaram.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.lorralio.najwakaram.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lorralio.najwakaram.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lorralio.najwakaram.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.lorralio.najwakaram.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorralio.najwakaram.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_CACHE_FILENAME = "com.lorralio.najwakaram.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lorralio.najwakaram.extra.MERGE_AND_DELETE";
    private static final String EXTRA_STATE = "com.lorralio.najwakaram.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.lorralio.najwakaram.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.lorralio.najwakaram.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lorralio.najwakaram.extra.ERROR_MESSAGE";

    /**
     * Package-visible extra keys for SetRingtoneService intents.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.lorralio.najwakaram.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_AUDIO_ITEM = "com.lorralio.najwakaram.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_RINGTONE_TYPE = "com.lorralio.najwakaram.SetRingtoneService.RINGTONE_TYPE";

    /**
     * The first three keys live in this activity's private preferences; the two mode keys live in
     * the shared player preferences file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Instance-state keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * The three ringtone codes serve both as action selectors and as permission request codes; the
     * write-settings code identifies the system settings result.
     */
    private static final int REQ_ID_PERMISSION_RINGTONE = 1;
    private static final int REQ_ID_PERMISSION_NOTIFICATION = 2;
    private static final int REQ_ID_PERMISSION_ALARM = 3;
    private static final int REQ_ID_CHANGE_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Track-info dialog content and scroll offset, kept in fields so the dialog can be refilled on
     * prepare and restored after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is loading and the loader doing it; both are cleared when the info is
     * shown, when an asset fails to open, or when the spinner is cancelled.
     */
    AudioItem pendingTrackItem;
    MetadataLoader pendingTask;
    /**
     * URL compared by isNewHtml to skip a repeat online fetch. It is volatile, so a write from any
     * thread is visible to isNewHtml.
     */
    volatile String lastBadHtml;

    private void showRefreshProgress() {
        // With the refresh item present, the spinner replaces it and the request is cleared;
        // without the item, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        // Restores the plain refresh item and drops any remembered request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private void startTitleBlink() {
        // The first tick is posted after one interval, and the running flag prevents posting a
        // second chain while one is active.
        if (titleBlinker != null) {
            BlinkController blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink() {
        // Removes pending ticks and leaves the view visible. When the elapsed-time view has not
        // been found yet, it does nothing at all, so the running flag stays as it was.
        if (titleBlinker != null && nowPlayingView != null) {
            BlinkController blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;
            nowPlayingView.setVisibility(View.VISIBLE);
        }
    }

}
