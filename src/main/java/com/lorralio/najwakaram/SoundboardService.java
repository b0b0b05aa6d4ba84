/*
 * Audio playback service that maps intent action strings onto the playback requests of its
 * AudioService base. onStartCommand is the entry point: the actions returned by the get*Action
 * methods, plus three literal actions, dispatch to process* methods. The becoming-noisy receiver
 * registered in onCreate feeds a pause intent into that same method directly. Audio focus goes
 * through audioFocusHelper, with a cached AudioFocusRequest on Android O and later and the music
 * stream before that, and focusState records the outcome. Once the player is prepared, the service
 * marks itself playing, updates its notification and moves to the foreground.
 */
package com.lorralio.najwakaram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * Turns the becoming-noisy broadcast, sent for example when headphones are unplugged, into a
     * pause request by calling onStartCommand directly instead of starting the service.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.lorralio.najwakaram.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.lorralio.najwakaram.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final void processPlayRequest(Intent intent) {
        // restart from the beginning when already playing
        if (state == PlaybackState.Playing &&
                player != null &&
                player.supports(MediaControls.Action.SEEK_TO))
            player.seekTo(0);
        // When nothing is playing, or the player cannot seek, the request goes to the base class
        // unchanged.
        super.processPlayRequest(intent);
    }

    /**
     * Metadata updates are ignored, and onUrlChanged below is likewise empty.
     */
    @Override
    protected final void updateMetadata(String name, long duration) {
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getStartMode() {
        // Not sticky: after the system kills the service it is not recreated unless start intents
        // are pending; onStartCommand returns the same value.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    public final String getPlayAction() {
        return "com.lorralio.najwakaram.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.lorralio.najwakaram.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.lorralio.najwakaram.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.lorralio.najwakaram.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.lorralio.najwakaram.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, because abandoning focus on Android O and later needs the same
        // request object that was used to request it. It asks for transient focus that allows
        // ducking, accepts delayed grants and pauses instead of ducking.
        if (this.audioFocusRequest == null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }

        return this.audioFocusRequest;
    }

    @Override
    final void giveUpAudioFocus() {
        // focusState becomes NO_FOCUS only when the helper reports that the abandon succeeded;
        // older releases use the stream-based call because AudioFocusRequest needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else if (focusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context; any failure is swallowed.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister for audio noisy
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch swallows.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        // The notification text is the title followed by the localized playing label in
        // parentheses.
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        setUpAsForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Each action is compared with the constant first, so a null action matches nothing; a
            // null intent skips dispatch entirely.
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(true);
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            } else if ("com.lorralio.najwakaram.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.lorralio.najwakaram.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.lorralio.najwakaram.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * These playback lifecycle hooks and the ones below do nothing.
     */
    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes FOCUSED only when the helper reports the request granted; a
            // service that already holds focus does not ask again.
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

}
