/*
 * Drives the main playback screen of an audiobook player. It shows the loaded book, chapter,
 * positions and seek bar, and turns buttons, menu choices, battery changes and remote callbacks
 * into commands on the MediaPlayerService it starts and binds. onCreate builds the views and loads
 * configuration, library and statistics; the initial book is chosen only when the service
 * connection arrives. Service callbacks and timers are funnelled into PlayHandler messages, where
 * a self-rescheduling REFRESH updates the clock fields and UPDATE_USER_BOOK_DATA saves position,
 * volume and speed. A new position goes through setChapter before play, because play reads the
 * chapter that setChapter picks.
 */
package com.solrivan.abp.trial;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrivan.abp.accessibility.AbstractAccessibilityOnClickListener;
import com.solrivan.abp.accessibility.AccessibilityData;
import com.solrivan.abp.accessibility.GetViewMode;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.conf.SettingsMainActivity;
import com.solrivan.abp.conf.StepGuiData;
import com.solrivan.abp.ds.ActionSource;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.ds.Image;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.UserBookData;
import com.solrivan.abp.filesystem.FileSerializationStatisticsDal;
import com.solrivan.abp.filesystem.PersistenceException;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.filesystem.StatisticsDal;
import com.solrivan.abp.help.HelpActivity;
import com.solrivan.abp.library.LibraryActivity;
import com.solrivan.abp.stats.ListeningStatistics;
import com.solrivan.abp.stats.StatisticActivity;
import com.solrivan.abp.stats.StatisticsManager;
import com.solrivan.abp.utils.AndroidLogger;
import com.solrivan.abp.utils.BuildMode;
import com.solrivan.abp.utils.DummyMediaPlayerService;
import com.solrivan.abp.utils.FileAndAndroidLogger;
import com.solrivan.abp.utils.FileLogger;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralFocusListener;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.LockManager;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;
import com.solrivan.abp.utils.SleepManager;
import com.solrivan.abp.utils.SoundPoolLoader;
import com.solrivan.abp.utils.TrialNonTrialUtilities;
import com.solrivan.abp.utils.VolumeChangeListener;
import com.solrivan.abp.widgets.BookmarkDialog;
import com.solrivan.abp.widgets.GotoDialog;
import com.solrivan.abp.widgets.MediaButtonIntentReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.WheelDialog;

import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * View updates and player commands run through PlayHandler or the view listeners below. The binder
 * callback forwards most of its cases as messages rather than touching views itself, so the shared
 * fields book, chapter and mediaPlayer are mostly read and written from the handler's thread.
 */
public class AudioBookPlayer extends Activity {

    /**
     * Message codes handled by PlayHandler.handleMessage. They share one switch with the
     * MediaPlayerService notification codes that mCallback forwards unchanged, so a new code here
     * must differ from every one of those.
     */
    public static final int REFRESH = 1001;
    public static final int FLASH_MESSAGE = 1002;
    public static final int STOP_FLASH_MESSAGE = 1003;
    public static final int START_PLAY = 1004;
    public static final int UPDATE_USER_BOOK_DATA = 1005;
    public static final int REMOVE_BOOK = 1006;
    public static final int CYCLE_COVER = 1007;
    public static final int FILE_PLAY_COMPLETED = 1008;
    public static final int GO_TO_SLEEP = 1009;
    public static final int PRE_SLEEP = 1010;
    public static final int SHOW_DIALOG_WITH_TROUBLE_SHOOT = 1011;
    public static final int UPDATE_STATISTICS = 1012;
    public static final int STARTUP_COMPLETED_SUCCESSFULLY = 1013;
    public static final int DEVICE_SHAKE = 1014;
    /**
     * Milliseconds that play stays disabled after a DISALLOW_PLAY message; PlayHandler posts
     * ALLOW_PLAY this long after disabling.
     */
    public static final int TEMPORARY_LOCK_DURATION = 15000;
    public static final int ALLOW_PLAY = 1510;
    public static final int DISALLOW_PLAY = 1509;
    public static final String ENABLE_HEADSET = "enableHeadset";
    /**
     * 5 * 60 * 1000 = 300000 ms. In trial builds, postPlayActions and a resume in pausePlay
     * schedule DISALLOW_PLAY this far ahead, so playback is paused five minutes later.
     */
    private static final long TRIAL_MAX_PLAY_TIME = 5 * 60 * 1000;
    private static final long TRIAL_DISABLE_PLAY_TIME = 15000;
    /**
     * Delay in ms before STARTUP_COMPLETED_SUCCESSFULLY clears the incomplete-startup flag that
     * loadInitialBook sets. A launch counts as good only if it lasts five seconds past the initial
     * book load.
     */
    private static final int STARTUP_COMPLETE_DELAY = 5000;
    /**
     * Player object used whenever no service is bound. persistUserBookData and refreshNow test for
     * this type and skip their work; onServiceDisconnected and closeApp put it back.
     */
    private static final DummyMediaPlayerService DUMMY_SERVICE = new DummyMediaPlayerService();
    /**
     * Static so that LibraryActivity can reach the player's handler through getHandlerForLibrary.
     * runLibraryActivity sets it, and it is cleared when the library result returns.
     */
    private static PlayHandler handlerForLibrary = null;
    /**
     * Cleared by DISALLOW_PLAY and set by ALLOW_PLAY. While it is false the play button is
     * disabled and pausePlay refuses to start playback, though it can still pause.
     */
    private boolean allowPlay = true;
    /**
     * Counts failed getCurrentPosition calls in getMediaPlayerPosition. On the fourth failure and
     * each one after it, the refresh chain is cancelled and REMOVE_BOOK is posted. Nothing here
     * resets it.
     */
    private int errorCount = 0;
    private Book book = null;
    private Chapter chapter = null;
    /**
     * Starts as DUMMY_SERVICE so that code running before the service connects calls a real object
     * instead of hitting null, for example isPlaying inside enableDisableButtons during onCreate.
     */
    private MPSInterface mediaPlayer = DUMMY_SERVICE;
    /**
     * Created by the no-argument Handler constructor while the activity is constructed on the main
     * thread, so its messages run where views may be touched.
     */
    private PlayHandler handler = new PlayHandler();

    private SeekBar seekBar = null;
    private ImageButton play = null;
    private ImageButton prev = null;
    private ImageButton next = null;
    private ImageButton lock = null;
    private ImageButton gotoButton = null;
    private ImageButton sleepTimer = null;
    private ImageButton bookmark = null;
    private ImageButton speedUp = null;
    private ImageButton speedDown = null;
    private ImageButton coverImage = null;
    private TextView lyrics = null;

    private TextView title = null;
    private TextView artist = null;
    private TextView positionBook = null;
    private TextView leftBook = null;
    private TextView chapterName = null;
    private TextView positionChapter = null;
    private TextView leftChapter = null;
    private TextView speedFactor = null;
    private GotoDialog gotoDialog = null;
    /**
     * Final because refreshNow reads its isInTouch flag and seek target. setViewAndButtons
     * reattaches this same instance to each newly inflated seek bar, so an in-progress drag state
     * is not lost.
     */
    private final SeekBarListener seekBarListener = new SeekBarListener();

    /**
     * Lock toggle state, persisted through the configuration DAL. Combined with the lock-button
     * mode, it disables navigation buttons and can fix the screen orientation.
     */
    private boolean isLocked = false;
    /**
     * Set by removeAllMessages during shutdown and never cleared here. Once it is true,
     * PlayHandler consumes every message without acting and onFileCompleted does nothing.
     */
    private volatile boolean isGoingDown = false;
    /**
     * Back and forward history of book positions for the menu's back and forward items.
     * pushPosition caps each stack at 10 entries, and markPreviousPosition empties the forward
     * stack on any new jump.
     */
    private Stack<Duration> previousPositions = new Stack<Duration>();
    private Stack<Duration> nextPositions = new Stack<Duration>();
    private GotoListener gotoListener;
    private PlayPauseListener playPauseListener = null;
    private StepListener ssbListener = null;
    private StepListener ssfListener = null;
    private BookmarkLongClickListener bookmarkLongClickListener = null;
    private ChapterStepListener prevListener;
    private ChapterStepListener nextListener;
    /**
     * Stream whose volume the hardware keys control and whose volume is saved per book; it is
     * passed to the player on each setBook. It is read only in onCreate, and handleSettingsChanges
     * just shows a message when the configured type differs.
     */
    private int audioStream = AudioManager.STREAM_MUSIC;
    /**
     * Settings values captured just before the settings screen opens. handleSettingsChanges
     * compares them with the new values to decide which explanatory dialogs to show.
     */
    private int oldButtonPriority = 0;
    private boolean oldEnableSpeedControl = false;
    private LockManager lockManager;
    /**
     * On connect the binder is wrapped as the MPSInterface proxy, the callback is registered and
     * the initial book is loaded. A RemoteException during registration is swallowed, so the book
     * still loads, only without callbacks. The connection callback is delivered on the main thread
     * after onCreate has returned, so the library read there is already in Repository unless that
     * load failed.
     */
    private ServiceConnection connectionToMediaPlayer = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MainLogger.info("Service connected");

            mediaPlayer = MPSInterface.Stub.asInterface(service);
            MainLogger.debug("Got media player service %s, loading initial book", mediaPlayer);
            try {
                MainLogger.debug("Registering callback");
                mediaPlayer.registerCallback(mCallback);
                MainLogger.debug("Registered callback");
            } catch (RemoteException e) {
            }

