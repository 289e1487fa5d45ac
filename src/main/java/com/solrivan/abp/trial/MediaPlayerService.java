/*
 * Runs audiobook playback as an Android service: a bound client loads a book's chapter list
 * through the binder and then drives playback with playChapter, pause, resume and the other calls.
 * Commands from widgets, notifications, media buttons and headset plugs come in as intents, either
 * as start commands or through a registered receiver, and all go through handleAction. Most
 * commands are first offered to registered client callbacks, and the service acts on its own only
 * when no client received them. Book id, chapter map, current chapter, pause source and
 * configuration are shared by the binder, the receivers and the player listeners. setBook must
 * come before playChapter, and every receiver registered in onCreate is unregistered in onDestroy.
 */
package com.solrivan.abp.trial;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.pelmevan.abp.api8.AudioEventHandler;
import com.pelmevan.abp.api8.AudioHandler;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.ds.ActionSource;
import com.solrivan.abp.phone.PhoneListener;
import com.solrivan.abp.utils.Api8Logger;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.MediaPlayerWrapper;
import com.solrivan.abp.utils.Repository;
import com.solrivan.abp.utils.TrialNonTrialUtilities;
import com.solrivan.abp.widgets.MediaAppWidgetProvider;
import com.solrivan.abp.widgets.MediaButtonIntentReceiver;
import com.aocate.media.MediaPlayer;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the started and bound service and the AudioEventHandler that the AudioHandler
 * calls with audio focus changes through handleEvent.
 */
public class MediaPlayerService extends Service implements AudioEventHandler {
    /**
     * Generic action registered in onCreate; intents with this action carry the actual command in
     * the COMMAND_NAME extra instead of in the action.
     */
    public static final String SERVICE_COMMAND = "com.solrivan.abp.command";

    /**
     * Broadcast actions sent by notifyChange, each with the book id, title and author as extras,
     * and also passed to the widget provider.
     */
    public static final String NOTIFICATION_GOING_DOWN = "com.solrivan.abp.goingDown";
    public static final String NOTIFICATION_PLAY_STATE_CHANGED = "com.solrivan.abp.playStateChanged";
    public static final String NOTIFICATION_PLAYBACK_COMPLETE = "com.solrivan.abp.playbackComplete";
    public static final String NOTIFICATION_CONFIGURATION_CHANGED = "com.solrivan.abp.configurationChanged";

    private static final String ON_START_COMMAND = "onStartCommand";
    private static final String ON_RECEIVE = "onReceive";

    /**
     * Extra key matched against the COMMAND_* values in handleAction; a command is recognised when
     * either this extra or the intent action matches, so both forms reach the same branch.
     */
    public static final String COMMAND_NAME = "command";
    public static final String COMMAND_PREVIOUS = "previous";
    public static final String COMMAND_NEXT = "next";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_PLAY = "play";
    public static final String COMMAND_TOGGLE_PAUSE = "togglePause";
    public static final String COMMAND_SMALL_STEP_BACK = "smallStepBack";
    public static final String COMMAND_SMALL_STEP_FORWARD = "smallStepForward";
    public static final String COMMAND_BOOKMARK = "bookmark";

    /**
     * Each action is SERVICE_COMMAND plus a suffix, for example NEXT_ACTION is
     * "com.solrivan.abp.command.next"; all eight are added to the receiver filter in onCreate.
     */
    public static final String PREVIOUS_ACTION = SERVICE_COMMAND + ".previous";
    public static final String NEXT_ACTION = SERVICE_COMMAND + ".next";
    public static final String PAUSE_ACTION = SERVICE_COMMAND + ".pause";
    public static final String PLAY_ACTION = SERVICE_COMMAND + ".play";
    public static final String TOGGLE_PAUSE_ACTION = SERVICE_COMMAND + ".togglepause";
    public static final String SSB_ACTION = SERVICE_COMMAND + ".ssb";
    public static final String SSF_ACTION = SERVICE_COMMAND + ".ssf";
    public static final String BOOKMARK_ACTION = SERVICE_COMMAND + ".bookmark";

    /**
     * Values passed to IRemoteServiceCallback.valueChanged by broadcastNotification; for next,
     * previous, play, pause and toggle, the service acts itself only when no client received the
     * value.
     */
    public static final int PREV_NOTIFICATION = 5011;
    public static final int NEXT_NOTIFICATION = 5010;
    public static final int PAUSE_NOTIFICATION = 5012;
    public static final int TOGGLE_PAUSE_NOTIFICATION = 5013;
    public static final int SSB_NOTIFICATION = 5014;
    public static final int SSF_NOTIFICATION = 5015;
    public static final int BOOKMARK_NOTIFICATION = 5016;
    public static final int PLAY_NOTIFICATION = 5017;
    public static final int AUDIO_FOCUS_PAUSE_NOTIFICATION = 5018;
    public static final int HEADSET_PLUG_PAUSE_NOTIFICATION = 5019;
    public static final int POWER_PLUG_PAUSE_NOTIFICATION = 5020;
    public static final int MEDIA_PLAYER_IS_PLAYING_NOTIFICATION = 5021;


    /**
     * Values that report player outcomes to clients: completion comes from the completion
     * listener, missing and bad files from chapter preparation, and unmounted storage from the
     * storage receiver.
     */
    public static final int PLAYER_COMPLETED_FILE_NOTIFICATION = 5001;
    public static final int PLAYER_MISSING_FILE_NOTIFICATION = 5002;
    public static final int PLAYER_BAD_FILE_NOTIFICATION = 5003;
    public static final int PLAYER_EXTERNAL_STORAGE_UNMOUNTED_NOTIFICATION = 5004;

    /**
     * Set only when the static initializer finds both media button methods by reflection; it also
     * decides whether an AudioHandler is created and whether audio focus is requested and
     * released.
     */
    private static boolean hasApi8 = false;
    private static Method mRegisterMediaButtonEventReceiver;
    private static Method mUnregisterMediaButtonEventReceiver;

    /**
     * Fixed id passed to startForeground, so each call replaces the one ongoing status
     * notification instead of adding another.
     */
    private static final int PLAYBACK_SERVICE_STATUS = 1;

