package com.lorralio.najwakaram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist. Clients bind to hand it a playlist and read its state, and start
 * it with the play, pause, stop, skip and rewind actions. Every change is sent as a local
 * broadcast: the state by name, the now-playing text, seek positions, track changes and errors.
 * The notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION_PLAY = "com.lorralio.najwakaram.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lorralio.najwakaram.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lorralio.najwakaram.audio.action.STOP";
    private static final String ACTION_SKIP = "com.lorralio.najwakaram.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.lorralio.najwakaram.audio.action.REWIND";

    private static final String BROADCAST_STATE_CHANGED = "com.lorralio.najwakaram.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorralio.najwakaram.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.lorralio.najwakaram.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lorralio.najwakaram.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lorralio.najwakaram.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.lorralio.najwakaram.extra.TRACK_INDEX";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.lorralio.najwakaram.extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String EXTRA_STATE = "com.lorralio.najwakaram.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.lorralio.najwakaram.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.lorralio.najwakaram.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lorralio.najwakaram.extra.ERROR_MESSAGE";
    private static final String EXTRA_TITLE = "com.lorralio.najwakaram.extra.TITLE";
    private static final String EXTRA_DURATION = "com.lorralio.najwakaram.extra.DURATION";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The volume while another app holds the focus but lets this one duck.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * The services between onCreate and onDestroy, which playlistLoaded and playlistExpanded hand
     * new playlists to. Only the main thread reads or changes it.
     */
    private static final List<AudioService> runningServices = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    PlaybackState state = PlaybackState.Stopped;
    /**
     * The player of the current track from the start of preparing until it is released; null
     * while stopped.
     */
    MediaControls player;
    AudioFocusHelper audioFocusHelper;
    FocusState focusState = FocusState.NO_FOCUS;

    /**
     * Where the next track to start begins, in milliseconds, when resumeOnStart is set.
     */
    int resumePosition;
    private boolean resumeOnStart;

    private Playlist playlist;
    /**
     * The track the player holds or last held; it can differ from the playlist's current track
     * after the playlist moved without playing.
     */
    private AudioItem currentItem;
    private String notificationText = "";
    private AudioFocusRequest focusRequest;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hands a playlist the playlist manager loaded to the running services.
     */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands a playlist the playlist manager expanded to the running services.
     */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager calls from its worker thread, so the playlist is passed on on the main thread.
     */
    private static void handOver(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : runningServices) {
                    service.replacePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes a newer copy of the playlist the service holds. Unless stopped, the copy's current
     * index is moved to the track the service is on, so playback goes on from there. A playlist
     * that does not match the one held is ignored.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if (playlist == null || playlist == newPlaylist || !playlist.matches(newPlaylist)) {
            return;
        }
        if (state != PlaybackState.Stopped) {
            int size = newPlaylist.size();
            for (int i = 0; i < size; i++) {
                if (AudioItem.isSameTrack(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        setPlaylist(newPlaylist);
    }

    // --- SERVICE LIFECYCLE ---

    @Override
    public void onCreate() {
        super.onCreate();
        runningServices.add(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        runningServices.remove(this);
        setState(PlaybackState.Stopped);
        giveUpAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * A null intent, as after a sticky restart, and an unknown action do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            }
        }
        return getStartMode();
    }

    /**
     * The value onStartCommand returns: STICKY, so the system restarts a music service it had to
     * kill.
     */
    int getStartMode() {
        return START_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // --- REQUESTS ---

    /**
     * Plays the track at the intent's track index, or the playlist's current track when the
     * intent names none; with no current track the playlist's first in play order. The track
     * being played goes on, a paused one resumes, any other track starts from its beginning.
     */
    void processPlayRequest(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        tryToGetAudioFocus();
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (state == PlaybackState.Stopped || !AudioItem.isSameTrack(item, currentItem)) {
            playItem(item);
        } else if (state == PlaybackState.Paused) {
            setState(PlaybackState.Playing);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            setUpAsForeground();
        }
    }

    /**
     * Pauses the track that plays. A request while stopped re-sends the Stopped state, so a
     * control that still offers pause shows play again, unless ignoreIfStopped is set.
     */
    void processPauseRequest(boolean ignoreIfStopped) {
        if (state == PlaybackState.Playing) {
            setState(PlaybackState.Paused);
            stopForeground(true);
        } else if (state == PlaybackState.Stopped && !ignoreIfStopped) {
            sendState();
        }
    }

    void processPauseIfPlayingRequest() {
        if (state == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (state == PlaybackState.Paused) {
            processPlayRequest(intent);
        }
    }

    /**
     * Stops and releases the player, gives up the focus and ends the started service; a bound
     * service stays until its clients unbind.
     */
    void processStopRequest() {
        setState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopSelf();
    }

    /**
     * Moves to the next track in play order. At the end of the list, with no next track, nothing
     * changes.
     */
    void processSkipRequest() {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1) {
            playMovedTrack();
        }
    }

    /**
     * Moves to the previous track in play order. At the start of the list, with no previous
     * track, nothing changes.
     */
    void processRewindRequest() {
        if (playlist != null && playlist.previous() != -1) {
            playMovedTrack();
        }
    }

    /**
     * Plays the track the playlist moved to, unless stopped; while stopped only the state is sent
     * again, so the clients' lists show the new current track.
     */
    private void playMovedTrack() {
        if (state == PlaybackState.Stopped) {
            sendState();
        } else {
            tryToGetAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the stream at the intent's data URL, outside the playlist.
     */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        tryToGetAudioFocus();
        onUrlChanged(url);
        playItem(new AudioItem(null, null, url, AudioItem.Type.STREAM));
    }

    // --- PLAYER ---

    /**
     * Releases the player of the track before, then prepares the item's player. An asset is read
     * from the playlist folder when the playlist has one; other tracks by their URI. Playback
     * starts in onPrepared. A track that cannot be opened stops the service with an error.
     */
    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            mediaPlayer.release();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_playing_track, getTitle()));
            return;
        }
        player = new MediaPlayerControls(mediaPlayer, item.type != null && item.type.isStream());
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getNowPlayingText());
        mediaPlayer.prepareAsync();
    }

    /**
     * Starts the prepared track: setState starts the player.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        updateMetadata(getTitle(), getDuration());
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        setUpAsForeground();
    }

    /**
     * Goes on by the playlist's repeat and shuffle modes; at the end of the list with repeat off
     * the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && currentItem != null
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != -1) {
            playItem(playlist.getCurrentItem());
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_playing_track, getTitle()));
        return true;
    }

    /**
     * Sets the state and moves the player into it: Playing starts it, Paused pauses it, Stopped
     * releases it. Then the state is broadcast and written to the playlist for its rows.
     */
    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        switch (newState) {
            case Playing:
                configAndStartMediaPlayer();
                onPlaybackStarted();
                break;
            case Paused:
                if (player != null) {
                    player.pause();
                }
                onPlaybackPaused();
                break;
            case Stopped:
                releasePlayer();
                stopForeground(true);
                onPlaybackStopped();
                break;
            default:
                break;
        }
        sendState();
    }

    /**
     * Plays at the volume the focus allows: without focus the player is paused but the state
     * stays Playing, so it resumes when the focus comes back. A pending resume position is sought
     * first.
     */
    private void configAndStartMediaPlayer() {
        if (player == null) {
            return;
        }
        if (focusState == FocusState.NO_FOCUS) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        player.setVolume(focusState == FocusState.NO_FOCUS_CAN_DUCK ? DUCK_VOLUME : 1.0f);
        if (resumeOnStart) {
            resumeOnStart = false;
            if (resumePosition > 0 && player.supports(MediaControls.Action.SEEK_TO)) {
                player.seekTo(resumePosition);
            }
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            onPlaybackReleased();
        }
    }

    public void seekTo(int position) {
        if (isPrepared() && player.supports(MediaControls.Action.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // --- HOOKS FOR SUBCLASSES ---

    /**
     * Called when a prepared track starts with its title and duration in milliseconds; sends the
     * track change.
     */
    protected void updateMetadata(String name, long duration) {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TITLE, name);
        intent.putExtra(EXTRA_DURATION, duration);
        broadcastManager.sendBroadcast(intent);
    }

    protected void onUrlChanged(String url) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackReleased() {
    }

    // --- AUDIO FOCUS ---

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so abandonFocus receives the request requestFocus was given.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

    void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else if (focusState == FocusState.FOCUSED && audioFocusHelper != null
                && audioFocusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    void onGainedAudioFocus() {
        focusState = FocusState.FOCUSED;
        if (state == PlaybackState.Playing) {
            configAndStartMediaPlayer();
        }
    }

    void onLostAudioFocus(boolean canDuck) {
        focusState = canDuck ? FocusState.NO_FOCUS_CAN_DUCK : FocusState.NO_FOCUS;
        if (state == PlaybackState.Playing) {
            configAndStartMediaPlayer();
        }
    }

    // --- NOTIFICATION ---

    int getNotificationId() {
        return R.id.audio_playback_notification;
    }

    void updateNotification(String text) {
        notificationText = text;
        notificationManager.notify(getNotificationId(), buildNotification());
    }

    void setUpAsForeground() {
        startForeground(getNotificationId(), buildNotification());
    }

    /**
     * A tap opens the playlist's activity, marked as coming from the notification.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
        }
        return builder.build();
    }

    // --- BROADCASTS ---

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendState() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // --- STATE FOR CLIENTS ---

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the service's state for its rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URI when it has none; empty with no track.
     */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * The title line's text: the track's title, or the no-track message.
     */
    public String getNowPlayingText() {
        String title = getTitle();
        return title.length() > 0 ? title : getString(R.string.no_track);
    }

    /**
     * True once the track is prepared, while it plays or is paused.
     */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isStream();
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