            loadInitialBook();
        }

        // Falls back to DUMMY_SERVICE so that later calls reach a live object. The book and the
        // views are left as they are.
        public void onServiceDisconnected(ComponentName className) {
            MainLogger.info("Disconnecting media player service");
            mediaPlayer = DUMMY_SERVICE;
        }
    };
    /**
     * Updated from ACTION_BATTERY_CHANGED broadcasts. It feeds updateLockMode and decides whether
     * the plug-in or the plug-out action runs on a change.
     */
    private boolean batteryPlugged = false;
    private SleepManager sleepManager;
    /**
     * Listeners whose voice prompts SoundPoolLoader loads. setViewAndButtons rebuilds this list
     * together with the layout.
     */
    private List<AbstractAccessibilityOnClickListener> accessibilityListeners =
            new ArrayList<AbstractAccessibilityOnClickListener>();
    private SoundPoolLoader soundPoolLoader = null;
    private final SleepListener sleepListener = new SleepListener();
    private final BookmarkDialogListener bookmarkDialogListener = new BookmarkDialogListener();
    /**
     * Most cases only post a PlayHandler message, so their work runs on the handler's thread
     * whatever thread the service calls from. For a missing file a flash message precedes
     * REMOVE_BOOK. For a bad file REMOVE_BOOK is posted before the troubleshooting dialog message,
     * so the book is already gone when the dialog appears. Unmounted storage calls removeBook
     * directly, without going through the handler.
     */
    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
        public void valueChanged(int value) {
            MainLogger.debug("Got callback %d from remote service", value);

            switch (value) {
                case MediaPlayerService.PLAYER_COMPLETED_FILE_NOTIFICATION:
                    handler.sendMessage(handler.obtainMessage(FILE_PLAY_COMPLETED));
                    break;
                case MediaPlayerService.PLAYER_MISSING_FILE_NOTIFICATION:
                    MainLogger.warn("Missing file notification from player, book is %s", str(book));
                    flashMessage(getString(R.string.flash_missing_file));
                    handler.sendMessage(handler.obtainMessage(REMOVE_BOOK));
                    break;
                case MediaPlayerService.PLAYER_BAD_FILE_NOTIFICATION:
                    handler.sendMessage(handler.obtainMessage(REMOVE_BOOK));
                    MainLogger.warn("Bad file notification from player, book is %s", str(book));
                    Message dialogMessage = handler.obtainMessage(SHOW_DIALOG_WITH_TROUBLE_SHOOT,
                            getString(R.string.message_bad_audio_file));
                    handler.sendMessage(dialogMessage);
                    break;
                case MediaPlayerService.PLAYER_EXTERNAL_STORAGE_UNMOUNTED_NOTIFICATION:
                    MainLogger.warn("External storage unmounted - removing book");
                    removeBook();
                    break;
                // Player control notifications are forwarded to the UI handler
                case MediaPlayerService.NEXT_NOTIFICATION:
                case MediaPlayerService.PREV_NOTIFICATION:
                case MediaPlayerService.PAUSE_NOTIFICATION:
                case MediaPlayerService.TOGGLE_PAUSE_NOTIFICATION:
                case MediaPlayerService.SSB_NOTIFICATION:
                case MediaPlayerService.SSF_NOTIFICATION:
                case MediaPlayerService.BOOKMARK_NOTIFICATION:
                case MediaPlayerService.PLAY_NOTIFICATION:
                case MediaPlayerService.AUDIO_FOCUS_PAUSE_NOTIFICATION:
                case MediaPlayerService.HEADSET_PLUG_PAUSE_NOTIFICATION:
                case MediaPlayerService.POWER_PLUG_PAUSE_NOTIFICATION:
                case MediaPlayerService.MEDIA_PLAYER_IS_PLAYING_NOTIFICATION:
                    // The notification code itself becomes the message's what value, and
                    // PlayHandler has a case for each of the codes listed here.
                    handler.sendMessage(handler.obtainMessage(value));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Registered only for ACTION_BATTERY_CHANGED. That broadcast is sticky, so registering in
     * onCreate delivers the current state at once. If the device is charging at launch,
     * batteryPlugged moves from false to true and the power-plug-in action runs straight away.
     */
    private BroadcastReceiver playerIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            MainLogger.debug("GUI Broadcast receiver: : " + action + " / " + cmd);

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                boolean before = batteryPlugged;

                // The extra is 0 on battery. Only AC and USB count as plugged; any other plug type
                // falls to the default branch and counts as unplugged.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                MainLogger.debug("Got battery change message. Plugged is " + plugged);

                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        batteryPlugged = true;
                        break;
                    default:
                        batteryPlugged = false;
                }
                MainLogger.debug("Battery plugged mode is " + batteryPlugged);
                // LockManager's decision takes the plug state, so it is refreshed on every battery
                // broadcast, even one that only reports a new level.
                updateLockMode();

                // Actions fire only on a transition; repeated broadcasts with the same plug state
                // do nothing further.
                if (batteryPlugged != before) {
                    performPowerPlugAction();
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Trial builds prefix the log name with "Trial_", which keeps their logs apart from
        // full-build logs.
        setLogging(TrialNonTrialUtilities.isTrial()
                ? "Trial_" + AudioBookPlayer.class.getSimpleName()
                : AudioBookPlayer.class.getSimpleName());

        MainLogger.info("Starting %s (trial mode is %s), previous 'incomplete-startup mode' is %s",
                getString(R.string.app_name),
                TrialNonTrialUtilities.isTrial(),
                Repository.getConfigurationDal().isStartingUp(this)
        );

        // Inflates the layout and wires the listeners before the configuration is read;
        // enableDisableButtons below then applies the configuration to those views.
        setViewAndButtons("App startup");

        Repository.loadConfiguration(this);

        MainLogger.debug("App startup, loading sounds");
        loadSoundsIfRequired();
        MainLogger.debug("App startup, setting audio stream");
        setAudioStreamType();
        MainLogger.debug("App startup, enabling buttons");
        enableDisableButtons();

        lockManager = new LockManager(this);

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        MainLogger.debug("Registering for headset/action plug");
        registerReceiver(playerIntentReceiver, commandFilter);

        MainLogger.debug("App startup, setting up headset actions");

        // startService keeps the service running independently of this activity. bindService with
        // flags 0 does not create the service, so the start must come first. The headset setting
        // travels as an extra on the same intent.
        Intent intent = new Intent(this, MediaPlayerService.class);
        boolean enableHeadset = Repository.getConfiguration().isEnableHeadset();
        intent.putExtra(ENABLE_HEADSET, enableHeadset);
        ComponentName componentName = startService(intent);
        MainLogger.debug("Starting player service. Component name is %s", componentName);
        // Binding is asynchronous: mediaPlayer is still DUMMY_SERVICE here, and the initial book
        // is loaded later in onServiceConnected.
        bindService(intent, connectionToMediaPlayer, 0);
        MainLogger.debug("Bound player service, media player service is %s, connection is %s",
                mediaPlayer, connectionToMediaPlayer);
        sleepManager = new SleepManager(this);
        MediaButtonIntentReceiver.setEnabled(true);
        MainLogger.debug("App startup, updating screen rotation lock");
        updateScreenRotationLock();

        WheelDialog.setDefaultWheelBackground(R.drawable.wheel_bg);
        WheelDialog.setDefaultWheelDrawable(R.drawable.new_wheel_val);

        // On any failure in this block the screen is reset to the no-book state and the saved book
        // key cleared through removeBook, after a flash message with the error text.
        try {
            TagOptionSingleton.getInstance().setAndroid(true);
            MainLogger.debug("App startup, loading persisted data");
            initPersistedData();
            MainLogger.debug("App startup, setting library");
            Repository.setLibrary(Repository.getFileDal().readLibrary());
        } catch (Exception e) {
            flashMessage("Error loading library: " + e.getMessage());
            MainLogger.throwable(e, "Failed to load library: %s", e);
            removeBook();
        }
    }

    /**
     * Uses file-plus-Android logging at FINEST when the logs folder exists, otherwise Android-only
     * logging at INFO. Both branches set the level of the root java.util.logging logger, then
     * every system property is written to the log.
     */
    public static void setLogging(String prefix) {
        Logger logger = Logger.getLogger("");
        if (FileLogger.LOGS_FOLDER.exists()) {
            MainLogger.info("Setting file logger");
            MainLogger.setLogger(new FileAndAndroidLogger(prefix));
            // Routes java.util.logging records, including those from libraries, into MainLogger as
            // well.
            logger.addHandler(new MainLogger.LoggingHandler());
            logger.setLevel(Level.FINEST);
        } else {
            logger.setLevel(Level.INFO);
            MainLogger.info("Setting normal logger");
            MainLogger.setLogger(new AndroidLogger());
        }

        StringBuilder properties = new StringBuilder();
        Properties props = System.getProperties();
        for (Object key : props.keySet()) {
            properties.append(String.format("%s: %s\n", key, props.get(key)));
        }
        MainLogger.info("Properties are:\n%s", properties);
    }

    /**
     * Runs at startup and after each configuration change. setContentView replaces every view, so
     * all member views and most listeners are rebuilt. seekBarListener, sleepListener and
     * bookmarkDialogListener are final fields, reused and reattached to the new views. The mode
     * text only labels the log lines.
     */
    private void setViewAndButtons(String mode) {
        MainLogger.debug(mode + ", setting view");
        setContentView(R.layout.main);

        MainLogger.debug(mode + ", setting members");
        setMemberViews();
        // The listeners of the views replaced above are dropped; a loader still running keeps its
        // own list.
        accessibilityListeners = new ArrayList<AbstractAccessibilityOnClickListener>();

        MainLogger.debug(mode + ", setting buttons");
        setPlayButtonListener();
        setLockButtonListener();

        gotoListener = new GotoListener();
        gotoButton.setOnClickListener(gotoListener);
        sleepTimer.setOnClickListener(sleepListener);
        bookmark.setOnClickListener(bookmarkDialogListener);
        bookmarkLongClickListener = new BookmarkLongClickListener();
        bookmark.setOnLongClickListener(bookmarkLongClickListener);

        // Each press changes the speed by 0.1; SpeedChangeListener clamps the result to its
        // allowed range.
        speedUp.setOnClickListener(new SpeedChangeListener(0.1));
        speedDown.setOnClickListener(new SpeedChangeListener(-0.1));
        coverImage.setOnClickListener(new CoverOnClickListener());

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // A step of -1 goes back one chapter and +1 forward. The two sound arrays are the
        // single-press and double-press voice prompts, and the string is the flash text.
        prevListener = new ChapterStepListener(
                new int[]{R.raw.prev_m, R.raw.prev_f},
                new int[]{R.raw.double_press_prev_m, R.raw.double_press_prev_f},
                R.string.flash_previous_chapter, this, handler, -1);
        nextListener = new ChapterStepListener(
                new int[]{R.raw.next_m, R.raw.next_f},
                new int[]{R.raw.double_press_next_m, R.raw.double_press_next_f},
                R.string.flash_next_chapter, this, handler, 1);
        prev.setOnClickListener(prevListener);
        next.setOnClickListener(nextListener);
        accessibilityListeners.add(prevListener);
        accessibilityListeners.add(nextListener);


        MainLogger.debug(mode + ", setting step buttons");
        // Each step button gets its own StepListener. The small back and forward ones are also
        // remembered for the SSB and SSF remote notifications, and long-pressing them lowers or
        // raises the volume.
        for (StepGuiData stepGuiData : StepGuiData.ALL_STEPS) {
            ImageButton imageButton = GeneralAndroidUtilities.findImageButton(this, stepGuiData.getPlayerButtonId());
            StepListener stepListener = new StepListener(stepGuiData.getSounds(),
                    stepGuiData.getDoublePressSounds(),
                    stepGuiData.getMessage(), this, handler, stepGuiData);
            accessibilityListeners.add(stepListener);
            imageButton.setOnClickListener(stepListener);

            if (stepGuiData.getType() == Configuration.StepType.SMALL_BACK) {
                ssbListener = stepListener;
                imageButton.setOnLongClickListener(new VolumeChangeListener(this, -1));
            } else if (stepGuiData.getType() == Configuration.StepType.SMALL_FORWARD) {
                ssfListener = stepListener;
                imageButton.setOnLongClickListener(new VolumeChangeListener(this, 1));
            }
        }

        MainLogger.debug(mode + ", loading configuration");
    }

    /**
     * Voice prompts are loaded only in accessibility modes with voice. A running loader is told to
     * stop before a new one starts, and the new loader takes the current listener list, so the
     * prompts follow the latest layout.
     */
    private void loadSoundsIfRequired() {
        if (Repository.getConfiguration().getAccessibilityMode().hasVoice()) {
            MainLogger.info("Loading voice indication sounds");
            if (soundPoolLoader != null) {
                soundPoolLoader.setKeepRunning(false);
            }
            soundPoolLoader = new SoundPoolLoader(accessibilityListeners);
            soundPoolLoader.start();
        }
    }

    /**
     * setVolumeControlStream makes the hardware volume keys adjust this stream while the activity
     * is in front.
     */
    private void setAudioStreamType() {
        audioStream = Repository.getConfiguration().getAudioStreamType();
        MainLogger.info("Using audio stream type %d", audioStream);
        setVolumeControlStream(audioStream);
    }

    /**
     * If the service already holds a book (key > 0), the app is rejoining a running player, so
     * that book is adopted with its position and speed and nothing else happens. Otherwise the
     * startup mode decides. NO_BOOK loads none. A still-set incomplete-startup flag means the
     * previous launch never finished, so the user is told and no book is loaded. Any other case
     * uses the saved current key.
     */
    private void loadInitialBook() {
        MainLogger.debug("Loading initial book");
        try {
            int key = mediaPlayer.getBook();
            MainLogger.debug("Media player book is %d", key);
            if (key > 0) {
                Book bookToLoad = Repository.getLibrary().getBookByKey(key);
                MainLogger.info("Loading 'already playing book' %s",
                        bookToLoad == null ? "N/A" : bookToLoad.getTitle());
                loadAlreadyPlayedBook(bookToLoad);
                updateSpeedView(mediaPlayer.getPlaySpeed());
                return;
            }
        } catch (RemoteException e) {
            MainLogger.throwable(e, "Error getting book in player: %s", e);
        }

        int key = -1;

        Configuration.StartupMode startupMode = Repository.getConfiguration().getStartupMode();
        if (startupMode == Configuration.StartupMode.NO_BOOK) {
            MainLogger.debug("Startup mode is %s, not loading initial book", startupMode);
        } else if (Repository.getConfigurationDal().isStartingUp(this)) {
            key = Repository.getConfigurationDal().readCurrentBookKey(this);
            Book bookToPlay = null;
            if (key > 0) {
                bookToPlay = Repository.getLibrary().getBookByKey(key);
            }
            MainLogger.debug("incomplete-startup is true, not loading initial book " +
                    "(key is %s, book is %s)", key, str(bookToPlay));

            String template = getString(R.string.incomplete_startup_message);
            // The message template receives the book's description followed by a space, or an
            // empty string when the key did not resolve to a book.
            String message = String.format(template,
                    bookToPlay == null ? "" : str(bookToPlay) + " ");
            GeneralAndroidUtilities.showMessageDialog(this, message);

            key = -1;
        } else {
            key = Repository.getConfigurationDal().readCurrentBookKey(this);
            MainLogger.debug("Configuration saved book is %d", key);
        }
        MainLogger.debug("Setting incomplete-startup mode to true");
        // Set before loading, so a crash during the load leaves the flag true for the next launch.
        // The delayed message at the end of this method clears it.
        Repository.getConfigurationDal().setIsStartingUp(this, true);
        Book bookToPlay = null;
        if (key > 0) {
            bookToPlay = Repository.getLibrary().getBookByKey(key);

        }
        MainLogger.info("Loading new book %s", bookToPlay == null ? "N/A" : bookToPlay.getTitle());
        // A null book here (no key or an unknown key) takes loadBook's removeBook path and leaves
        // the no-book screen. alwaysAutoPlay is false, so this load does not start playback.
        loadBook(bookToPlay, false);
        if (TrialNonTrialUtilities.isTrial()) {
            GeneralAndroidUtilities.showMessageDialog(this, getString(R.string.trial_message));
        }
        handler.sendMessageDelayed(handler.obtainMessage(
                        STARTUP_COMPLETED_SUCCESSFULLY),
                STARTUP_COMPLETE_DELAY
        );
    }

    /**
     * Mode 0 (playing) selects the pause prompts, because a click will pause; mode 1 selects the
     * play prompts. The GetViewMode below reads the player state each time it is asked.
     */
    private void setPlayButtonListener() {
        Map<Integer, AccessibilityData> playAccessibilityData =
                new HashMap<Integer, AccessibilityData>();
        playAccessibilityData.put(
                0,
                new AccessibilityData(
                        new int[]{R.raw.pause_m, R.raw.pause_f},
                        new int[]{R.raw.double_press_pause_m, R.raw.double_press_pause_f},
                        R.string.flash_pause
                )
        );
        playAccessibilityData.put(
                1,
                new AccessibilityData(
                        new int[]{R.raw.play_m, R.raw.play_f},
                        new int[]{R.raw.double_press_play_m, R.raw.double_press_play_f},
                        R.string.flash_play
                )
        );

        GetViewMode playMode = new GetViewMode() {
            public int getMode() {
                return isPlaying() ? 0 : 1;
            }
        };

        playPauseListener =
                new PlayPauseListener(playMode, playAccessibilityData, this, handler);
        accessibilityListeners.add(playPauseListener);
        play.setOnClickListener(playPauseListener);
    }

    /**
     * Mode 0 means locked and is paired with the "unlocked" prompts, because a click on a locked
     * button unlocks it.
     */
    private void setLockButtonListener() {
        Map<Integer, AccessibilityData> lockAccessibilityData =
                new HashMap<Integer, AccessibilityData>();

        lockAccessibilityData.put(
                0,
                new AccessibilityData(
                        new int[]{R.raw.unlocked_m, R.raw.unlocked_f},
                        new int[]{R.raw.double_press_unlocked_m, R.raw.double_press_unlocked_f},
                        R.string.flash_unlocked
                )
        );
        lockAccessibilityData.put(
                1,
                new AccessibilityData(
                        new int[]{R.raw.locked_m, R.raw.locked_f},
                        new int[]{R.raw.double_press_locked_m, R.raw.double_press_locked_f},
                        R.string.flash_locked
                )
        );

        GetViewMode lockMode = new GetViewMode() {
            public int getMode() {
                return isLocked ? 0 : 1;
            }
        };

        LockClickListener listener =
                new LockClickListener(lockMode, lockAccessibilityData, this, handler);
        accessibilityListeners.add(listener);
        // The saved lock state is restored before the listener is attached. handleLockChange only
        // applies the icon, the description and the rotation lock; it does not toggle.
        isLocked = Repository.getConfigurationDal().isLocked(this);
        MainLogger.debug("Lock mode on startup is %s", isLocked);
        if (isLocked) {
            listener.handleLockChange(lock);
        }
        lock.setOnClickListener(listener);
    }

    /**
     * Looks up every view by id after each setContentView. The same focus listener goes on buttons
     * and text fields alike.
     */
    private void setMemberViews() {
        play = (ImageButton) findViewById(R.id.play);
        prev = (ImageButton) findViewById(R.id.previous);
        next = (ImageButton) findViewById(R.id.next);
        lock = (ImageButton) findViewById(R.id.lock);
        gotoButton = (ImageButton) findViewById(R.id.goto_button);
        sleepTimer = (ImageButton) findViewById(R.id.sleep_timer);
        bookmark = (ImageButton) findViewById(R.id.bookmark_button);
        speedUp = (ImageButton) findViewById(R.id.speed_up_button);
        speedDown = (ImageButton) findViewById(R.id.speed_down_button);
        coverImage = (ImageButton) findViewById(R.id.main_cover);
        lyrics = (TextView) findViewById(R.id.main_lyrics);

        title = (TextView) findViewById(R.id.title);
        artist = (TextView) findViewById(R.id.artist);
        positionBook = (TextView) findViewById(R.id.book_position);
        leftBook = (TextView) findViewById(R.id.book_left);
        positionChapter = (TextView) findViewById(R.id.chapter_position);
        leftChapter = (TextView) findViewById(R.id.chapter_left);
        speedFactor = (TextView) findViewById(R.id.speed_factor);
        chapterName = (TextView) findViewById(R.id.chapter_name);
        seekBar = (SeekBar) findViewById(R.id.seek);

        play.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        prev.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        next.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        lock.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        gotoButton.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        sleepTimer.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        bookmark.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        speedUp.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        speedDown.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);

        title.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        artist.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        positionBook.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        leftBook.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        positionChapter.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        leftChapter.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);

        chapterName.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        speedFactor.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
    }

    /**
     * Builds the library file DAL in the configured folder, passing true when the library is not
     * kept in internal storage. Listening statistics are always read from internal storage. Both
     * go into Repository before onCreate's readLibrary uses the file DAL.
     */
    private void initPersistedData() throws PersistenceException {
        File folder = Repository.getConfiguration().getLibraryFolder(this);
        SerializationFileDal fileDal = new SerializationFileDal(folder,
                !Repository.getConfiguration().isSaveLibraryInInternalStorage());
        Repository.setFileDal(fileDal);

        StatisticsDal statsDal = new FileSerializationStatisticsDal(
                GeneralAndroidUtilities.getInternalStorageFolder(this));
        ListeningStatistics listeningStatistics = statsDal.readListeningStatistics();
        MainLogger.debug("Loaded statistics, total duration is %d",
                listeningStatistics.getTotalDuration());
        Repository.setStatisticsDal(statsDal);
        Repository.setStatistics(listeningStatistics);
    }

    /**
     * The position is captured when the bookmark is requested, so the bookmark keeps that spot
     * even if playback moves while the name dialog is open. From the player button a name dialog
     * is shown; from the remote BOOKMARK notification the bookmark is added at once with an empty
     * name. Returns true whenever a book is loaded, so the long click is consumed, and false with
     * no book or on an exception.
     */
    private boolean addBookmark(boolean fromPlayerButton) {
        Book book = this.book;
        try {
            if (book != null) {
                long bookPosition = getBookPosition();
                AddBookmarkDialogAction yesAction = new AddBookmarkDialogAction(bookPosition);

                if (fromPlayerButton) {
                    Dialog dialog = GeneralAndroidUtilities.buildYesNoDialogWithInput(
                            this,
                            getString(R.string.bookmark),
                            "",
                            getString(R.string.bookmark_prompt),
                            getString(R.string.add),
                            getString(R.string.cancel),
                            yesAction,
                            null
                    );
                    dialog.show();
                } else {
                    yesAction.performAction("");
                }
                return true;
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error adding bookmark: %s", e);
        }
        return false;
    }

    /**
     * After stop, setBook is called with key -1 to empty the player; loadBook and onFileCompleted
     * treat a negative player key as "player has no book". Pending REFRESH messages are dropped so
     * the clock stops, and the lock mode is re-evaluated for the stopped state.
     */
    private void stopMediaPlayer(String reason) {
        try {
            MainLogger.debug("Stopping player (%s)", reason);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.setBook(-1, audioStream, "", "", -1.0, null);
            }
            handler.removeMessages(REFRESH);
            updateLockMode();
        } catch (RemoteException e) {
            MainLogger.throwable(e, "Error stopping player: %s", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audiobookplayer_menu, menu);
        return true;
    }

    /**
     * The back and forward items reflect whether their history stacks hold entries; bookmark and
     * sleep need a book. The store item is shown and enabled only in trial builds.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_back).setEnabled(GeneralUtilities.hasData(previousPositions));
        menu.findItem(R.id.menu_forward).setEnabled(GeneralUtilities.hasData(nextPositions));
        boolean hasBook = book != null;
        menu.findItem(R.id.menu_bookmark).setEnabled(hasBook);
        menu.findItem(R.id.menu_sleep).setEnabled(hasBook);

        BuildMode mode = TrialNonTrialUtilities.getMode();

        MenuItem goToAppItem = menu.findItem(R.id.go_to_app);
        goToAppItem.setVisible(mode.isTrial());
        goToAppItem.setEnabled(mode.isTrial());

        if (mode.isTrial()) {
            goToAppItem.setIcon(mode.getStoreIconId());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        BuildMode mode = TrialNonTrialUtilities.getMode();

        if (mode.isTrial() && item.getItemId() == R.id.go_to_app) {
            try {
                String url = mode.getStoreUrl();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
            } catch (Exception e) {
                MainLogger.throwable(e, "Error going to full app page: %s", e);
            }
        } else {
            switch (item.getItemId()) {
                case R.id.menu_back:
                    moveToPreviousPosition();
                    break;
                case R.id.menu_forward:
                    moveToNextPosition();
                    break;

                // The button priority and speed-control settings are snapshotted before the
                // settings screen changes the shared configuration, so handleSettingsChanges can
                // tell whether they changed.
                case R.id.menu_settings:
                    Intent settingsIntent = new Intent(this, SettingsMainActivity.class);
                    Configuration conf = Repository.getConfiguration();
                    oldButtonPriority = conf.getButtonReceiverPriority();
                    oldEnableSpeedControl = conf.isEnabledSpeedControl();
                    startActivityForResult(settingsIntent, GeneralAndroidUtilities.SETTINGS_CODE);
                    break;
                case R.id.menu_library:
                    runLibraryActivity();
                    break;

                // Closing while playing asks for confirmation first; when paused, the app closes
                // at once.
                case R.id.menu_close:
                    if (isPlaying()) {
                        GeneralAndroidUtilities.buildYesNoDialog(this,
                                getString(R.string.prompt_close),
                                getString(R.string.yes),
                                getString(R.string.no),
                                new CloseDialogAction()).show();
                    } else {
                        closeApp();
                    }
                    break;
                case R.id.menu_bookmark:
                    bookmarkDialogListener.onClick(bookmark);
                    break;

                case R.id.menu_sleep:
                    sleepListener.onClick(sleepTimer);
                    break;

                case R.id.menu_statistics:
                    Intent statsIntent = new Intent(this, StatisticActivity.class);
                    startActivity(statsIntent);
                    break;

                case R.id.menu_help:
                    Intent helpIntent = new Intent(this, HelpActivity.class);
                    startActivity(helpIntent);
                    break;
                case R.id.menu_support:
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://support.example/guide")
                    ));
                    break;
                default:
                    MainLogger.warn("Unrecognized option in menu: %d", item.getItemId());
                    handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Passes the current book's key, its duration in ms and its chapter count, or key -1 when none
     * is loaded. handlerForLibrary is published for the library screen while it is open.
     */
    private void runLibraryActivity() {
        Intent intent = new Intent(this, LibraryActivity.class);
        if (book != null) {
            intent.putExtra("book", book.getKey());
            intent.putExtra("duration", book.getDuration().getMillis());
            intent.putExtra("chapters", book.getChapters().size());
        } else {
            intent.putExtra("book", -1);
        }

        handlerForLibrary = handler;
        startActivityForResult(intent, GeneralAndroidUtilities.LIBRARY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A returned key > 0 that resolves to a book is loaded with alwaysAutoPlay true; an
            // unresolvable key only flashes a message. Cancelling the library only redraws the
            // cover, 100 ms later.
            case GeneralAndroidUtilities.LIBRARY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    int key = data.getIntExtra("book", -1);
                    if (key > 0) {
                        Book bookByKey = Repository.getLibrary().getBookByKey(key);
                        if (bookByKey != null) {
                            flashMessage(getString(R.string.loading) + " " + bookByKey.getTitle());
                            loadBook(bookByKey, true);
                        } else {
                            flashMessage(getString(R.string.cannot_find_book) + " " + String.valueOf(key));
                        }
                    }
                } else {
                    if (book != null) {
                        sendCycleCoverCommand();
                    }
                }
                handlerForLibrary = null;
                break;
            // OK persists the edited configuration and applies it. CANCELED reloads the
            // configuration from storage, discarding whatever the in-memory configuration now
            // holds, and returns early.
            case GeneralAndroidUtilities.SETTINGS_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        MainLogger.info("Updated settings, conf is %s",
                                Repository.getConfiguration());
                        Repository.persistConfiguration(this);
                        flashMessage(getString(R.string.settings_updated));

                        handleSettingsChanges();
                        break;
                    case Activity.RESULT_CANCELED:
                        // restore configuration from file
                        Repository.loadConfiguration(this);
                        return;
                }
        }
    }

    /**
     * Applies the settings that take effect here: button states, library folder, voice prompts,
     * player configuration, wake lock and rotation lock. For stream type, button-receiver priority
     * and speed control only a message dialog is shown; audioStream itself is left unchanged.
     */
    private void handleSettingsChanges() {
        enableDisableButtons();
        handleBaseFolderChange();

        Configuration conf = Repository.getConfiguration();
        if (conf.getAudioStreamType() != audioStream) {
            GeneralAndroidUtilities.showMessageDialog(this,
                    getString(R.string.audio_stream_type_change_message));
        }
        if (conf.getButtonReceiverPriority() != oldButtonPriority) {
            GeneralAndroidUtilities.showMessageDialog(this,
                    getString(R.string.button_receiver_priority_change_message));
        }

        if (conf.isEnabledSpeedControl() != oldEnableSpeedControl) {
            GeneralAndroidUtilities.showMessageDialog(this,
                    getString(R.string.enable_speed_control_change_message));
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.updateConfigurationData();
            } catch (Exception e) {
                MainLogger.throwable(e, "Error updating show notification post-settings-change: %s", e);
            }
        }

        loadSoundsIfRequired();
        updateLockMode();
        updateScreenRotationLock();
    }

    /**
     * Acts only when the configured library folder differs from the DAL's current one. If the DAL
     * reports the move done, the library's file references are rewritten from the old folder to
     * the new and the whole library is saved again. Otherwise, or on an exception, a failure
     * message names both folders and the reason.
     */
    private void handleBaseFolderChange() {
        File oldBaseFolder = Repository.getFileDal().getBaseFolder();
        File newBaseFolder = Repository.getConfiguration().getLibraryFolder(this);
        try {
            MainLogger.debug("Current base folder %s, should be %s", oldBaseFolder, newBaseFolder);
            if (!oldBaseFolder.equals(newBaseFolder)) {
                boolean moved = Repository.getFileDal().changeBaseFolder(newBaseFolder,
                        !Repository.getConfiguration().isSaveLibraryInInternalStorage());
                if (moved) {
                    Library library = Repository.getLibrary();
                    library.moveFiles(oldBaseFolder, newBaseFolder);
                    Repository.getFileDal().saveEntireLibrary(library);
                    String message = String.format(getString(R.string.message_library_moved),
                            oldBaseFolder,
                            newBaseFolder
                    );
                    GeneralAndroidUtilities.showMessageDialog(this, message);
                } else {
                    String message = String.format(getString(R.string.message_library_move_failed),
                            oldBaseFolder,
                            newBaseFolder,
                            "Cannot move files"
                    );
                    GeneralAndroidUtilities.showMessageDialog(this, message);
                }
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error moving library: %s", e);
            String message = String.format(getString(R.string.message_library_move_failed),
                    oldBaseFolder,
                    newBaseFolder,
                    e
            );
            GeneralAndroidUtilities.showMessageDialog(this, message);
        }
    }

    /**
     * There are four outcomes. A null book, or a book with missing files, clears the screen after
     * saving the old book's data. The same book already shown is either reloaded, paused, into an
     * empty player at its saved position, or only gets its cover redrawn. Any other book replaces
     * the current one through setBook and becomes the saved current book for the next launch. A
     * failed getBook leaves playerBook at -1, which counts as an empty player.
     */
    private void loadBook(Book b, boolean alwaysAutoPlay) {
        int playerBook = -1;
        try {
            playerBook = mediaPlayer.getBook();
        } catch (Exception e) {
            MainLogger.throwable(e, "Failed to get service book: %s", e);
        }
        MainLogger.debug("Playing book %s, current book is %s ; player book is %d", str(b),
                str(book), playerBook);
        if (b == null) {
            preRemoveBook();
            removeBook();
        } else if (!b.getMissingFiles().isEmpty()) {
            MainLogger.warn("Missing files when trying to play %s: %s", str(b), b.getMissingFiles());
            flashMessage(getString(R.string.flash_missing_file));
            preRemoveBook();
            removeBook();
        } else if (book != null && book.getKey().equals(b.getKey())) {
            if (playerBook < 0) {
                loadBookInPlayerOnly(b);
            } else {
                MainLogger.debug("Book to play (%s) is the same as the one we have (%s)" +
                        " - not doing anything.",
                        str(b), str(book));
                sendCycleCoverCommand();
            }
        } else {
            MainLogger.info("Setting book %s in app and player", str(b));
            setBook(b, alwaysAutoPlay);
            Repository.getConfigurationDal().persistCurrentBookKey(this, b.getKey());
        }
    }

    /**
     * The countdown of 15 lets cycleCoverImage retry every 100 ms while the cover view has no
     * height yet. After about 1.5 s of retries it falls back to a default size.
     */
    private void sendCycleCoverCommand() {
        handler.sendMessageDelayed(handler.obtainMessage(CYCLE_COVER, 15), 100);
    }

    /**
     * Used when the app shows a book the service no longer holds. The chapters are sent to the
     * player again, and the player is positioned at the saved position (or 0) without starting
     * playback.
     */
    private void loadBookInPlayerOnly(Book b) {
        MainLogger.info("Book %s loaded in app, but not in player, setting book in player",
                str(b));
        setBookInPlayer(b);
        UserBookData userData = b.getUserData();
        Duration lastPosition;
        if (userData != null && userData.getLastPosition() != null) {
            lastPosition = userData.getLastPosition();
        } else {
            lastPosition = new Duration(0);
        }
        MainLogger.info("Setting player book position to %s " +
                "(current chapter is %s, seekbar position %d)",
                lastPosition, chapter, seekBar.getProgress());
        setChapter(lastPosition);
        play(lastPosition, false);
    }

    /**
     * Chapters go to the player in the map's key order, each with its display name, file, and
     * inherent and play offsets in ms, serialized and compressed into one byte array. Speed is
     * -1.0 when speed control is off; otherwise it is the book's saved speed, or the default ratio
     * when the book has none. updateSpeedView shows -1.0 as 1.0.
     */
    private void setBookInPlayer(Book b) {
        try {
            if (mediaPlayer != null) {
                List<MediaPlayerService.PlayerChapterData> list =
                        new ArrayList<MediaPlayerService.PlayerChapterData>();
                for (Chapter chapter : b.getChapters().values()) {
                    list.add(new MediaPlayerService.PlayerChapterData(
                            chapter.getPlayIndex(),
                            GeneralUtilities.getSafeString(chapter.getChapterNameToDisplay(true)),
                            chapter.getFile().getFile(),
                            (int) chapter.getInherentOffset().getMillis(),
                            (int) chapter.getPlayOffset().getMillis()));
                }
                byte[] serializedChaptersData = GeneralUtilities.serializeAndCompress(list);

                MainLogger.debug("Calling set book, chapters size is %d chapters, %d bytes",
                        list.size(),
                        serializedChaptersData != null ? serializedChaptersData.length : -1
                );

                double speed = -1.0;
                if (Repository.getConfiguration().isEnabledSpeedControl()) {
                    if (b.getUserData().getSpeed() != null) {
                        speed = b.getUserData().getSpeed();
                    } else {
                        speed = Repository.getConfiguration().getDefaultSpeedRatio();
                    }
                }

                mediaPlayer.setBook(b.getKey(),
                        audioStream,
                        GeneralUtilities.getSafeString(b.getTitle()),
                        GeneralUtilities.getSafeString(b.getArtist()),
                        speed,
                        serializedChaptersData
                );

                updateSpeedView(speed);
            }
        } catch (RemoteException e) {
            MainLogger.throwable(e, "Error setting book in player: %s", e);
        }
    }

    /**
     * Adopts the book the service is already playing. The player is not reset, and the position
     * shown is read back from the player. If that same book is already shown, nothing changes.
     */
    private void loadAlreadyPlayedBook(Book b) {
        MainLogger.debug("Loading played book %s, current book is %s", str(b), str(book));
        if (b == null) {
            preRemoveBook();
            removeBook();
        } else if (book != null && book.getKey().equals(b.getKey())) {
            MainLogger.warn("Book to already play (%s) is the same as the one we have (%s)" +
                    " - not doing anything.",
                    str(b), str(book));
        } else {
            setAlreadyPlayedBook(b);
            postPlayActions();
            Repository.getConfigurationDal().persistCurrentBookKey(this, b.getKey());
        }
    }

    /**
     * Saves only what changed since the last save, unless forced. A zero book or chapter position
     * is never stored, so a zero reading cannot replace a saved position. Volume uses 7 when no
     * AudioManager is available. A speed of 0 or less counts as none, and a saved speed is only
     * ever replaced, never cleared. lastPlayed is stamped only when something is written.
     */
    private void persistUserBookData(boolean forcePersist) {
        try {
            MainLogger.debug("Persist used book data called, force persist is %s", forcePersist);
            if (book == null) {
                MainLogger.verbose("No book loaded, skipping persist user data");
            } else if (mediaPlayer instanceof DummyMediaPlayerService) {
                MainLogger.verbose("Dummy player in use, skipping persist user data");
            } else {
                UserBookData userData = book.getUserData();
                if (userData == null) {
                    userData = new UserBookData();
                }

                boolean persist = forcePersist;

                long pos = getBookPosition();
                long chapterPosition = getChapterPosition();
                Duration keptLastPos = userData.getLastPosition();
                // For example, a saved position of 3600000 with the player now at 3605000 counts
                // as a change and sets persist; a reading of 3600000 again leaves persist as it
                // was.
                if (keptLastPos == null || keptLastPos.getMillis() != pos) {
                    if (pos == 0 || chapterPosition == 0) {
                        MainLogger.warn("Skipping last position update, book position is %d, " +
                                "chapter position is %d", pos, chapterPosition);
                    } else {
                        userData.setLastPosition(new Duration(pos));
                        MainLogger.debug("Book position changed from %s to %s (%d)", keptLastPos,
                                userData.getLastPosition(), pos);
                        persist = true;
                    }
                }

                Integer keptVolume = userData.getVolume();
                AudioManager audioManager = getAudioManager();
                int volume = audioManager == null ? 7 : audioManager.getStreamVolume(audioStream);
                if (keptVolume == null || keptVolume != volume) {
                    userData.setVolume(volume);
                    MainLogger.debug("Book volume changed from %s to %d", keptVolume, volume);
                    persist = true;
                }

                Double keptSpeed = userData.getSpeed();
                Double speed = mediaPlayer.getPlaySpeed();
                if (speed <= 0) {
                    speed = null;
                }

                boolean isSpeedChanged;
                if (keptSpeed == null) {
                    isSpeedChanged = speed != null;
                } else {
                    isSpeedChanged = !keptSpeed.equals(speed);
                }

                if (isSpeedChanged && speed != null) {
                    userData.setSpeed(speed);
                    MainLogger.debug("Book play-speed changed from %s to %.3f", keptSpeed, speed);
                    persist = true;
                }

                if (persist) {
                    userData.setLastPlayed(new Date());
                    Repository.getFileDal().saveUserData(book);
                    MainLogger.debug("Persisted book %s user data: %s",
                            book.getTitle(),
                            userData.toLogString());
                } else {
                    MainLogger.debug("Nothing changed, not persisting user data");
                }
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error saving user book data: %s", e);
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The current book's data is saved and the player emptied before the new chapters are sent. A
     * saved position near the end is moved back to 30 s before the end, and autoplay is then
     * suppressed. Autoplay (START_PLAY after 600 ms) happens only when requested, not near the
     * end, not in a trial build, and with startup mode LAST_BOOK_PLAYING.
     */
    private void setBook(Book b, boolean alwaysAutoPlay) {
        preRemoveBook();
        stopMediaPlayer("Setting book " + str(b));

        setBookInPlayer(b);

        book = b;
        setTitleAndArtist();

        UserBookData userData = b.getUserData();
        Duration lastPosition = userData.getLastPosition();
        MainLogger.debug("Book %d(%s) last position is %s", book.getKey(), book.getTitle(), lastPosition);
        boolean disableAutoPlay = false;
        if (lastPosition == null) {
            MainLogger.debug("Cannot find last position for book. User book data is: %s", userData);
            lastPosition = new Duration(0);
        } else {
            if (b.getDuration() != null) {
                // diff is the same remaining-time measure that setChapter shows in leftBook.
                // Example: a 36000000 ms book saved at 35980000 gives 20000, inside -5000..30000,
                // so the position becomes 35970000 and autoplay is off. Saved at 35900000 it gives
                // 100000, and the position is kept. A position up to 5 s past the end also
                // qualifies.
                long diff = Duration.diff(lastPosition, b.getDuration()).getMillis();
                if (diff >= -5000 && diff <= 30000) {
                    MainLogger.info("Setting book with a near-end position (%s out of %s) - diff is %d." +
                            " Changing position to ensure 30 seconds and pausing",
                            lastPosition, b.getDuration(), diff);
                    lastPosition = new Duration(b.getDuration().getMillis() - 30 * 1000);
                    disableAutoPlay = true;
                }
            }
        }

        setChapter(lastPosition);
        setBookVolume();

        // Positions the player paused (false); any actual playback comes from the delayed
        // START_PLAY below.
        play(lastPosition, false);

        if (alwaysAutoPlay && !disableAutoPlay && !TrialNonTrialUtilities.isTrial()) {
            if (Repository.getConfiguration().getStartupMode() == Configuration.StartupMode.LAST_BOOK_PLAYING) {
                handler.sendMessageDelayed(handler.obtainMessage(START_PLAY), 600);
                if (TrialNonTrialUtilities.isTrial()) {
                    MainLogger.debug("Sending disallow play delayed message (new book set)");
                    handler.sendMessageDelayed(handler.obtainMessage(DISALLOW_PLAY),
                            TRIAL_MAX_PLAY_TIME);
                }
            }
        }
    }

    private void setTitleAndArtist() {
        if (book != null) {
            title.setText(GeneralUtilities.getString(book.getTitle()));
            artist.setText(GeneralUtilities.getString(book.getArtist()));
        }
    }

    /**
     * Acts only with keep-volume-per-book on and a saved volume. A saved value above the stream's
     * current maximum is capped to that maximum, and flags 0 means the system volume UI is not
     * shown.
     */
    private void setBookVolume() {
        try {
            if (Repository.getConfiguration().isKeepVolumePerBook()) {
                Integer volume = book.getUserData().getVolume();
                MainLogger.info("Setting volume %s for book %s", volume, str(book));

                AudioManager audioManager = getAudioManager();
                if (volume != null && audioManager != null) {
                    int streamMaxVolume = audioManager.getStreamMaxVolume(audioStream);
                    MainLogger.debug("Max volume is %d", streamMaxVolume);
                    audioManager.setStreamVolume(audioStream, Math.min(volume,
                            streamMaxVolume), 0);
                }
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error setting book volume: %s", e);
        }
    }

    /**
     * Unlike setBook, the player is neither stopped nor reloaded. Only the previous book's data is
     * saved, and the screen is set from the player's current position.
     */
    private void setAlreadyPlayedBook(Book b) {
        preRemoveBook();

        book = b;
        setTitleAndArtist();

        int position = 0;
        try {
            position = mediaPlayer.getPositionInBook();
        } catch (RemoteException e) {
            MainLogger.throwable(e, "Error getting position in book: %s", e);
        }

        MainLogger.info("Setting already played position to %s", position);
        setChapter(new Duration(position));
    }

    /**
     * Sends the player the chapter's play index and the offset into that chapter, so chapter must
     * already match bookPosition through setChapter; otherwise the offset is measured from the
     * wrong chapter. newStatePlaying null keeps the current play state, true starts playback,
     * false loads paused. Errors are logged, not thrown.
     */
    private void play(Duration bookPosition, Boolean newStatePlaying) {
        MainLogger.debug("Playing book position %s (new state %s)", bookPosition, newStatePlaying);
        try {
            Duration offsetInChapter = Duration.diff(chapter.getPlayOffset(), bookPosition);
            boolean toPlay = newStatePlaying != null ? newStatePlaying : isPlaying();

            MainLogger.debug("Chapter offset is %s. Play is %s, chapter index is %s",
                    offsetInChapter, toPlay, chapter.getPlayIndex());

            // A chapter without a play index is sent as index 0.
            mediaPlayer.playChapter(chapter.getPlayIndex() == null ? 0 : chapter.getPlayIndex(),
                    (int) offsetInChapter.getMillis(),
                    toPlay);

            postPlayActions();
        } catch (Exception e) {
            MainLogger.throwable(e, "Error playing at %s: %s", bookPosition, e);
        }
    }

    /**
     * Refreshes the play icon and the clock at once and restarts the refresh chain. It then runs
     * the user-data update synchronously, which also schedules the next three-minute save,
     * schedules a statistics update in 5 s and re-evaluates the lock.
     */
    private void postPlayActions() {
        boolean isPlaying = isPlaying();
        play.setImageResource(Repository.getConfiguration().getPlayButtonDrawable(isPlaying));
        play.setContentDescription(getString(isPlaying ? R.string.cd_pause : R.string.cd_play));
        long next = handler.refreshNow();
        handler.queueNextRefresh(next);

        if (TrialNonTrialUtilities.isTrial()) {
            MainLogger.debug("Sending disallow play delayed message (post play action)");
            handler.sendMessageDelayed(handler.obtainMessage(DISALLOW_PLAY), TRIAL_MAX_PLAY_TIME);
        }

        handler.handleMessage(handler.obtainMessage(UPDATE_USER_BOOK_DATA, Boolean.FALSE));
        handler.sendMessageDelayed(handler.obtainMessage(UPDATE_STATISTICS), 5000);
        StatisticsManager.updatePlayTime();

        updateLockMode();
    }

    /**
     * Picks the chapter containing bookPosition, or the chapter under key 0 if none matches. It
     * then redraws the chapter label, both position and remaining pairs and the seek bar, whose
     * range is in whole seconds. A change of chapter object triggers a cover redraw. Example: play
     * index 2 of 12 chapters named "Intro" formats the label with 3, 12 and ": " plus the display
     * name. With no book loaded it only logs.
     */
    private void setChapter(Duration bookPosition) {
        if (book == null) {
            MainLogger.warn("Trying to set position %s on null book", bookPosition);
        } else {
            MainLogger.debug("Setting chapter for %s, position %s", str(book), bookPosition);
            SortedMap<Integer, Chapter> chapters = book.getChapters();
            Chapter previousChapter = chapter;
            chapter = book.getChapterAt(bookPosition);
            MainLogger.debug("Matching chapter is %s",
                    chapter == null ? "N/A" : String.valueOf(chapter.getPlayIndex()));

            if (chapter == null) {
                chapter = chapters.get(0);
            }

            if (previousChapter != chapter) {
                sendCycleCoverCommand();
            }

            String chapterSuffix = GeneralUtilities.hasDataNonNullString(chapter.getName()) ?
                    ": " + chapter.getChapterNameToDisplay(true) : "";
            String name = String.format(getString(R.string.chapter_format),
                    chapter.getPlayIndex() + 1,
                    chapters.size(),
                    chapterSuffix
            );
            chapterName.setText(name);

            positionBook.setText(bookPosition.toString());
            leftBook.setText(
                    Duration.diff(bookPosition, book.getDuration()).toString());

            Duration positionInChapter = Duration.diff(chapter.getPlayOffset(), bookPosition);

            positionChapter.setText(positionInChapter.toString());
            leftChapter.setText(
                    Duration.diff(positionInChapter, chapter.getPlayDuration()).toString());

            // Button states depend on the chapter (next is disabled in the last one), so they are
            // recomputed after every chapter change.
            enableDisableButtons();

            seekBar.setMax(chapter.getPlayDuration().getSeconds());
            seekBar.setProgress(positionInChapter.getSeconds());
        }
    }

    /**
     * index is a retry countdown. While the cover view reports height 0 and index > 0, the command
     * is reposted after 100 ms with index - 1; at 0 a default height of 296 dip and a matching
     * width are used. A chapter's own image wins; otherwise the book's usable images are cycled
     * using the chapter's play index.
     */
    private void cycleCoverImage(int index) {
        if (book != null) {
            boolean showLyrics = Repository.getConfiguration().isDisplayLyrics() &&
                    chapter != null && GeneralUtilities.hasData(chapter.getLyrics());
            hideShowLyrics(showLyrics);
            int availableHeight = coverImage.getHeight();
            int availableWidth = coverImage.getWidth();
            MainLogger.debug("Got cycle cover command with countdown index %d ; Dimensions are %dx%d",
                    index, availableWidth, availableHeight);
            if (availableHeight <= 0) {
                if (index > 0) {
                    int nextIndex = index - 1;
                    MainLogger.debug("No height, resending cycle cover with index %d", nextIndex);
                    handler.sendMessageDelayed(handler.obtainMessage(CYCLE_COVER, nextIndex), 100);
                    return;
                } else {
                    availableHeight = GeneralAndroidUtilities.dipToPixels(this, 296);
                    availableWidth = GeneralUtilities.getCoverWidth(availableHeight);
                    MainLogger.debug("Default widthxheight for cover is %dx%d", availableWidth,
                            availableHeight);
                }
            }

            double ratio = ((double) availableWidth) / availableHeight;
            MainLogger.debug("Setting cover image, dimensions are %dx%d, ratio is %.3f. " +
                    "Chapter is %s. Has image is %s",
                    availableWidth,
                    availableHeight,
                    ratio,
                    chapter == null ? null : chapter.getName(),
                    chapter == null ? null : chapter.getImage()
            );

            if (chapter != null && chapter.getImage() != null) {
                GeneralAndroidUtilities.setCoverImage(getResources(),
                        coverImage,
                        Arrays.asList(new Image[]{chapter.getImage()}),
                        book.getKey(),
                        ratio,
                        availableWidth,
                        availableHeight,
                        0,
                        true,
                        showLyrics
                );
            } else {
                List<Image> usableImages = book.getUsableImages();
                MainLogger.debug("Got usable images: %s", usableImages);
                GeneralAndroidUtilities.setCoverImage(
                        getResources(),
                        coverImage,
                        usableImages,
                        book.getKey(),
                        ratio,
                        availableWidth,
                        availableHeight,
                        book.getImageIndexToDisplay(usableImages, chapter.getPlayIndex()),
                        true,
                        showLyrics
                );
            }
        }
    }

    /**
     * Lyrics replace the cover only when the setting is on and the current chapter has lyrics;
     * otherwise the box is hidden and the text cleared.
     */
    private void hideShowLyrics(boolean showLyrics) {
        if (showLyrics) {
            MainLogger.debug("Cycle cover image - lyrics enabled, showing lyrics instead of cover");
            findViewById(R.id.main_lyrics_box).setVisibility(View.VISIBLE);
            lyrics.setVisibility(View.VISIBLE);
            lyrics.setText(chapter.getLyrics());
        } else {
            findViewById(R.id.main_lyrics_box).setVisibility(View.INVISIBLE);
            lyrics.setVisibility(View.INVISIBLE);
            lyrics.setText("");
        }
    }

    /**
     * Also persists key -1, so the next launch starts with no book. It does not save the book's
     * user data; callers that need that call preRemoveBook first.
     */
    private void removeBook() {
        stopMediaPlayer("Removing book");
        book = null;
        chapter = null;
        updateViewsAfterRemovingBook();
        enableDisableButtons();
        GeneralAndroidUtilities.findImageButton(this, R.id.main_cover).setImageResource(R.drawable.default_cover_2);
        Repository.getConfigurationDal().persistCurrentBookKey(this, -1);
        updateLockMode();
    }

    /**
     * With nothing loaded, the seek bar is set to 50 of 100, which puts the thumb in the middle.
     */
    private void updateViewsAfterRemovingBook() {
        title.setText(getString(R.string.no_book_loaded_message));
        artist.setText(getString(R.string.no_book_loaded_line1));
        chapterName.setText(getString(R.string.no_book_loaded_line2));
        positionBook.setText(Duration.ZERO_STRING);
        leftBook.setText(Duration.ZERO_STRING);
        positionChapter.setText(Duration.ZERO_STRING);
        leftChapter.setText(Duration.ZERO_STRING);
        seekBar.setMax(100);
        seekBar.setProgress(50);
    }

    /**
     * Recomputes every control from book, lock and trial state. Goto, prev, next, seek, speed and
     * lockable steps need the lock off; sleep and bookmark need only a book; play also needs
     * allowPlay. A side block is hidden (GONE) only when none of its four buttons is VISIBLE,
     * which is why the step buttons get their visibility first. The method ends with a cover
     * redraw request.
     */
    private void enableDisableButtons() {
        boolean hasBook = book != null;
        Configuration configuration = Repository.getConfiguration();
        boolean isUnlocked = !lockNecessaryButtons(configuration);
        gotoButton.setEnabled(hasBook && isUnlocked);
        sleepTimer.setEnabled(hasBook);
        sleepTimer.setVisibility(configuration.isShowSleepButton() ? View.VISIBLE : View.INVISIBLE);
        bookmark.setEnabled(hasBook);
        bookmark.setVisibility(configuration.isShowBookmarkButton() ? View.VISIBLE : View.INVISIBLE);
        prev.setEnabled(hasBook && isUnlocked);
        // Next is disabled when the chapter under the last key (size - 1) is the current one. With
        // no book, hasBook is false and short-circuits before book is read.
        next.setEnabled(hasBook && isUnlocked &&
                book.getChapters().get(book.getChapters().size() - 1) != chapter);

        Configuration.HeadsetAction coverAction = configuration.getCoverAction();
        coverImage.setEnabled(hasBook && coverAction != null
                && coverAction != Configuration.HeadsetAction.DISABLED);

        play.setImageResource(configuration.getPlayButtonDrawable(isPlaying()));
        play.setEnabled(hasBook && allowPlay);

        speedUp.setEnabled(isUnlocked && isSpeedControlAvailable());
        speedUp.setVisibility(isSpeedControlAvailable() ? View.VISIBLE : View.INVISIBLE);
        speedDown.setEnabled(isUnlocked && isSpeedControlAvailable());
        speedDown.setVisibility(isSpeedControlAvailable() ? View.VISIBLE : View.INVISIBLE);
        speedFactor.setVisibility(isSpeedControlAvailable() ? View.VISIBLE : View.INVISIBLE);

        for (StepGuiData guiData : StepGuiData.ALL_STEPS) {
            setStepButton(hasBook, guiData);
        }

        seekBar.setEnabled(hasBook && isUnlocked);


        boolean showLeftBlock = isAnyVisible(StepGuiData.SMALL_BACK_GUI_DATA.getPlayerButtonId(),
                StepGuiData.LARGE_BACK_GUI_DATA.getPlayerButtonId(),
                R.id.sleep_timer,
                R.id.speed_down_button);
        boolean showRightBlock = isAnyVisible(StepGuiData.SMALL_FORWARD_GUI_DATA.getPlayerButtonId(),
                StepGuiData.LARGE_FORWARD_GUI_DATA.getPlayerButtonId(),
                R.id.bookmark_button,
                R.id.speed_up_button);

        findViewById(R.id.step_back_block).setVisibility(showLeftBlock ? View.VISIBLE : View.GONE);
        findViewById(R.id.step_forward_block).setVisibility(showRightBlock ? View.VISIBLE : View.GONE);

        MainLogger.debug("Updating buttons. Show left is %s, show right is %s. " +
                "Visibility left is %d, right is %d",
                showLeftBlock, showRightBlock,
                findViewById(R.id.step_back_block).getVisibility(),
                findViewById(R.id.step_forward_block).getVisibility());

        sendCycleCoverCommand();
    }

    /**
     * True only when the lock is on and the configured lock-button mode locks buttons; that mode's
     * lockScreen flag is used separately by updateScreenRotationLock.
     */
    private boolean lockNecessaryButtons(Configuration configuration) {
        return isLocked && configuration.getLockButtonMode().lockButtons();
    }

    private boolean isAnyVisible(int... ids) {
        for (int id : ids) {
            if (findViewById(id).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visibility comes from the step's show setting, and a step not flagged as lockable stays
     * enabled while locked. The content description uses the long text form of the step size and
     * the label the short form; the label shows only when step sizes are displayed.
     */
    private void setStepButton(boolean hasBook, StepGuiData guiData) {
        Configuration.StepData stepData = guiData.getType().getStepData(Repository.getConfiguration());
        ImageButton button = GeneralAndroidUtilities.findImageButton(this, guiData.getPlayerButtonId());
        button.setVisibility(stepData.isShow() ? View.VISIBLE : View.INVISIBLE);
        button.setEnabled(hasBook &&
                        (!lockNecessaryButtons(Repository.getConfiguration()) || !stepData.isAllowLock())
        );
        button.setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);

        String longText = Configuration.stepSizeToText(guiData.getType().isPositive(), stepData.getStepSize(), true);
        button.setContentDescription(getString(guiData.getContentDescriptionPrefix()) + " " + longText);
        TextView textView = GeneralAndroidUtilities.findTextView(this, guiData.getPlayerTextId());
        textView.setVisibility(stepData.isShow() && Repository.getConfiguration().isShowStepSize() ?
                View.VISIBLE : View.INVISIBLE);
        String text = Configuration.stepSizeToText(guiData.getType().isPositive(), stepData.getStepSize(), false);
        textView.setText(text);
    }

    /**
     * Book position is the chapter's play offset in the book plus the position within the chapter,
     * or 0 without a chapter.
     */
    private long getBookPosition() {
        return chapter != null ? chapter.getPlayOffset().getMillis() + getChapterPosition() : 0;
    }

    /**
     * Several chapters can share one file, so the player's file position is reduced by the
     * chapter's offset within that file. Example: for a chapter starting 600000 ms into its file,
     * a player position of 615000 gives 15000; with a chapter play offset of 3600000 the book
     * position is 3615000.
     */
    private long getChapterPosition() {
        long position;
        if (chapter == null) {
            position = 0;
        } else {
            long mediaPlayerPosition = getMediaPlayerPosition();
            long chapterOffsetInFile = chapter.getFileOffset().getMillis();
            position = mediaPlayerPosition - chapterOffsetInFile;
        }
        return position;
    }

    /**
     * Returns 0 when reading fails; repeated failures remove the book, as described at errorCount.
     */
    private long getMediaPlayerPosition() {
        long position = 0;
        if (mediaPlayer == null) {
            MainLogger.warn("Media player is not set, returning position 0");
        } else {
            try {
                position = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                MainLogger.throwable(e, "Error getting player position: %s", e);
                errorCount++;
                if (errorCount > 3) {
                    handler.removeMessages(REFRESH);
                    handler.sendMessage(handler.obtainMessage(REMOVE_BOOK));
                }
            }
        }
        return position;
    }

    /**
     * A step past the end of the book is ignored, and a step before the start clamps to 0.
     * Example: at 10000 ms a -30000 step gives -20000, which becomes 0; a +30000 step that would
     * pass the duration does nothing.
     */
    private void performStep(long stepSize) {
        if (book != null) {
            long position = getBookPosition() + stepSize;
            if (position > book.getDuration().getMillis()) {
                MainLogger.debug("Ignoring step action (size %d), new position would be %d " +
                        "(longer than the book's duration %s)",
                        stepSize, position, book.getDuration().toPreciseString());
            } else {
                if (position < 0) {
                    position = 0;
                }

                Duration newPosition = new Duration(position);
                switchPosition(newPosition);
            }
        }
    }

    /**
     * Records the current position as a back-history entry, clearing forward history, before
     * jumping; play keeps the current playing state.
     */
    private void switchPosition(Duration newPosition) {
        Duration currentPosition = new Duration(getBookPosition());
        markPreviousPosition(currentPosition);
        setChapter(newPosition);
        play(newPosition, null);
    }

    /**
     * Runs when the service reports a finished file. The book counts as played out when the player
     * has no book or the current chapter is the last by index; the book is then removed and, if
     * the setting is on, the library's next book is loaded with autoplay. Otherwise only the
     * screen moves to the next chapter's start and a refresh is queued in 500 ms; no play command
     * is sent here.
     */
    public void onFileCompleted() {
        if (!isGoingDown) {
            int playerBook = 0;
            try {
                playerBook = mediaPlayer.getBook();
            } catch (RemoteException e) {
                MainLogger.throwable(e, "Can't get player book in onFileCompleted: %s", e);
            }
            MainLogger.debug("File play complete, player book is %d", playerBook);
            if (chapter == null || book == null) {
                removeBook();
            } else {
                int chapterIndex = chapter.getPlayIndex();
                SortedMap<Integer, Chapter> chapters = book.getChapters();

                // Example: with 5 chapters, index 4 gives 5 <= 5, so the book is played out; index
                // 3 moves to index 4.
                if (playerBook < 0 || chapters.size() <= chapterIndex + 1) {
                    MainLogger.info("Book is played-out");
                    Book nextBook = null;
                    boolean isPlayNext = Repository.getConfiguration().isPlayNextBookOnFinish();
                    if (isPlayNext) {
                        nextBook = Repository.getLibrary().getNextBook(book);
                        MainLogger.info("Next book to be played is %s", str(nextBook));
                    } else {
                        MainLogger.info("Next book feature turned off, not auto-loading next book");
                    }
                    removeBook();
                    if (nextBook != null) {
                        loadBook(nextBook, true);
                    }
                } else {
                    Chapter nextChapter = chapters.get(chapterIndex + 1);

                    setChapter(nextChapter.getPlayOffset());
                    handler.queueNextRefresh(500);
                }
            }
        }
    }

    /**
     * The framework creates each dialog id once through showDialog and reuses it; onPrepareDialog
     * refills it on every opening.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case GeneralAndroidUtilities.GOTO_CODE:
                MainLogger.debug("Creating goto dialog");
                gotoDialog = new GotoDialog(this);
                gotoDialog.setOnDismissListener(new GotoDialogDismissListener());
                result = gotoDialog;
                break;
            case GeneralAndroidUtilities.BOOKMARK_CODE:
                BookmarkDialog dialog = new BookmarkDialog(this);
                dialog.setOnDismissListener(new BookmarkDismissListener());
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GeneralAndroidUtilities.GOTO_CODE:
                gotoDialog = (GotoDialog) dialog;
                MainLogger.debug("Preparing goto dialog");

                // The goto dialog rebuilds its controls only when spinner mode changed or a
                // configuration change marked it. Its data is refreshed on every opening with the
                // current position, the duration and the chapters.
                if (book != null) {
                    boolean useSpinners = Repository.getConfiguration().isUseSpinners();
                    if (useSpinners != gotoDialog.isUseSpinners() || gotoDialog.isConfigurationChanged()) {
                        MainLogger.info("Spinners mode is %s (existing goto mode is %s), " +
                                "configuration changed is %s - recreating goto dialog data",
                                useSpinners, gotoDialog.isUseSpinners(), gotoDialog.isConfigurationChanged());
                        gotoDialog.setConfigurationChanged(false);
                        gotoDialog.setUseSpinners(useSpinners);
                        gotoDialog.createDialogData();
                    }

                    gotoDialog.setData(new Duration(getBookPosition()), book.getDuration(),
                            new ArrayList<Chapter>(book.getChapters().values()));
                }
                break;
            // setGotoPositionOnClose(null) clears any target left from the previous opening, so
            // BookmarkDismissListener jumps only when this opening sets a position.
            case GeneralAndroidUtilities.BOOKMARK_CODE:
                if (book != null) {
                    BookmarkDialog bookmarkDialog = (BookmarkDialog) dialog;
                    bookmarkDialog.setUserData(book.getUserData());
                    bookmarkDialog.setPositionOnStartup(new Duration(getBookPosition()));
                    bookmarkDialog.setGotoPositionOnClose(null);
                    bookmarkDialog.setOwnerActivity(this);
                    bookmarkDialog.createDialogData(handler);
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Pops the back stack and pushes the current position onto the forward stack, so going back
     * and then forward returns to the starting spot; moveToNextPosition mirrors this.
     */
    private void moveToPreviousPosition() {
        if (GeneralUtilities.hasData(previousPositions) && book != null) {
            Duration pos = previousPositions.pop();
            pushPosition(nextPositions, new Duration(getBookPosition()));
            setChapter(pos);
            play(pos, null);
        }
    }

    private void moveToNextPosition() {
        if (GeneralUtilities.hasData(nextPositions) && book != null) {
            Duration pos = nextPositions.pop();
            pushPosition(previousPositions, new Duration(getBookPosition()));
            setChapter(pos);
            play(pos, null);
        }
    }

    /**
     * Any new jump invalidates forward history, as in a browser.
     */
    private void markPreviousPosition(Duration pos) {
        nextPositions.clear();
        pushPosition(previousPositions, pos);
        MainLogger.debug("Pushing position to previous stack. It is now %s", previousPositions);
    }

    /**
     * Index 0 of a Stack is its oldest entry, so an eleventh push drops the oldest and keeps the
     * ten newest.
     */
    private void pushPosition(Stack<Duration> stack, Duration pos) {
        stack.push(pos);
        if (stack.size() > 10) {
            stack.remove(0);
        }
    }

    /**
     * Goes through the handler, so the service callback can use it as well as main-thread code.
     */
    private void flashMessage(String message) {
        Message msg = handler.obtainMessage(FLASH_MESSAGE, message);
        handler.sendMessage(msg);
    }

    /**
     * No player, or any failure while asking, reads as not playing.
     */
    private boolean isPlaying() {
        boolean playing = true;
        try {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                playing = false;
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error checking isPlaying: %s", e);
            playing = false;
        }
        return playing;
    }

    public static PlayHandler getHandlerForLibrary() {
        return handlerForLibrary;
    }

    /**
     * Volume keys trigger an immediate, unforced user-data save, which stores the volume only if
     * it differs from the saved one; the key event is still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handler.handleMessage(handler.obtainMessage(UPDATE_USER_BOOK_DATA, Boolean.FALSE));
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The steps run in this order. The startup flag is cleared because this is an ordered exit.
     * Playback is paused through the play listener, so rewind-on-pause applies. Messages are
     * dropped and isGoingDown set before saving, which also discards the messages the pause just
     * posted. Then the player is stopped, shut down and unbound, and mediaPlayer is reset even if
     * shutdown fails.
     */
    private void closeApp() {
        if (Repository.getConfigurationDal().isStartingUp(this)) {
            MainLogger.debug("Ordered exit. Setting incomplete-startup mode to false");
            Repository.getConfigurationDal().setIsStartingUp(this, false);
        }
        MainLogger.info("Close player command received...");
        MainLogger.debug("User closes player, pausing");

        if (playPauseListener != null && isPlaying()) {
            playPauseListener.additionalClickAction(play);
        }
        MainLogger.debug("User closes player, cancelling messages");
        removeAllMessages();
        MainLogger.debug("User closes player, persisting data");
        persistUserBookData(false);
        StatisticsManager.updatePlayTime();
        MainLogger.debug("User closes player, stopping player");
        stopMediaPlayer("Closing player");
        MediaButtonIntentReceiver.setEnabled(false);
        sleepManager.shutdown();

        MainLogger.debug("User closes player, shutting player down");
        try {
            mediaPlayer.shutdown();
            MainLogger.debug("User closes player, unbinding");
            unbindFromService();
        } catch (RemoteException e) {
            MainLogger.throwable(e, "Error shutting down player service: %s", e);
        } finally {
            mediaPlayer = DUMMY_SERVICE;
        }

        MainLogger.info("User closes player - going down...");
        AudioBookPlayer.this.finish();
    }

    /**
     * Runs after closeApp as well as on system destruction. After closeApp, persistUserBookData
     * skips its work because mediaPlayer is DUMMY_SERVICE, and unbindFromService does not unbind
     * again because the connection is already null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainLogger.info("Removing all messages");
        removeAllMessages();

        MainLogger.info("Releasing lock (destroy)");
        lockManager.acquireOrReleaseLock(false);
        MainLogger.debug("Destroy, persisting book data");

        persistUserBookData(false);

        MainLogger.info("Destroying, unregistering player intent receiver");
        unregisterReceiver(playerIntentReceiver);

        MainLogger.info("Destroying, unbinding from player service");
        unbindFromService();

        MainLogger.info("Destroying, stopping sound pool loader");
        if (soundPoolLoader != null) {
            soundPoolLoader.setKeepRunning(false);
        }
    }

    /**
     * Errors while removing the callback are ignored. The connection is nulled after unbinding, so
     * a second call does not unbind twice.
     */
    private void unbindFromService() {
        try {
            MainLogger.debug("Unregistering callback");
            mediaPlayer.unregisterCallback(mCallback);
        } catch (Exception e) {
            // There is nothing special we need to do if the service has crashed.
        }

        if (connectionToMediaPlayer != null) {
            MainLogger.debug("Unbinding from service");
            unbindService(connectionToMediaPlayer);
            connectionToMediaPlayer = null;
        }
    }

    /**
     * The framework calls this instead of recreating the activity, so the layout for the new
     * configuration is built by hand in postRotateUpdates. An open goto dialog is marked changed
     * and dismissed, then reopened after the rebuild so it uses the new layout.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        MainLogger.debug("Configuration changed: %s, lock is %s and lock mode is %s, goto dialog obj is %s",
                newConfig, isLocked, Repository.getConfiguration().getLockButtonMode(), gotoDialog);
        super.onConfigurationChanged(newConfig);

        boolean reopenGotoDialog = false;
        if (gotoDialog != null) {
            try {
                MainLogger.debug("Updating goto dialog about configuration change");
                gotoDialog.setConfigurationChanged(true);
                if (gotoDialog.isShowing()) {
                    MainLogger.warn("Configuration changed while goto dialog is open, dismissing dialog");
                    gotoDialog.dismiss();
                    reopenGotoDialog = true;
                }
            } catch (Exception e) {
                MainLogger.throwable(e, "Error dismissing goto dialog on configuration change: %s", e);
            }

        }

        postRotateUpdates();

        if (reopenGotoDialog) {
            try {
                MainLogger.warn("Reopening goto dialog");
                gotoListener.onClick(gotoButton);
            } catch (Exception e) {
                MainLogger.throwable(e, "Error reopening goto dialog on configuration change: %s", e);
            }
        }
    }

    /**
     * Rebuilds views and listeners, then refills them from the current book and the player's
     * speed, or shows the no-book texts. A quick cover command (countdown 3 after 20 ms) is sent
     * in addition to the one enableDisableButtons sends.
     */
    private void postRotateUpdates() {
        setViewAndButtons("Configuration change");
        if (book != null) {
            setTitleAndArtist();
            setChapter(new Duration(getBookPosition()));
            try {
                double actualSpeed = mediaPlayer.getPlaySpeed();
                updateSpeedView(actualSpeed);
            } catch (RemoteException e) {
                MainLogger.throwable(e, "Error getting speed after rotation: %s", e);
            }
            handler.sendMessageDelayed(handler.obtainMessage(CYCLE_COVER, 3), 20);
        } else {
            updateViewsAfterRemovingBook();
        }
        enableDisableButtons();
    }

    /**
     * Formats "key (title/artist)" for logs and messages, or "N/A" for null.
     */
    public static String str(Book b) {
        return b == null ? "N/A" : String.format("%s (%s/%s)", b.getKey(), b.getTitle(), b.getArtist());
    }

    /**
     * Saves the current book's position, volume and speed before it is replaced; the save is
     * unforced, so only changes are written.
     */
    private void preRemoveBook() {
        if (book != null) {
            try {
                persistUserBookData(false);
            } catch (Exception e) {
                MainLogger.throwable(e, "Error pre removing book %s: %s", book, e);
            }
        }
    }

    /**
     * Marks shutdown before clearing, so handleMessage ignores any message still delivered or
     * posted afterwards.
     */
    private void removeAllMessages() {
        isGoingDown = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Needs the setting on, a chapter whose audio format supports speed control and a player that
     * reports support; any exception means unavailable.
     */
    private boolean isSpeedControlAvailable() {
        boolean available = false;
        try {
            if (Repository.getConfiguration().isEnabledSpeedControl() &&
                    chapter != null && chapter.getFile().getAudioFormat().isSpeedControlSupported()) {
                available = mediaPlayer.isPlaySpeedSupported();
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error getting isPlaySpeedSupported: " + e);
        }
        return available;
    }

    /**
     * Non-positive or NaN speeds display as 1.0. Near normal speed the text is white, slower is
     * red and faster green. Examples: 0.5 gives 25 steps and rgb(230,0,0); 1.5 gives (4.01 - 1.5)
     * * 50 = 125 steps and rgb(0,130,0); 4.01 gives rgb(0,255,0).
     */
    private void updateSpeedView(double speed) {
        if (!(speed > 0)) {
            speed = 1.0;
        }
        int color = Color.rgb(255, 255, 255);
        if (speed < 0.99) {
            int steps = (int) (speed * 50);
            color = Color.rgb(255 - steps, 0, 0);
        } else if (speed > 1.01) {
            int steps = (int) ((4.01 - speed) * 50);
            color = Color.rgb(0, 255 - steps, 0);
        }

        Spanned text = Html.fromHtml(String.format("<b>%.1f</b><i>x</i>", speed));
        speedFactor.setTextColor(color);
        speedFactor.setText(text);
    }

    /**
     * Picks the plug-in or plug-out action and turns it into toggle or not: PAUSE toggles only
     * when playing, PLAY only when paused, TOGGLE_PAUSE_PLAY always. The toggle goes through
     * pausePlay with source POWER_PLUG, so allowPlay and rewind-on-pause apply.
     */
    private void performPowerPlugAction() {
        Configuration configuration = Repository.getConfiguration();
        Configuration.HeadphoneAction actionToPerform;
        if (batteryPlugged) {
            actionToPerform = configuration.getPowerPlugIn();
        } else {
            actionToPerform = configuration.getPowerPlugOut();
        }
        MainLogger.debug("Battery plugged status CHANGED to " + batteryPlugged +
                ", performing action: " + actionToPerform);

        boolean toggle = false;
        switch (actionToPerform) {
            case DISABLED:
                MainLogger.debug("No action taken, power action is disabled");
                break;
            case PAUSE:
                MainLogger.debug("Power action is pause");
                toggle = isPlaying();
                break;
            case PLAY:
                MainLogger.debug("Power action is play");
                toggle = !isPlaying();
                break;
            case TOGGLE_PAUSE_PLAY:
                MainLogger.debug("Power action is toggle");
                toggle = true;
                break;
        }

        if (toggle) {
            playPauseListener.pausePlay(play, ActionSource.POWER_PLUG);
        }
    }

    /**
     * A pause whose recorded source is AUDIO_FOCUS still counts as playing here, so LockManager
     * sees the same state as during playback. It also receives whether a book is loaded and the
     * plug state.
     */
    private void updateLockMode() {
        boolean isPlayingOrPausedByExternal = isPlaying();
        if (!isPlayingOrPausedByExternal) {
            try {
                isPlayingOrPausedByExternal = mediaPlayer != null &&
                        ActionSource.AUDIO_FOCUS.name().equals(mediaPlayer.getPauseSource());
                if (isPlayingOrPausedByExternal) {
                    MainLogger.debug("Audio paused by external, assuming it is playing for lock purposes.");
                }
            } catch (Exception e) {
                MainLogger.throwable(e, "Error checking isPlayingOrPausedByExternal: %s", e);
            }
        }

        lockManager.updateLockMode(book != null, isPlayingOrPausedByExternal, batteryPlugged);
    }

    /**
     * PORTRAIT and LANDSCAPE fix the orientation. DYNAMIC follows the sensor unless the lock is on
     * and the lock mode locks the screen, in which case NOSENSOR is used. This runs again on each
     * lock toggle and settings change.
     */
    private void updateScreenRotationLock() {
        Configuration conf = Repository.getConfiguration();

        switch (conf.getDisplayMode()) {
            case PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                MainLogger.debug("Portrait-fixed screen. Screen orientation sensor set to %d",
                        getRequestedOrientation());
                break;
            case LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                MainLogger.debug("Landscape-fixed screen. Screen orientation sensor set to %d",
                        getRequestedOrientation());
                break;
            case DYNAMIC:
                Configuration.LockButtonMode lockButtonMode = conf.getLockButtonMode();
                int orientation = isLocked && lockButtonMode.lockScreen() ?
                        ActivityInfo.SCREEN_ORIENTATION_NOSENSOR :
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                setRequestedOrientation(orientation);
                MainLogger.debug(
                        "Dynamic screen. Screen orientation sensor set to %d (lock button mode is %s, " +
                                "mode is %s)",
                        orientation,
                        isLocked,
                        lockButtonMode
                );
                break;
        }

    }

    /**
     * Tells the player service the app is in front again; failures are only logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sleepManager.onResume();

        if (mediaPlayer != null) {
            try {
                MainLogger.debug("Calling mediaPlayer.onAppResume");
                mediaPlayer.onAppResume();
            } catch (Exception e) {
                MainLogger.throwable(e, "Error calling mediaPlayer onAppResume");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sleepManager.onPause();
    }

    public MPSInterface getMediaPlayer() {
        return mediaPlayer;
    }

    public PlayHandler getHandler() {
        return handler;
    }

    /**
     * Holds the position captured when the bookmark was requested. performAction adds the bookmark
     * under the given name and forces a save, because persistUserBookData compares only position,
     * volume and speed and would otherwise skip writing it.
     */
    private class AddBookmarkDialogAction implements GeneralAndroidUtilities.InputDialogAction {
        private final long bookPosition;

        public AddBookmarkDialogAction(long bookPosition) {
            this.bookPosition = bookPosition;
        }

        public void performAction(String input) {
            book.getUserData().addBookmark(new Duration(bookPosition), input);
            handler.handleMessage(handler.obtainMessage(UPDATE_USER_BOOK_DATA, Boolean.TRUE));
            flashMessage(getString(R.string.message_bookmark_added));
        }
    }

    /**
     * Reuses the remote-control path: the configured cover action's player notification code is
     * posted to PlayHandler as if the service had sent it.
     */
    private class CoverOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Configuration.HeadsetAction action = Repository.getConfiguration().getCoverAction();
            if (action != null && action != Configuration.HeadsetAction.DISABLED) {
                MainLogger.debug("Cover pressed, action %s, sending notification %d",
                        action, action.getActionPlayerNotification());
                handler.sendMessage(handler.obtainMessage(action.getActionPlayerNotification()));
            }
        }
    }

    /**
     * Clamps the new speed to 0.5..4.01 before asking the player, and the view shows the speed the
     * player actually applied. Examples: 3.95 + 0.1 = 4.05 becomes 4.01; 0.55 - 0.1 = 0.45 becomes
     * 0.5. An unforced user-data save follows, which stores the new speed.
     */
    private class SpeedChangeListener implements View.OnClickListener {
        private final double delta;

        private SpeedChangeListener(double delta) {
            this.delta = delta;
        }

        public void onClick(View view) {
            if (view != null && view.isEnabled()) {
                try {
                    double curSpeed = mediaPlayer.getPlaySpeed();

                    double newSpeed = curSpeed + delta;

                    if (newSpeed < 0.5) {
                        MainLogger.debug("Cannot set speed to %.3f, setting to minimum %.3f",
                                newSpeed, 0.5);
                        newSpeed = 0.5;
                    } else if (newSpeed > 4.01) {
                        MainLogger.debug("Cannot set speed to %.3f, setting to maximum %.3f",
                                newSpeed, 4.01);
                        newSpeed = 4.01;
                    }

                    double actualSpeed = mediaPlayer.setPlaySpeed(newSpeed);
                    MainLogger.info("Speed changed from %.3f to %.3f ; actual new speed is %.3f",
                            curSpeed, newSpeed, actualSpeed);
                    updateSpeedView(actualSpeed);
                    handler.handleMessage(handler.obtainMessage(UPDATE_USER_BOOK_DATA, Boolean.FALSE));
                } catch (Exception e) {
                    MainLogger.throwable(e, "Error changing speed: %s", e);
                }
            } else {
                MainLogger.debug("Not changing speed by %.3f, view not enabled", delta);
            }
        }
    }

    /**
     * Runs on the main thread and owns all timed work: the position refresh chain, three-minute
     * user-data saves, five-minute statistics updates, flash messages, the trial play limit and
     * the remote-control notifications. Once isGoingDown is set, every message is swallowed.
     */
    public class PlayHandler extends Handler {
        private static final int DEFAULT_DELAY = 500;
        /**
         * 180 * 1000 = 180000 ms, three minutes between periodic unforced user-data saves.
         */
        private static final int USER_DATA_UPDATE_INTERVAL = 180 * 1000;
        /**
         * 5 * 60 * 1000 = 300000 ms between periodic statistics updates.
         */
        private static final int STATISTICS_UPDATE_INTERVAL = 5 * 60 * 1000;
        private static final int FLASHED_MESSAGE_DURATION = 2000;
        /**
         * Consecutive refreshes that found the player not playing; any refresh that finds it
         * playing resets the count.
         */
        private int refreshWithoutPlayInARow = 0;

        @Override
        public void handleMessage(Message msg) {
            if (isGoingDown) {
                MainLogger.debug("Ignoring (and consuming) message %d - going down.", msg.what);
            } else {
                TextView text = GeneralAndroidUtilities.findTextView(AudioBookPlayer.this, R.id.flash_message);
                switch (msg.what) {
                    // While playing, refreshes run about once a second. When not playing, the
                    // delay is 1000 ms and the count rises; at counts 1 to 4 the next refresh is
                    // queued, and at 5 the chain ends, so five refreshes run after a pause. A
                    // later queueNextRefresh, for example from a resume, restarts the chain.
                    case REFRESH:
                        long nextRefresh = refreshNow();
                        if (isPlaying()) {
                            refreshWithoutPlayInARow = 0;
                        } else {
                            refreshWithoutPlayInARow++;
                            nextRefresh = 1000;
                            MainLogger.debug("Not playing, refresh without play in a row is %d",
                                    refreshWithoutPlayInARow);
                        }
                        if (refreshWithoutPlayInARow < 5) {
                            queueNextRefresh(nextRefresh);
                        } else {
                            MainLogger.debug("Paused refresh in a row is %d - not queueing next refresh",
                                    refreshWithoutPlayInARow);
                        }
                        break;
                    // A new message replaces the text and restarts the two-second hide timer, so
                    // only the latest message's timer hides it.
                    case FLASH_MESSAGE:
                        String message = (String) msg.obj;
                        text.setText(message);
                        text.setVisibility(View.VISIBLE);
                        text.bringToFront();
                        removeMessages(STOP_FLASH_MESSAGE);
                        sendMessageDelayed(obtainMessage(STOP_FLASH_MESSAGE), FLASHED_MESSAGE_DURATION);
                        break;
                    case STOP_FLASH_MESSAGE:
                        text.setVisibility(View.INVISIBLE);
                        break;
                    // Starts playback at the current position; ignored when no chapter is set.
                    case START_PLAY:
                        if (chapter != null) {
                            play(new Duration(getBookPosition()), true);
                        }
                        break;
                    // Each run reschedules the next unforced save three minutes later, replacing
                    // any pending one, so the periodic saves form a single chain.
                    case UPDATE_USER_BOOK_DATA:
                        Boolean forcePersist = msg.obj != null ? (Boolean) msg.obj : false;
                        persistUserBookData(forcePersist);
                        queueNextUpdateData();
                        break;
                    case REMOVE_BOOK:
                        removeBook();
                        break;
                    case CYCLE_COVER:
                        // obj carries the countdown index set by the sender: 15 from
                        // sendCycleCoverCommand, 3 after rotation, or a decremented retry value.
                        cycleCoverImage((Integer) msg.obj);
                        break;
                    case FILE_PLAY_COMPLETED:
                        onFileCompleted();
                        break;
                    // Pauses through the play listener, so rewind-on-pause applies, and resets the
                    // sleep manager even when nothing was playing.
                    case GO_TO_SLEEP:
                        MainLogger.debug("Going to sleep, currently isPlaying is %s", isPlaying());
                        if (playPauseListener != null && isPlaying()) {
                            playPauseListener.additionalClickAction(play);
                            flashMessage(getString(R.string.message_sleep_start));
                        }
                        sleepManager.reset();
                        break;
                    case PRE_SLEEP:
                        sleepManager.handlePreSleep();
                        break;
                    case SHOW_DIALOG_WITH_TROUBLE_SHOOT:
                        if (!isGoingDown) {
                            try {
                                GeneralAndroidUtilities.buildYesNoDialog(AudioBookPlayer.this,
                                        (String) msg.obj,
                                        getString(R.string.show_guide),
                                        getString(R.string.ok),
                                        new GeneralAndroidUtilities.ShowTroubleshootingAction(AudioBookPlayer.this)
                                ).show();
                            } catch (Exception e) {
                                MainLogger.throwable(e, "Error showing troubleshooting dialog: %s", e);
                            }
                        }
                        break;
                    case UPDATE_STATISTICS:
                        StatisticsManager.updatePlayTime();
                        queueNextUpdateStatistics();
                        break;
                    case STARTUP_COMPLETED_SUCCESSFULLY:
                        MainLogger.debug("Startup completed successfully. Setting incomplete-startup mode to false");
                        Repository.getConfigurationDal().setIsStartingUp(AudioBookPlayer.this, false);
                        break;
                    case DEVICE_SHAKE:
                        sleepManager.handleDeviceShake();
                        break;
                    // Pending duplicate DISALLOW_PLAY messages are dropped, play is disabled and
                    // any playback paused, and ALLOW_PLAY re-enables play 15 s later.
                    case DISALLOW_PLAY:
                        MainLogger.debug("Got disallow play message - pausing (current state is %s, book is %s)",
                                isPlaying(), book);
                        removeMessages(DISALLOW_PLAY);
                        allowPlay = false;
                        enableDisableButtons();
                        if (playPauseListener != null && isPlaying()) {
                            playPauseListener.additionalClickAction(play);
                            flashMessage(getString(R.string.trial_pause_message));
                        }

                        MainLogger.debug("Sending allow play delayed message (play disabled)");
                        handler.sendMessageDelayed(handler.obtainMessage(ALLOW_PLAY), TEMPORARY_LOCK_DURATION);
                        break;
                    case ALLOW_PLAY:
                        MainLogger.debug("Got allow play message (current state is %s, book is %s)",
                                isPlaying(), book);
                        allowPlay = true;
                        enableDisableButtons();
                        break;
                    // Remote next and prev act only when the on-screen button is enabled, so the
                    // lock state and chapter limits apply to remote controls too.
                    case MediaPlayerService.NEXT_NOTIFICATION:
                        if (next != null && next.isEnabled()) {
                            nextListener.additionalClickAction(next);
                        }
                        break;
                    case MediaPlayerService.PREV_NOTIFICATION:
                        if (prev != null && prev.isEnabled()) {
                            prevListener.additionalClickAction(prev);
                        }
                        break;
                    case MediaPlayerService.PAUSE_NOTIFICATION:
                    case MediaPlayerService.AUDIO_FOCUS_PAUSE_NOTIFICATION:
                    case MediaPlayerService.HEADSET_PLUG_PAUSE_NOTIFICATION:
                    case MediaPlayerService.POWER_PLUG_PAUSE_NOTIFICATION:
                        // The source name is passed to the player's pause, and updateLockMode
                        // later reads it back to detect an audio-focus pause.
                        ActionSource source = ActionSource.fromNotification(msg.what);
                        MainLogger.debug("Handling pause notification %s, source is %s",
                                msg.what, source);
                        if (playPauseListener != null && isPlaying()) {
                            playPauseListener.pausePlay(play, source);
                        }
                        break;
                    // A toggle counts as a user action, unlike the external pauses above, and can
                    // start playback as well as pause it.
                    case MediaPlayerService.TOGGLE_PAUSE_NOTIFICATION:
                        MainLogger.debug("Handling toggle notification");
                        if (playPauseListener != null) {
                            playPauseListener.pausePlay(play, ActionSource.USER_ACTION);
                        }
                        break;

                    // Like next and prev, the small steps act only when their buttons exist and
                    // are enabled in the current layout.
                    case MediaPlayerService.SSB_NOTIFICATION:
                        View ssbButton = findViewById(R.id.small_step_back);
                        if (ssbListener != null && ssbButton != null && ssbButton.isEnabled()) {
                            ssbListener.additionalClickAction(ssbButton);
                        }
                        break;
                    case MediaPlayerService.SSF_NOTIFICATION:
                        View ssfButton = findViewById(R.id.small_step_forward);
                        if (ssfListener != null && ssfButton != null && ssfButton.isEnabled()) {
                            ssfListener.additionalClickAction(ssfButton);
                        }
                        break;
                    // From the remote, a bookmark is added at once with an empty name, without the
                    // name dialog.
                    case MediaPlayerService.BOOKMARK_NOTIFICATION:
                        if (bookmarkLongClickListener != null &&
                                bookmark != null && bookmark.isEnabled()) {
                            addBookmark(false);
                        }
                        break;
                    case MediaPlayerService.PLAY_NOTIFICATION:
                        MainLogger.debug("Handling play notification");
                        if (playPauseListener != null && !isPlaying()) {
                            playPauseListener.additionalClickAction(play);
                        }
                        break;
                    // Restarts the refresh chain, which may have ended after five refreshes
                    // without play.
                    case MediaPlayerService.MEDIA_PLAYER_IS_PLAYING_NOTIFICATION:
                        MainLogger.debug("Media Player has resumed play");
                        handler.queueNextRefresh(500);
                        break;
                }
            }
        }

        /**
         * Returns the delay until the next refresh: 5000 ms with no real player or during
         * shutdown. Otherwise it updates statistics and the clock texts and aligns the next
         * refresh just past the next whole second, using delay = 1005 - (bookPosition % 1000).
         * Example: 12340 gives 1005 - 340 = 665 ms, landing near 13005. Errors return 500.
         */
        private long refreshNow() {
            // On UI thread
            try {
                long delay;
                if (mediaPlayer == null || mediaPlayer instanceof DummyMediaPlayerService || isGoingDown) {
                    delay = 5000;
                } else {
                    long chapterPosition = getChapterPosition();
                    long bookPosition = getBookPosition();
                    boolean playing = isPlaying();
                    MainLogger.verbose("Handling refresh event at position %d (chapter position %d) - playing is %s",
                            bookPosition, chapterPosition, playing);

                    StatisticsManager.setPlayStatus(book, playing);

                    // A chapter position beyond the chapter's duration means playback crossed into
                    // the next chapter. If the chapter found at this position uses the same file,
                    // the screen switches to it here; otherwise the change is left to the
                    // FILE_PLAY_COMPLETED path.
                    if (chapterPosition > chapter.getPlayDuration().getMillis()) {
                        Duration bookPositionDur = new Duration(bookPosition);
                        MainLogger.debug("Chapter finished (duration is %s, chapter pos is %d, book position is %s)." +
                                " Setting new chapter",
                                chapter.getPlayDuration(), chapterPosition, bookPositionDur.toPreciseString());
                        Chapter newChapter = book.getChapterAt(bookPositionDur);
                        if (newChapter != null &&
                                chapter.getFile().getFile().equals(newChapter.getFile().getFile())) {
                            MainLogger.debug("Chapter finished, but file remains %s - setting new chapter",
                                    chapter.getFile().getFile());
                            setChapter(bookPositionDur);
                            chapterPosition = getChapterPosition();
                            MainLogger.debug("New chapter position is %d", chapterPosition);
                        } else {
                            MainLogger.debug("Chapter finished, but file changed or chapter cannot be found (%s) " +
                                    "- awaiting media player event",
                                    newChapter);
                        }

                        // End-of-chapter sleep is triggered here, on the first refresh past the
                        // chapter boundary.
                        if (sleepManager.isAboutToSleep() && sleepManager.isSleepAtEndOfChapter()) {
                            handler.sendMessage(handler.obtainMessage(GO_TO_SLEEP));
                        }
                    } else {
                        // While the user drags the seek bar, the clock and the thumb show the drag
                        // target instead of the player position, so refreshes do not pull the
                        // thumb back.
                        if (seekBarListener.isInTouch) {
                            bookPosition = (int) seekBarListener.getSeekToBookPosition();
                            chapterPosition = (int) seekBarListener.getSeekToChapterPosition();
                            MainLogger.verbose("Seekbar In mid-seek. Positions are %d, %d",
                                    chapterPosition, bookPosition);
                        }
                    }

                    String sPositionChapter = Duration.millisToString(chapterPosition, false);
                    String sLeftChapter = Duration.millisToString(chapter.getPlayDuration().millisDiff(
                            chapterPosition), false);
                    String sBookPosition = Duration.millisToString(bookPosition, false);
                    String sLeftBook = Duration.millisToString(book.getDuration().millisDiff(bookPosition), false);

                    positionChapter.setText(sPositionChapter);
                    leftChapter.setText(sLeftChapter);
                    positionBook.setText(sBookPosition);
                    leftBook.setText(sLeftBook);
                    seekBar.setProgress((int) (chapterPosition / 1000));
                    delay = 1005 - (bookPosition % 1000);
                }
                return delay;
            } catch (Exception e) {
                MainLogger.throwable(e, "Error refreshing position: %s", e);
                return DEFAULT_DELAY;
            }
        }

        /**
         * Any pending REFRESH is removed first, so at most one refresh chain runs however many
         * callers queue one.
         */
        private void queueNextRefresh(long delay) {
            Message msg = obtainMessage(REFRESH);
            removeMessages(REFRESH);
            sendMessageDelayed(msg, delay);
        }

        /**
         * Like queueNextRefresh, these remove any pending message of their kind first, so each
         * periodic task keeps a single chain.
         */
        private void queueNextUpdateData() {
            removeMessages(UPDATE_USER_BOOK_DATA);
            sendMessageDelayed(obtainMessage(UPDATE_USER_BOOK_DATA, Boolean.FALSE), USER_DATA_UPDATE_INTERVAL);
        }

        private void queueNextUpdateStatistics() {
            removeMessages(UPDATE_STATISTICS);
            sendMessageDelayed(obtainMessage(UPDATE_STATISTICS), STATISTICS_UPDATE_INTERVAL);
        }
    }

    private class CloseDialogAction implements GeneralAndroidUtilities.DialogYesAction {
        public void performAction() {
            closeApp();
        }
    }

    /**
     * The wheel offers end-of-chapter first, then fixed minute values. The last choice is stored
     * as text and preselected next time by exact string match. On dismiss, an empty result cancels
     * sleep.
     */
    private class SleepListener implements View.OnClickListener, DialogInterface.OnDismissListener {
        public void onClick(View view) {
            List<String> values = new ArrayList<String>();
            for (int time : new int[]{1, 3, 5, 7, 10, 15, 20, 30, 45, 60}) {
                values.add(String.format("%d " + getString(R.string.sleep_label_min), time));
            }

            values.add(0, getString(R.string.sleep_end_of_chapter));

            String defaultTime = Repository.getConfiguration().getDefaultSleepTime();
            // indexOf returns -1 when the saved text matches no entry; the check below then falls
            // back to index 0, the end-of-chapter choice.
            int indexOf = GeneralUtilities.hasData(defaultTime) ? values.indexOf(defaultTime) : 0;
            MainLogger.debug("Default sleep time is %s, index is %d", defaultTime, indexOf);
            if (indexOf < 0) {
                indexOf = 0;
            }

            String[] arrayValues = new String[values.size()];
            values.toArray(arrayValues);

            WheelDialog.WheelData data = new WheelDialog.WheelData(new ArrayWheelAdapter(arrayValues), indexOf);
            WheelDialog dialog = new WheelDialog(AudioBookPlayer.this, this,
                    getString(R.string.sleep_timer_heading), getString(R.string.sleep_timer_ok),
                    getString(R.string.sleep_timer_cancel), Repository.getConfiguration().isUseSpinners(),
                    new WheelDialog.WheelData[]{data});
            dialog.show();
        }

        public void onDismiss(DialogInterface dialogInterface) {
            WheelDialog dialog = (WheelDialog) dialogInterface;
            // The sleep manager is reset before any new choice, so a new timer replaces the old
            // one.
            sleepManager.reset();

            if (GeneralUtilities.hasData(dialog.getValues())) {
                String value = dialog.getValues().get(0);
                // The end-of-chapter choice is recognized by comparing with the localized label;
                // any other value is handed over as a minutes label.
                if (value.equalsIgnoreCase(getString(R.string.sleep_end_of_chapter))) {
                    sleepManager.invokeEndOfChapterSleep();
                } else {
                    sleepManager.invokeSleepByMinutes(value);
                }

                Repository.getConfiguration().setDefaultSleepTime(value);
                Repository.persistConfiguration(AudioBookPlayer.this);
            } else {
                sleepManager.cancelSleep();
            }
        }
    }

    private class BookmarkDialogListener implements View.OnClickListener {
        public void onClick(View view) {
            showDialog(GeneralAndroidUtilities.BOOKMARK_CODE);
        }
    }

    /**
     * Jumps only when the dialog set a target position; switchPosition records the back-history
     * entry.
     */
    private class BookmarkDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialogInterface) {
            Duration gotoPosition = ((BookmarkDialog) dialogInterface).getGotoPositionOnClose();
            MainLogger.info("Bookmark closed, position to go to is %s", gotoPosition);
            if (gotoPosition != null) {
                switchPosition(gotoPosition);
            }
        }
    }

    /**
     * A chosen chapter takes precedence over a typed time, and a chapter key not found in the book
     * leads to no jump.
     */
    private class GotoDialogDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialogInterface) {
            GotoDialog dialog = (GotoDialog) dialogInterface;
            Duration newPosition = null;
            if (dialog.getResultChapter() != null && book != null) {
                MainLogger.info("Jumping (goto) to chapter %s", dialog.getResultChapter());
                Chapter designatedChapter = book.getChapters().get(dialog.getResultChapter());
                if (designatedChapter != null) {
                    newPosition = designatedChapter.getPlayOffset();
                }
            } else if (dialog.getResultTime() != null) {
                MainLogger.info("Jumping (goto) to position %s", dialog.getResultTime());
                newPosition = new Duration(dialog.getResultTime());
            }
            if (newPosition != null) {
                switchPosition(newPosition);
            }
        }
    }

    /**
     * Reads the configured step size at click time, so changed settings apply without rebuilding
     * the listeners.
     */
    private class StepListener extends AbstractAccessibilityOnClickListener {
        private final StepGuiData guiData;

        private StepListener(int[] sounds, int[] doublePressSounds, int message,
                             Context context, PlayHandler playHandler, StepGuiData stepGuiData) {
            super(sounds, doublePressSounds, message, context, playHandler);
            this.guiData = stepGuiData;
        }

        protected void additionalClickAction(View view) {
            long stepSize = Repository.getConfiguration().getStepSize(guiData.getType());
            performStep(stepSize);
        }
    }

    /**
     * Going back when the chapter position exceeds the configured maximum (in ms) restarts the
     * current chapter instead of moving to the previous one; a maximum of 0 or less turns this
     * off. Example: with a maximum of 5000, at 12000 ms into index 4 the result is the start of
     * index 4, and at 3000 ms it is the start of index 3. The index is clamped at 0, and next in
     * the last chapter does nothing.
     */
    private class ChapterStepListener extends AbstractAccessibilityOnClickListener {
        private final int step;

        private ChapterStepListener(int[] sounds, int[] doublePressSounds, int message, Context context,
                                    PlayHandler playHandler, int step) {
            super(sounds, doublePressSounds, message, context, playHandler);
            this.step = step;
        }

        protected void additionalClickAction(View view) {
            if (book != null) {
                MainLogger.debug("Stepping %d chapters (current index is %d)", step, chapter.getPlayIndex());
                Integer newIndex;
                int maxPos = Repository.getConfiguration().getChapterMaximumPositionToRewind();
                if (step == -1 && maxPos > 0 && getChapterPosition() > maxPos) {
                    MainLogger.debug("Too late (%d) - staying in this chapter", getChapterPosition());
                    newIndex = chapter.getPlayIndex();
                } else {
                    newIndex = chapter.getPlayIndex() + step;
                }

                if (newIndex < 0) {
                    newIndex = 0;
                } else if (newIndex >= book.getChapters().size()) {
                    if (step == 1) {
                        MainLogger.debug("Not going to next chapter, already in the last one.");
                        return;
                    } else {
                        newIndex = book.getChapters().size() - 1;
                    }
                }

                // History is recorded only after the bounds checks, so a refused next leaves it
                // untouched.
                markPreviousPosition(new Duration(getBookPosition()));

                Duration newPosition = book.getChapters().get(newIndex).getPlayOffset();
                MainLogger.debug("Final new chapter is %s. New offset is %s", newIndex, newPosition);
                setChapter(newPosition);
                play(newPosition, null);
            }
        }
    }

    /**
     * Besides clicks, pausePlay is called directly by remote notifications and power-plug actions,
     * each passing its own ActionSource.
     */
    private class PlayPauseListener extends AbstractAccessibilityOnClickListener {
        private PlayPauseListener(GetViewMode viewModeGetter, Map<Integer, AccessibilityData> accessibilityData,
                                  Context context, PlayHandler playHandler) {
            super(viewModeGetter, accessibilityData, context, playHandler);
        }

        protected void additionalClickAction(View view) {
            pausePlay(view, ActionSource.USER_ACTION);
        }

        /**
         * Whether to pause or play is decided from the player's state before the call, and the
         * icon is switched ahead of the call. After a pause, the optional rewind goes through
         * performStep, which also pushes a back-history entry and clears the forward one. Play is
         * refused while the trial's pause holds (allowPlay false), whatever asked for it.
         */
        private void pausePlay(View view, ActionSource source) {
            if (book != null && (allowPlay || isPlaying())) {
                boolean pause = isPlaying();
                ((ImageButton) view).setImageResource(Repository.getConfiguration()
                        .getPlayButtonDrawable(!pause));
                view.setContentDescription(getString(pause ? R.string.cd_play : R.string.cd_pause));
                if (mediaPlayer != null) {
                    try {
                        if (pause) {
                            MainLogger.debug("Pause button pressed, pausing");
                            mediaPlayer.pause(source.name());
                            int rewind = Repository.getConfiguration().getRewindOnPauseSeconds();
                            if (rewind > 0) {
                                MainLogger.debug("Performing post pause rewind (%d seconds)", rewind);
                                performStep(-rewind * 1000L);
                            }
                        } else {
                            MainLogger.debug("Play button pressed, resuming");
                            // After a resume the refresh chain restarts at once, since it may have
                            // ended while paused.
                            mediaPlayer.resume();
                            long next = handler.refreshNow();
                            handler.queueNextRefresh(next);
                            if (TrialNonTrialUtilities.isTrial()) {
                                MainLogger.debug("Sending disallow play delayed message (play pressed)");
                                handler.sendMessageDelayed(handler.obtainMessage(DISALLOW_PLAY),
                                        TRIAL_MAX_PLAY_TIME);
                            }
                        }
                    } catch (RemoteException e) {
                        MainLogger.throwable(e, "Error pause/play: %s", e);
                    }
                }
                updateLockMode();
            }
        }

    }

    /**
     * Toggles and persists the lock, then updates the icon, the rotation lock and every button's
     * enabled state.
     */
    private class LockClickListener extends AbstractAccessibilityOnClickListener {
        private LockClickListener(GetViewMode viewModeGetter, Map<Integer, AccessibilityData> accessibilityData,
                                  Context context, PlayHandler playHandler) {
            super(viewModeGetter, accessibilityData, context, playHandler);
        }

        protected void additionalClickAction(View view) {
            isLocked = !isLocked;
            MainLogger.debug("Lock mode changed to %s, lock mode is %s",
                    isLocked, Repository.getConfiguration().getLockButtonMode());
            Repository.getConfigurationDal().setIsLocked(AudioBookPlayer.this, isLocked);
            handleLockChange(view);
            enableDisableButtons();
        }

        private void handleLockChange(View view) {
            ((ImageButton) view).setImageResource(isLocked ? R.drawable.lock : R.drawable.unlock);
            view.setContentDescription(getString(isLocked ? R.string.cd_unlock : R.string.cd_lock));
            updateScreenRotationLock();
        }
    }

    /**
     * Progress values are whole seconds within the current chapter. Only user-made changes are
     * kept in lastPosition, so progress set by refreshNow leaves it null. Releasing the thumb
     * seeks to the chapter's play offset plus that many seconds and records the old position in
     * history. Example: for a chapter at 3600000, a release at 75 seeks to 3675000 ms.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private boolean isInTouch = false;
        private Integer lastPosition = null;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean userInduced) {
            if (chapter != null) {
                if (userInduced) {
                    lastPosition = progress;
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            isInTouch = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            isInTouch = false;
            if (lastPosition != null) {
                long newBookPos = getSeekToBookPosition();
                MainLogger.debug("Seek bar moved to %d - book position is %s",
                        lastPosition, newBookPos);
                markPreviousPosition(new Duration(getBookPosition()));
                // The seek bar's maximum is the current chapter's duration, so the target stays
                // inside this chapter and play can use the existing chapter without a setChapter
                // call.
                play(new Duration(newBookPos), null);
                lastPosition = null;
            }
        }

        long getSeekToBookPosition() {
            return chapter.getPlayOffset().getMillis() + lastPosition * 1000;
        }

        long getSeekToChapterPosition() {
            return lastPosition * 1000;
        }
    }

    private class GotoListener implements View.OnClickListener {
        public void onClick(View view) {
            MainLogger.debug("Showing goto dialog");
            showDialog(GeneralAndroidUtilities.GOTO_CODE);
        }
    }

    /**
     * Long-pressing adds a bookmark through the name dialog; it returns false when no book is
     * loaded, so the press is not consumed.
     */
    private class BookmarkLongClickListener implements View.OnLongClickListener {
        public boolean onLongClick(View view) {
            return addBookmark(true);
        }
    }

}