    static {
        // Runs once when the class loads, so hasApi8 is already decided when onCreate reads it.
        initializeRemoteControlRegistrationMethods();
    }

    /**
     * Widget provider used by notifyChange and by the widgetUpdate command to refresh home screen
     * widgets.
     */
    private MediaAppWidgetProvider mAppWidgetProvider = MediaAppWidgetProvider.getInstance();

    /**
     * Replaced by createMediaPlayerWrapper, possibly while a chapter is being prepared when
     * playChapter falls back to the platform player, so code should read this field each time and
     * not keep its own reference.
     */
    private MediaPlayerWrapper mediaPlayer;
    /**
     * Component for MediaButtonIntentReceiver, passed to the reflective register and unregister
     * calls.
     */
    private ComponentName mRemoteControlResponder;
    private AudioManager mAudioManager;
    /**
     * Not reference counted, so a timed acquire replaces any earlier hold and the single release
     * in onDestroy drops it.
     */
    private PowerManager.WakeLock mWakeLock;

    private AudioHandler audioHandler;
    /**
     * Keeps register and unregister from acting twice in a row; set only after a registration ran
     * without an exception.
     */
    private boolean isRemoteControlRegistered = false;

    /**
     * Assigned in startWatchingExternalStorage and unregistered in onDestroy through
     * stopWatchingExternalStorage.
     */
    BroadcastReceiver externalStorageReceiver;

    /**
     * Clients registered through the binder; whether broadcastNotification reaches any of them
     * decides whether the service handles a command itself.
     */
    private final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
    /**
     * Non-null only while registered, which happens only when the configured button receiver
     * priority is positive.
     */
    private MediaButtonIntentReceiver buttonReceiver = null;

    private int audioStream = AudioManager.STREAM_MUSIC;
    /**
     * -1 means no book is loaded; updateNotificationIconMode, notifyChange and the widget update
     * treat any value of 0 or more as a loaded book.
     */
    private int book = -1;
    /**
     * -1 means no speed has been set, so prepareNewFiles falls back to 1.0 for any value of 0 or
     * less.
     */
    private double speed = -1;
    private String title = null;
    private String author = null;
    /**
     * Null when no file is prepared; next, prev and togglePlayPause do nothing with the player
     * while it is null.
     */
    private PlayerChapterData currentChapter = null;
    /**
     * Keyed by PlayerChapterData.index; filled by setBook and cleared by resetBookData.
     */
    private Map<Integer, PlayerChapterData> chapters = new HashMap<Integer, PlayerChapterData>();
    /**
     * Records why playback last stopped, so headset plug-in and audio focus gain resume only a
     * pause they caused themselves.
     */
    private ActionSource pauseSource = ActionSource.USER_ACTION;

    /**
     * Starts as a default instance so its getters work even if reloadConfiguration fails, and is
     * replaced when loading succeeds.
     */
    private Configuration configuration = new Configuration();

    /**
     * Kept as a field because resumePlay writes the play click time and position into it before
     * each play.
     */
    private SeekCompleteListener seekListener = new SeekCompleteListener();

    @Override
    public void onCreate() {
        super.onCreate();
        AudioBookPlayer.setLogging("MediaPlayerService");

        debug("API8 Supported is " + hasApi8);
        if (hasApi8) {
            // A failure here is logged and leaves audioHandler null; every focus call checks for
            // null, so the service then runs without focus handling.
            try {
                audioHandler = new AudioHandler(this, new Api8Logger());
            } catch (Throwable t) {
                error("Failed to start 2.2 and above audio handler: " + t, t);
            }
        }

        debug("Starting MediaPlayerService");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlResponder = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        reloadConfiguration();

        startWatchingExternalStorage();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);

        createMediaPlayerWrapper(configuration.isEnabledSpeedControl());

        // register to action filter to receive notifications
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(SERVICE_COMMAND);
        commandFilter.addAction(TOGGLE_PAUSE_ACTION);
        commandFilter.addAction(PAUSE_ACTION);
        commandFilter.addAction(PLAY_ACTION);
        commandFilter.addAction(NEXT_ACTION);
        commandFilter.addAction(PREVIOUS_ACTION);
        commandFilter.addAction(SSB_ACTION);
        commandFilter.addAction(SSF_ACTION);
        commandFilter.addAction(BOOKMARK_ACTION);
        // Headset plug events arrive through the same receiver and handleAction routes them to
        // handleHeadphoneChanged.
        commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        MainLogger.debug("Registering for headset/action plug");
        registerReceiver(mIntentReceiver, commandFilter);

        // Register phone call receiver
        new PhoneListener(this);
    }

    /**
     * Uses the speed-capable aocate player when speed control is enabled and the platform player
     * otherwise; both keep a partial wake lock while playing, and the same completion and seek
     * listeners are attached so behaviour does not change after a switch.
     */
    private void createMediaPlayerWrapper(boolean enabledSpeedControl) {
        if (enabledSpeedControl) {
            info("Using aocate media player");
            MediaPlayer aocateMediaPlayer = new MediaPlayer(this);
            aocateMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer = new MediaPlayerWrapper(aocateMediaPlayer, this);
        } else {
            info("Using Android media player");
            android.media.MediaPlayer androidMediaPlayer = new android.media.MediaPlayer();
            androidMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer = new MediaPlayerWrapper(androidMediaPlayer, this);
        }
        mediaPlayer.setListeners(new MediaPlayerOnCompletionListener(), seekListener);
    }

    @Override
    public void onDestroy() {
        info("Shutting down player service");
        mediaPlayer.safeCleanup();

        stopWatchingExternalStorage();
        resetBookData();
        notifyChange(NOTIFICATION_GOING_DOWN, false);
        info("Un-registering remote control");
        unregisterRemoteControl();

        info("Will attempt abandon audio focus?");
        if (hasApi8 && audioHandler != null) {
            info("Attempting abandon audio focus");
            audioHandler.releaseFocus(mAudioManager);
        }

        // After kill the list is empty, so a later broadcastNotification reaches no client and
        // returns false.
        mCallbacks.kill();
        info("Removing notification icon (destroy)");
        removeNotificationBarIcon();

        info("Unregistering intent receiver");
        unregisterReceiver(mIntentReceiver);
        info("Releasing service wake lock");
        mWakeLock.release();

        super.onDestroy();
    }


    /**
     * Binder handed to clients by onBind; the service also calls it directly in next, prev and the
     * completion listener, so chapter changes all take the same path.
     */
    private final MPSInterface.Stub mBinder = new MPSInterface.Stub() {
        // Replaces the whole book. The chapter map is cleared before decoding, so a null or
        // non-List payload leaves it empty, and a later chapter with the same index overwrites an
        // earlier one. currentChapter becomes null, so the next playChapter always prepares its
        // file again.
        public void setBook(int bookId, int newAudioStream, String bookTitle, String bookAuthor, double newSpeed, byte[] chaptersData) throws RemoteException {
            book = bookId;
            speed = newSpeed;
            audioStream = newAudioStream;
            title = (bookTitle == null ? "" : bookTitle);
            author = (bookAuthor == null ? "" : bookAuthor);
            currentChapter = null;

            info("Set book " + book + ", title " + bookTitle + ", author " + bookAuthor + ", speed " + speed + " (audio stream is " + newAudioStream + ")");

            debug("Serialized chapter data size is " + (chaptersData != null ? chaptersData.length : -1));
            chapters.clear();
            Object chaptersObj = GeneralUtilities.decompressAndDeserialize(chaptersData);
            if (chaptersObj != null && chaptersObj instanceof List) {
                List<PlayerChapterData> chapterList = (List<PlayerChapterData>) chaptersObj;
                for (PlayerChapterData pcd : chapterList) {
                    chapters.put(pcd.index, pcd);
                }
            }
            debug("Book has " + chapters.size() + " chapter(s)");

            updateEnvironmentals();
        }

        // When speed control is on and the request is positive, the stored speed and the result
        // are what the player reports after the change, which may differ from the request.
        // Otherwise the player is set to 1.0 and 1.0 is returned, and the stored speed stays as it
        // was.
        public double setPlaySpeed(double speed) throws RemoteException {
            double result = 1.0;
            if (configuration.isEnabledSpeedControl() && speed > 0) {
                debug("Setting play speed " + MediaPlayerService.this.speed);
                mediaPlayer.safeSetSpeed(speed);
                result = MediaPlayerService.this.speed = getPlaySpeed();
            } else {
                debug("Speed control disabled, setting speed 1.0");
                mediaPlayer.safeSetSpeed(1.0);
            }
            return result;
        }

        public double getPlaySpeed() throws RemoteException {
            return mediaPlayer.safeGetSpeed();
        }

        public boolean isPlaySpeedSupported() throws RemoteException {
            return mediaPlayer.isPlaySpeedSupported();
        }

        public void signal(String message) throws RemoteException {
            debug("Got " + message + " signal from app. Media player pos is " + mediaPlayer.safeGetCurrentPosition());
        }

        // Configuration is reloaded first because setPlaySpeed checks the new speed-control flag;
        // reapplying the stored speed then puts the player back to 1.0 if control has just been
        // turned off.
        public void updateConfigurationData() throws RemoteException {
            debug("Configuration data update.");
            reloadConfiguration();
            updateEnvironmentals();
            debug("Setting play speed post config update");
            setPlaySpeed(MediaPlayerService.this.speed);
            notifyChange(NOTIFICATION_CONFIGURATION_CHANGED, false);
        }

        // The seek target adds the position within the chapter to the chapter's offset in its
        // file; for example position 5000 in a chapter that starts 60000 into its file seeks to
        // 65000. The file is prepared only when it differs from the previous chapter's file, so
        // moving between chapters of one file only seeks.
        public void playChapter(int chapterIndex, int positionInChapter, boolean newPlayState) throws RemoteException {
            try {
                debug(String.format("Playing chapter %d from %d ; play=%s", chapterIndex, positionInChapter, newPlayState));

                PlayerChapterData pcd = chapters.get(chapterIndex);
                if (pcd == null) {
                    warn("Cannot play chapter index " + chapterIndex + ", no such chapter found");
                    return;
                }

                PlayerChapterData oldChapter = currentChapter;
                currentChapter = pcd;

                File file = currentChapter.file;

                if (oldChapter == null || !file.equals(oldChapter.file)) {

                    boolean success = false;
                    // Up to three attempts with a one-second sleep after each failure. Before the
                    // third attempt an aocate player is discarded and replaced by the platform
                    // player, which is then kept. If all attempts fail, clients get
                    // PLAYER_BAD_FILE and the method returns without seeking or changing play
                    // state.
                    int count = 3;
                    for (int i = 0; i < count; i++) {
                        if (i == 2 && mediaPlayer.isAocate()) {
                            warn("Attempting to switch to Android player (attempt " + i + ")");
                            mediaPlayer.safeCleanup();
                            createMediaPlayerWrapper(false);
                        }
                        success = prepareNewFiles(file);
                        if (success) {
                            break;
                        }
                        warn(String.format("Failed preparing file %s (attempt %d, player aocate=%s)", file, i, mediaPlayer.isAocate()));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (!success) {
                        broadcastNotification(PLAYER_BAD_FILE_NOTIFICATION);
                        return;
                    }
                }

                int pos = positionInChapter + currentChapter.positionInFile;
                debug(String.format("PlayChapter: Seeking to %d+%d = %d", positionInChapter, currentChapter.positionInFile, pos));
                mediaPlayer.safeSeekTo(pos);

                boolean playing = mediaPlayer.safeIsPlaying();
                // Play state changes only when it differs from the request; starting goes through
                // resumePlay so audio focus is requested and the seek correction is armed.
                if (playing != newPlayState) {
                    if (newPlayState) {
                        debug("PlayChapter: Playing");
                        resumePlay();

                        broadcastNotification(MEDIA_PLAYER_IS_PLAYING_NOTIFICATION);
                    } else {
                        debug("PlayChapter: Pausing");
                        mediaPlayer.safePause();
                        // pausing the player directly keeps the current pause source
                        updateEnvironmentals();
                    }
                } else {
                    debug("PlayChapter: Maintaining previous play state");
                }
                // Sends the player's actual state after the change, not the requested
                // newPlayState.
                notifyChange(NOTIFICATION_PLAY_STATE_CHANGED, mediaPlayer.safeIsPlaying());

                updateEnvironmentals();
            } catch (Exception e) {
                error("Error during playChapter: " + e, e);
            }
        }

        public int getBook() throws RemoteException {
            return book;
        }

        // Turns the player's file position into a book position: the chapter's start in the book
        // plus how far the player is past the chapter's start in its file. For example
        // positionInBook 300000, positionInFile 60000 and player position 65000 give 305000. With
        // no current chapter the result is 0.
        public int getPositionInBook() throws RemoteException {
            int result;
            int playerPosition = mediaPlayer.safeGetCurrentPosition();
            if (currentChapter == null) {
                result = 0;
            } else {
                result = currentChapter.positionInBook + (playerPosition - currentChapter.positionInFile);
            }
            debug(String.format("Returning position %d in book (chapter is %s, player position is %d)", result, currentChapter, playerPosition));
            return result;
        }

        // A null or unknown source name makes valueOf throw, which is caught, and the pause then
        // counts as a user action.
        public void pause(String sourceStr) throws RemoteException {
            ActionSource source = ActionSource.USER_ACTION;
            try {
                source = ActionSource.valueOf(sourceStr);
            } catch (Exception ue) {
                warn("Error, bad source for pause:" + sourceStr);
            }
            MediaPlayerService.this.pause(source);
        }

        // Clears currentChapter so the next playChapter prepares its file again; the book id,
        // title and chapter map stay loaded.
        public void stop() throws RemoteException {
            try {
                pauseSource = ActionSource.USER_ACTION;
                debug("Stopping");
                mediaPlayer.safeStopAndReset();
                currentChapter = null;
                notifyChange(NOTIFICATION_PLAY_STATE_CHANGED, false);
            } catch (Exception e) {
                error("Error during stop: " + e, e);
            }
        }

        public boolean isPlaying() throws RemoteException {
            return mediaPlayer.safeIsPlaying();
        }

        public String getPauseSource() throws RemoteException {
            return pauseSource == null ? ActionSource.USER_ACTION.name() : pauseSource.name();
        }

        // Acts only when the book id is above zero and the player is not playing; unlike
        // playChapter it does not seek, so play continues from the player's current position.
        public void resume() throws RemoteException {
            boolean isPlaying = mediaPlayer.safeIsPlaying();
            debug(String.format("resuming (playing=%s)", isPlaying));
            if (book > 0 && !isPlaying) {
                pauseSource = ActionSource.USER_ACTION;
                resumePlay();
                updateEnvironmentals();
                notifyChange(NOTIFICATION_PLAY_STATE_CHANGED, true);
            }
        }


        public int getCurrentPosition() throws RemoteException {
            int result = 0;
            try {
                result = mediaPlayer.safeGetCurrentPosition();
            } catch (Exception e) {
                error("Error during getCurrentPosition: " + e, e);
            }
            return result;
        }

        // Every call re-registers the media button receiver, even when cb is null.
        public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }
            reacquireHeadsetReceiver("Got callback registration");
        }

        public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        // Drops foreground status and the notification before asking the system to stop the
        // service; the rest of the teardown is in onDestroy.
        public void shutdown() throws RemoteException {
            info("Shutting down media player service");
            removeNotificationBarIcon();
            stopSelf();
        }

        public void setVolume(float volume) throws RemoteException {
            mediaPlayer.safeSetVolume(volume);
        }

        public void onAppResume() throws RemoteException {
            reacquireHeadsetReceiver("App resumed");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns true when at least one client took the value without a RemoteException; callers read
     * false as no client, and then act directly. beginBroadcast and finishBroadcast must always be
     * paired.
     */
    public boolean broadcastNotification(int value) {
        debug(String.format("Broadcasting notification %d", value));
        boolean sent = false;
        // Broadcast to all clients the new value.
        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).valueChanged(value);
                sent = true;
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
        return sent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleAction(ON_START_COMMAND, intent);
        }
        return START_STICKY;
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handleAction(ON_RECEIVE, intent);
        }
    };

    /**
     * Checks run in this order: a start command with an action while the app is not running only
     * launches the app; an enableHeadset extra only registers remote control; only then are
     * commands matched. Small steps and bookmark are only broadcast, so without a client they have
     * no effect on the player.
     */
    private void handleAction(String scenario, Intent intent) {
        String action = intent.getAction();
        String cmd = intent.getStringExtra(COMMAND_NAME);

        boolean appRunning = isAppRunning();

        debug("Broadcast receiver: " + scenario + ": " + action + " / " + cmd + ", app running is " + appRunning);

        // when the service gets a start command with an action while the app is not running,
        // the app is launched and the action itself is disregarded
        if (!appRunning && ON_START_COMMAND.equals(scenario) && action != null) {
            warn("App is not running when an on_start_command was sent with a non-null action. Launching app");
            Intent bookActivityIntent = new Intent(this, AudioBookPlayer.class);
            bookActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(bookActivityIntent);
            info("App launched, disregarding action");
            return;
        }

        Bundle bundle = intent.getExtras();
        // An enableHeadset extra registers remote control and skips all command handling for that
        // intent.
        if (bundle != null) {
            boolean doEnableHeadset = bundle.containsKey("enableHeadset") && bundle.getBoolean("enableHeadset");
            if (doEnableHeadset) {
                info("Registering remote control");
                registerRemoteControl();
                return;
            }
        }

        if (book < 0) {
            debug("Ignoring command, no book loaded");
        }

        if (COMMAND_NEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
            if (!broadcastNotification(NEXT_NOTIFICATION)) {
                next();
            }
        } else if (COMMAND_PREVIOUS.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
            if (!broadcastNotification(PREV_NOTIFICATION)) {
                prev();
            }
        } else if (COMMAND_TOGGLE_PAUSE.equals(cmd) || TOGGLE_PAUSE_ACTION.equals(action)) {
            performActionToggle();
        } else if (COMMAND_PAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
            performActionPause(ActionSource.USER_ACTION);
        } else if (COMMAND_PLAY.equals(cmd) || PLAY_ACTION.equals(action)) {
            performActionPlay();
        } else if (COMMAND_SMALL_STEP_BACK.equals(cmd) || SSB_ACTION.equals(action)) {
            broadcastNotification(SSB_NOTIFICATION);
        } else if (COMMAND_SMALL_STEP_FORWARD.equals(cmd) || SSF_ACTION.equals(action)) {
            broadcastNotification(SSF_NOTIFICATION);
        } else if (COMMAND_BOOKMARK.equals(cmd) || BOOKMARK_ACTION.equals(action)) {
            broadcastNotification(BOOKMARK_NOTIFICATION);
            // Vibrates for 300 ms whether or not any client received the bookmark value.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            handleHeadphoneChanged(intent);
        } else if ("widgetUpdate".equals(cmd)) {
            try {
                // Widget ids come from the standard AppWidgetManager extra; the widget is told a
                // book is loaded when book is 0 or more.
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                mAppWidgetProvider.performUpdate(this, appWidgetIds, book >= 0, mediaPlayer.safeIsPlaying());
            } catch (Exception e) {
                error("Error relaying widget update: " + e, e);
            }
        }
    }

    /**
     * A state extra of 1 means plugged in; any other value, including the default 0 when the extra
     * is missing, counts as unplugged. A PLAY action resumes only when the last pause came from a
     * headset event, so a pause from the user survives re-plugging. TOGGLE pauses when playing and
     * otherwise resumes under the same headset-pause rule. After every plug-in the media button
     * receiver is registered again.
     */
    private void handleHeadphoneChanged(Intent intent) {
        String name = intent.getStringExtra("name");
        int state = intent.getIntExtra("state", 0);
        boolean pluggedIn = state == 1;
        debug("Headset plug change, name is " + name + ", state is " + state + ", plugged is " + pluggedIn);

        Configuration.HeadphoneAction headphoneAction;
        if (pluggedIn) {
            headphoneAction = configuration.getHeadphonePlugIn();
        } else {
            headphoneAction = configuration.getHeadphonePlugOut();
        }
        switch (headphoneAction) {
            case DISABLED:
                debug("No action taken, headphone action is disabled");
                break;
            case PAUSE:
                debug("Headphone action is pause");
                performActionPause(ActionSource.HEADSET_PLUG);
                break;
            case PLAY:
                debug("Headphone action is play, paused source=" + pauseSource);
                if (pauseSource == ActionSource.HEADSET_PLUG) {
                    performActionPlay();
                }
                break;
            case TOGGLE_PAUSE_PLAY:
                final boolean isPlaying = mediaPlayer.safeIsPlaying();
                debug("Headphone action is toggle, isPlaying is " + isPlaying + ", paused source=" + pauseSource);
                if (isPlaying) {
                    performActionPause(ActionSource.HEADSET_PLUG);
                } else if (pauseSource == ActionSource.HEADSET_PLUG) {
                    performActionPlay();
                }
                break;
        }

        if (pluggedIn) {
            reacquireHeadsetReceiver("Headset plugged in");
        }
    }

    /**
     * Unregisters then registers inside a lock on the service, the same lock the two synchronized
     * methods use, so another thread cannot run between the two steps. Failures are only logged.
     */
    private void reacquireHeadsetReceiver(String reason) {
        debug(reason + ": un-registering and re-registering media button receiver");
        try {
            synchronized (this) {
                unregisterRemoteControl();
                registerRemoteControl();
            }
        } catch (Exception e) {
            error(String.format("Error re-registering media button receiver: %s", e), e);
        }
    }


    /**
     * Each of these offers the action to clients first and handles it locally only when
     * broadcastNotification reports that no client received it; the pause uses the notification
     * value supplied by its source.
     */
    private void performActionPlay() {
        if (!broadcastNotification(PLAY_NOTIFICATION)) {
            resumePlay();
        }
    }

    private void performActionPause(ActionSource source) {
        int notificationId = source.getNotification();
        if (!broadcastNotification(notificationId)) {
            pause(source);
        }
    }

    private void performActionToggle() {
        if (!broadcastNotification(TOGGLE_PAUSE_NOTIFICATION)) {
            togglePlayPause();
        }
    }

    /**
     * Moves to the next index, capped at chapter count minus one, keeping the current play state.
     * With 10 chapters and index 9 current, min(9, 10) is 9, so chapter 9 restarts from its
     * beginning. Does nothing without a current chapter.
     */
    private void next() {
        if (currentChapter != null) {
            int index = Math.min(chapters.size() - 1, currentChapter.index + 1);
            try {
                mBinder.playChapter(index, 0, mediaPlayer.safeIsPlaying());
            } catch (Exception e) {
                error("Failed to go to next chapter: " + e, e);
            }
        }
    }

    /**
     * Moves to the previous index, never below 0; at index 0 chapter 0 restarts from its
     * beginning.
     */
    private void prev() {
        if (currentChapter != null) {
            int index = Math.max(0, currentChapter.index - 1);
            try {
                mBinder.playChapter(index, 0, mediaPlayer.safeIsPlaying());
            } catch (Exception e) {
                error("Failed to go to previous chapter: " + e, e);
            }
        }
    }

    /**
     * pauseSource changes only when the player is actually playing, so a pause request while
     * stopped keeps the reason for the earlier stop.
     */
    private void pause(ActionSource source) {
        boolean isPlaying = mediaPlayer.safeIsPlaying();
        debug("Got pause command, source is " + source + ", isPlaying=" + isPlaying);
        if (isPlaying) {
            pauseSource = source;
            debug("Pausing");
            mediaPlayer.safePause();
            updateEnvironmentals();
            notifyChange(NOTIFICATION_PLAY_STATE_CHANGED, false);
        }
    }

    /**
     * Always resets pauseSource to a user action, even when it pauses, and plays only when a
     * chapter is current; the notification carries the player's state after the toggle.
     */
    private void togglePlayPause() {
        pauseSource = ActionSource.USER_ACTION;
        if (mediaPlayer.safeIsPlaying()) {
            mediaPlayer.safePause();
        } else if (currentChapter != null) {
            try {
                resumePlay();
            } catch (Exception e) {
                error("Failed to play on toggle pause: " + e, e);
            }
        }
        updateEnvironmentals();
        notifyChange(NOTIFICATION_PLAY_STATE_CHANGED, mediaPlayer.safeIsPlaying());
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * The player is reset before the new source is set, since the platform media player accepts a
     * data source only in its idle state, and speed is set only after prepare. Any exception
     * returns false, which drives the retries in playChapter. A missing or unreadable file is
     * reported to clients and still returns true, so it is not retried.
     */
    private boolean prepareNewFiles(File file) {
        boolean result = true;
        try {
            mediaPlayer.safeReset();
            debug(String.format("PlayChapter: Setting file %s in player", file));

            if (file.exists() && file.canRead()) {
                mediaPlayer.setDataSource(file.getAbsolutePath());
                debug("PlayChapter: setting audio stream to " + audioStream);
                mediaPlayer.setAudioStreamType(audioStream);
                debug("PlayChapter: Preparing player");
                mediaPlayer.prepare();
                if (speed > 0 && configuration.isEnabledSpeedControl()) {
                    debug("PlayChapter: Setting play speed " + speed);
                    mediaPlayer.safeSetSpeed(speed);
                } else {
                    debug("PlayChapter: Setting normal speed");
                    mediaPlayer.safeSetSpeed(1.0);
                }
            } else {
                broadcastNotification(PLAYER_MISSING_FILE_NOTIFICATION);
            }
        } catch (Exception e) {
            error(String.format("Error preparing file %s: %s", file, e), e);
            result = false;
        }
        return result;
    }

    /**
     * Single place where state changes update the status bar notification.
     */
    private void updateEnvironmentals() {
        updateNotificationIconMode();
    }

    /**
     * ALWAYS shows it, BOOK_LOADED needs book 0 or more, PLAYING also needs the player to be
     * playing, NEVER hides it. Showing calls startForeground and hiding calls stopForeground, so
     * the service is in the foreground only while the icon is shown.
     */
    private void updateNotificationIconMode() {
        boolean showNotificationIcon = false;
        switch (configuration.getShowNotification()) {
            case ALWAYS: showNotificationIcon = true; break;
            case BOOK_LOADED: showNotificationIcon = book >= 0; break;
            case PLAYING: showNotificationIcon = book >= 0 && mediaPlayer.safeIsPlaying(); break;
            case NEVER: showNotificationIcon = false; break;
        }
        if (showNotificationIcon) {
            showNotificationBarIcon();
        } else {
            removeNotificationBarIcon();
        }
    }

    /**
     * Arms the seek listener with the click time and the position before play, resets pauseSource,
     * starts the player, and only then requests audio focus when an AudioHandler exists. Does
     * nothing when no player exists.
     */
    private void resumePlay() {
        if (mediaPlayer != null) {
            int posBefore = mediaPlayer.safeGetCurrentPosition();
            debug(String.format("resuming (currently playing is %s, position before is %d)", mediaPlayer.safeIsPlaying(), posBefore));
            seekListener.lastPlayClicked = System.currentTimeMillis();
            seekListener.preSeekPosition = posBefore;
            pauseSource = ActionSource.USER_ACTION;
            mediaPlayer.safePlay();
            info("Will attempt request audio focus?");
            if (hasApi8 && audioHandler != null) {
                info("Attempting request audio focus");
                audioHandler.requestFocus(mAudioManager, audioStream);
            }
        }
    }

    /**
     * When a file ends, the chapter with the next index plays from its start if one exists, with
     * the wake lock held for up to 15 seconds while it is prepared. Otherwise the book data and
     * player are reset and NOTIFICATION_PLAYBACK_COMPLETE is sent. For example, after index 2
     * ends, index 3 is looked up, and if it is absent the book is finished. PLAYER_COMPLETED_FILE
     * goes to clients in both cases, after the next chapter has started.
     */
    private class MediaPlayerOnCompletionListener implements MediaPlayerWrapper.WrapperOnCompletionListener {

        public void onCompletion(MediaPlayerWrapper mp) {
            debug(String.format("Chapter finished, current chapter is %s", currentChapter));
            int nextChapterIndex = currentChapter != null ? currentChapter.index + 1 : -1;
            PlayerChapterData nextPcd = nextChapterIndex >= 0 ? chapters.get(nextChapterIndex) : null;
            debug(String.format("Chapter finished, next chapter is %s", nextPcd));
            if (nextPcd != null) {
                try {
                    mWakeLock.acquire(15000l);
                    MainLogger.debug("Chapter finished, playing new chapter");
                    mBinder.playChapter(nextPcd.index, 0, true);
                } catch (RemoteException e) {
                    error(String.format("Error playing next chapter %s: %s", nextPcd, e), e);
                }
            } else {
                debug("Chapter finished, book finished.");
                resetBookData();
                mediaPlayer.safeReset();
                notifyChange(NOTIFICATION_PLAYBACK_COMPLETE, false);
            }
            broadcastNotification(PLAYER_COMPLETED_FILE_NOTIFICATION);
        }
    }

    private void removeNotificationBarIcon() {
        debug("Removing icon");
        // true also removes the notification that startForeground posted.
        stopForeground(true);
    }

    /**
     * Builds the ongoing notification from the status bar layout; any failure is only logged.
     */
    private void showNotificationBarIcon() {
        try {
            // Read once into a local so the whole notification uses the same chapter.
            PlayerChapterData chapterData = currentChapter;
            debug(String.format("Showing icon, book is %s, chapter is %s", title, chapterData));
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.statusbar);
            views.setImageViewResource(R.id.icon, R.drawable.icon_small);

            String chapter = "";
            if (chapterData != null) {
                // The chapter number is shown from 1; index 4 of 12 chapters named "Intro" is
                // passed as 5, 12 and ": Intro", and a chapter with no name text gets an empty
                // suffix.
                String name = GeneralUtilities.hasDataNonNullString(chapterData.name) ? ": " + chapterData.name : "";
                chapter = String.format(getString(R.string.chapter_format), chapterData.index + 1, chapters.size(), name);
            }
            // Without a loaded book or with an empty title, the placeholder text is shown and the
            // artist and chapter line is left empty.
            boolean hasBook = book >= 0 && GeneralUtilities.hasData(title);
            views.setTextViewText(R.id.title, hasBook ? title : "No Book Loaded");
            views.setTextViewText(R.id.artistchapter, hasBook ? getString(R.string.notification_artist_chapter, author, chapter) : "");

            Notification status = new Notification();
            status.contentView = views;
            status.flags |= Notification.FLAG_ONGOING_EVENT;
            status.icon = configuration.isStandardNotificationIcon() ? R.drawable.ic_stat_notify_playing : R.drawable.icon;
            // Tapping the notification opens the AudioBookPlayer activity in a new task.
            status.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AudioBookPlayer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
            startForeground(PLAYBACK_SERVICE_STATUS, status);
        } catch (Throwable t) {
            error("Error sending notification: " + t, t);
        }
    }

    /**
     * Pauses only when the configured focus-loss action pauses and the player is playing. The
     * pause is recorded with the AUDIO_FOCUS source, which resumeOnOutsideEventOver checks, and
     * the wake lock is held for up to 15 seconds so the pause can finish.
     */
    public void pauseOnOutsideEvent(String event) {
        if (!configuration.getAudioFocusLossAction().isPause()) {
            debug("Ignoring outside event, audio focus loss set to " + configuration.getAudioFocusLossAction());
        } else if (mediaPlayer.safeIsPlaying()) {
            debug("Got outside event '" + event + "' pause command");
            debug("Acquiring temporary lock before pausing for outside event");
            mWakeLock.acquire(15000l);
            debug("Pausing...");
            performActionPause(ActionSource.AUDIO_FOCUS);
        } else {
            debug("Got outside event pause command but not in play, not pausing...");
        }
    }

    /**
     * Acts only when resume is configured, the last pause came from audio focus and the player is
     * not playing. Only PLAY_NOTIFICATION is sent to clients, with no local play, so without a
     * client nothing resumes; pauseSource is then reset, so a second gain does nothing.
     */
    public void resumeOnOutsideEventOver(String event) {
        debug("Outside resume event '" + event + "' message received, paused source is " + pauseSource + ", resume setting is " + configuration.getAudioFocusLossAction());
        if (configuration.getAudioFocusLossAction().isResume() && pauseSource == ActionSource.AUDIO_FOCUS && !mediaPlayer.safeIsPlaying()) {
            info("Resuming play after outside event '" + event + "' over");
            broadcastNotification(PLAY_NOTIFICATION);
            pauseSource = ActionSource.USER_ACTION;
        }
    }

    /**
     * Each logging helper adds the same prefix so service messages can be told apart in the shared
     * log.
     */
    private void debug(String text) {
        MainLogger.debug("Player Service:" + text);
    }

    private void verbose(String text) {
        MainLogger.verbose("Player Service:" + text);
    }

    private void info(String text) {
        MainLogger.info("Player Service:" + text);
    }

    private void warn(String text) {
        MainLogger.warn("Player Service:" + text);
    }

    private void error(String text, Throwable e) {
        MainLogger.throwable(e, "Player Service:" + text);
    }

    /**
     * A simple class which we use to serialize/deserialize the chapter data, and pass to the
     * media player service. Should be immutable.
     */
    public static class PlayerChapterData implements Serializable {
        /**
         * Key in the service's chapter map and the value that next, prev and the completion
         * listener add to or subtract from.
         */
        private final int index;
        private final String name;
        private final File file;
        /**
         * Chapter start within its file; playChapter adds it when seeking and getPositionInBook
         * subtracts it from the player position.
         */
        private final int positionInFile;
        /**
         * Chapter start within the whole book, which getPositionInBook adds to the offset within
         * the chapter.
         */
        private final int positionInBook;

        public PlayerChapterData(int index, String name, File file, int positionInFile, int positionInBook) {
            this.index = index;
            this.name = name;
            this.file = file;
            this.positionInFile = positionInFile;
            this.positionInBook = positionInBook;
        }

        @Override
        public String toString() {
            return "PlayerChapterData" + "{" +
                "index=" + index +
                ", file=" + file +
                ", positionInFile=" + positionInFile +
                ", positionInBook=" + positionInBook +
                '}';
        }
    }

    /**
     * Looks the methods up by reflection so the class still loads where AudioManager lacks them; a
     * NoSuchMethodException leaves hasApi8 false.
     */
    private static void initializeRemoteControlRegistrationMethods() {
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", new Class[]{ComponentName.class});
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", new Class[]{ComponentName.class});
            }
            hasApi8 = true;
        } catch (NoSuchMethodException nsme) {
            // media button registration methods are not available
        }
    }


    /**
     * Does nothing if already registered. Registers the responder with the audio manager when the
     * method is available, and also registers a MediaButtonIntentReceiver when the configured
     * priority is positive. The flag is set only after both steps succeed, so a failure leaves the
     * next call free to try again.
     */
    private synchronized void registerRemoteControl() {
        try {
            debug("Call to registerRemoteControl invoked");
            if (isRemoteControlRegistered) {
                debug("Remote control already registered - ignoring call");
                return;
            }

            if (mRegisterMediaButtonEventReceiver != null) {
                debug("Using register method of OS 2.2 and above");
                mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
            }

            int buttonReceiverPriority = configuration.getButtonReceiverPriority();
            debug("Button receiver priority is " + buttonReceiverPriority);
            if (buttonReceiverPriority > 0) {
                debug("Creating and registering button receiver with priority");
                buttonReceiver = new MediaButtonIntentReceiver();
                IntentFilter commandFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                commandFilter.setPriority(Integer.MAX_VALUE);
                registerReceiver(buttonReceiver, commandFilter);
            }
            isRemoteControlRegistered = true;
        } catch (InvocationTargetException ite) {
            // Reflection wraps anything the invoked method throws, so the cause is logged instead
            // of the wrapper.
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                error("Runtime Exception registering service", cause);
            } else if (cause instanceof Error) {
                error("Error registering service", cause);
            } else {
                error("Invocation Target Exception registering service", cause);
            }
        } catch (Throwable ie) {
            error("Unexpected error when registering remote control: %s", ie);
        }
    }

    /**
     * Undoes both registrations and clears the flag; does nothing when the flag says nothing is
     * registered.
     */
    private synchronized void unregisterRemoteControl() {
        try {
            debug("Call to unregisterRemoteControl invoked");
            if (isRemoteControlRegistered) {
                if (mUnregisterMediaButtonEventReceiver != null) {
                    debug("Invoking unregister (os 2.2 and above)");
                    mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
                }
                if (buttonReceiver != null) {
                    debug("Unregistering button receiver with priority");
                    unregisterReceiver(buttonReceiver);
                    buttonReceiver = null;
                }
                isRemoteControlRegistered = false;
            } else {
                debug("Remote control was not registered - not performing unregister");
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                error("Runtime Exception unregistering service", cause);
            } else if (cause instanceof Error) {
                error("Error unregistering service", cause);
            } else {
                error("Invocation Target Exception unregistering service", cause);
            }
        } catch (Throwable ie) {
            error("Unexpected error when un-registering remote control: %s", ie);
        }
    }

    /**
     * The book id goes out as a Long extra, so with no book loaded receivers get -1; the widget
     * provider gets the same action with loaded and play state flags.
     */
    private void notifyChange(String what, boolean playState) {
        Intent i = new Intent(what);
        i.putExtra("id", Long.valueOf(book));
        i.putExtra("title", title);
        i.putExtra("author", author);
        sendBroadcast(i);

        mAppWidgetProvider.notifyChange(this, what, book >= 0, playState);
    }

    /**
     * Title and author become empty strings, not null, and the chapter map is emptied, so a later
     * completion finds no next chapter.
     */
    private void resetBookData() {
        book = -1;
        currentChapter = null;
        title = "";
        author = "";
        chapters.clear();
    }

    /**
     * For each storage broadcast the receiver reads the current storage state instead of the
     * action; removed, shared or unmounted states alert clients, and mounted or checking states do
     * nothing.
     */
    private void startWatchingExternalStorage() {
        info("Registering external storage receiver");
        externalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                info("Receiver external storage state change, intent is " + intent);
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_REMOVED.equals(state) ||
                    Environment.MEDIA_SHARED.equals(state) ||
                    Environment.MEDIA_UNMOUNTED.equals(state)) {
                    warn("External storage was unmounted");
                    broadcastNotification(PLAYER_EXTERNAL_STORAGE_UNMOUNTED_NOTIFICATION);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // The system sends these with the storage's file URI as data.
        filter.addDataScheme("file");
        registerReceiver(externalStorageReceiver, filter);
    }

    private void stopWatchingExternalStorage() {
        info("Un-registering external storage receiver");
        unregisterReceiver(externalStorageReceiver);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * If loading fails, the previous configuration object stays in use.
     */
    private void reloadConfiguration() {
        try {
            debug("Reloading configuration");
            Repository.loadConfiguration(this);
            configuration = Repository.getConfiguration();
            debug("Configuration reloaded");
            verbose("Updated configuration is " + configuration);
        } catch (Exception e) {
            error("Failed to reload configuration: " + e, e);
        }
    }

    /**
     * Looks for a running process whose name equals the app package. Any error counts as running,
     * so a start command is then handled normally instead of launching the app.
     */
    private boolean isAppRunning() {
        boolean result = true;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            String appPackage = TrialNonTrialUtilities.getAppPackageName();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.processName.equals(appPackage)) {
                    info("Service check: Solrivan Audiobook App is running");
                    return true;
                }
            }
            warn("Service check: Solrivan Audiobook App is not running");
            result = false;
        } catch (Exception e) {
            error("Error checking if app is running, assuming it is", e);
        }
        return result;
    }

    /**
     * Gain goes to the resume path; permanent loss and both kinds of transient loss, including the
     * one that allows ducking, go to the pause path. Other event types are ignored, and the result
     * is always null.
     */
    public Object handleEvent(int type, Object object) {
        boolean isPlaying = mediaPlayer != null && mediaPlayer.safeIsPlaying();
        debug("AudioFocus: received event " + type + ", is playing is " + isPlaying);

        switch (type) {
            case AudioManager.AUDIOFOCUS_GAIN:
                debug("AudioFocus: gain, paused source is " + pauseSource);
                resumeOnOutsideEventOver("AudioFocus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                debug("AudioFocus: received AUDIOFOCUS_LOSS");
                pauseOnOutsideEvent("AudioFocus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                debug("AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT: " + type);
                pauseOnOutsideEvent("AudioFocus Transient Loss");
        }
        return null;
    }

    /**
     * Corrects a play that lands near the file start right after play was clicked. If within 5000
     * of the click the player is playing below position 5000 but more than 1000 before the
     * position recorded before play, it seeks back to that position. For example a recorded
     * position of 120000 and a landing at 0 two seconds after the click seek back to 120000.
     */
    private class SeekCompleteListener implements MediaPlayerWrapper.WrapperOnSeekCompleteListener {

        private long lastPlayClicked = 0;
        private int preSeekPosition = 0;

        public void onSeekComplete(MediaPlayerWrapper mp) {
            try {
                // Nothing is corrected when no play click is armed or playback started from
                // position 0.
                if (lastPlayClicked <= 0 || preSeekPosition <= 0) {
                    debug("Not performing seek fix, last played is " + lastPlayClicked + " ; pre seek position is " + preSeekPosition);
                    return;
                }
                boolean playing = mediaPlayer.safeIsPlaying();
                long now = System.currentTimeMillis();
                long msSinceLastPlay = now - lastPlayClicked;
                long pos = mediaPlayer.safeGetCurrentPosition();
                debug(String.format("Seek completed to %d, playing is %s, last click was %d ms ago (now %d, last click is %d), pre seek pos is %d", pos, playing, msSinceLastPlay, now, lastPlayClicked, preSeekPosition));
                if (pos < 5 * 1000 && pos + 1000 < preSeekPosition && playing && msSinceLastPlay < 5 * 1000) {
                    int newPos = preSeekPosition;
                    lastPlayClicked = 0;
                    preSeekPosition = 0;
                    debug(String.format("HTC 2.2 fix - seeking to %d", newPos));
                    mediaPlayer.safeSeekTo(newPos);
                }
            } catch (Exception e) {
                error("Error handling seek complete: " + e, e);
            } finally {
                // Clearing here disarms the listener after every seek, so a correction runs at
                // most once per play and the seek it issues is not corrected again.
                lastPlayClicked = 0;
                preSeekPosition = 0;
            }
        }
    }
}
