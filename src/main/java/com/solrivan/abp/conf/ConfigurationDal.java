/*
 * Saves the player's user configuration to one Android SharedPreferences file and reads it back,
 * and keeps runtime player status (current book key, locked flag, startup flag) in a second file.
 * persistConfiguration copies every Configuration property into one editor and commits once.
 * readConfiguration starts from a fresh Configuration and overwrites each property only when a
 * stored value exists and parses, so any missing key keeps the Configuration default. Enums are
 * stored by name() and parsed back with objectToEnum. String sets are joined with ';', step data
 * uses per-type key prefixes, and sort levels use indexed keys 0 to 2.
 */
package com.solrivan.abp.conf;

import static com.solrivan.abp.utils.GeneralUtilities.objectToEnum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.solrivan.abp.conf.Configuration.AccessibilityMode;
import com.solrivan.abp.conf.Configuration.AudioFocusLossAction;
import com.solrivan.abp.conf.Configuration.DisplayMode;
import com.solrivan.abp.conf.Configuration.HeadphoneAction;
import com.solrivan.abp.conf.Configuration.HeadsetAction;
import com.solrivan.abp.conf.Configuration.LockButtonMode;
import com.solrivan.abp.conf.Configuration.LockPreventionMode;
import com.solrivan.abp.conf.Configuration.NotificationMode;
import com.solrivan.abp.conf.Configuration.StartupMode;
import com.solrivan.abp.conf.Configuration.StepData;
import com.solrivan.abp.conf.Configuration.StepType;
import com.solrivan.abp.conf.Configuration.VoiceTrack;
import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Saving and restoring configuration from datastore.
 *
 */
public class ConfigurationDal {

    /**
     * File name for the user configuration. persistConfiguration writes it and readConfiguration
     * reads it.
     */
    private static final String PREFERENCES_NAME = "SolrivanAudioBookPlayerPreferences";
    /**
     * File name for runtime status. The small setter and getter methods below read and write it
     * one value at a time, apart from the configuration file.
     */
    private static final String PLAYER_STATUS_NAME = "SolrivanAudioBookPlayerStatus";

    /**
     * Joined with a sort level index, giving keys such as SortItemType0 or SortItemAscending2.
     */
    private static final String PREFIX_SORT_ITEM_TYPE = "SortItemType";
    private static final String PREFIX_SORT_ITEM_ASCENDING = "SortItemAscending";

    /**
     * Joined after a getStepPrefix result, giving keys such as SmallBackAllowLock, SmallBackShow
     * and SmallBackStepSize.
     */
    private static final String SUFFIX_ALLOW_LOCK = "AllowLock";

    private static final String SUFFIX_SHOW = "Show";
	private static final String SUFFIX_STEP_SIZE = "StepSize";

	/**
	 * These strings are the stored key names. If one is renamed, values saved under the old name
	 * are no longer found, and reads fall back to Configuration defaults.
	 */
	private static final String NUM_LAST_POSITIONS = "NumLastPositions";
    private static final String KEEP_VOLUME_PER_BOOK = "KeepVolumePerBook";
	private static final String BIG_PLAY_BUTTON = "BigPlayButton";
	private static final String DATA_FOLDER = "DataFolder";
	private static final String LIBRARY_MAIN_FOLDER = "LibraryMainFolder";

    private static final String COVERS_MAIN_FOLDER = "CoversMainFolder";

    private static final String PLAY_NEXT_BOOK = "PlayNextBook";

	private static final String SHOW_STEP_SIZES = "ShowStepSizes";

	/**
	 * Despite its name, this key stores the AccessibilityMode name.
	 */
	private static final String VOICE_INDICATION_MODE = "VoiceIndicationMode";
	private static final String VOICE_TRACK = "VoiceTrack";
	private static final String VOICE_VOLUME = "VoiceVolume";

	private static final String BUTTON_RECEIVER_PRIORITY = "ButtonReceiverPriority";
	private static final String AUDIO_STREAM_TYPE = "AudioStreamType";

	private static final String BOOK_FILE_EXTENSIONS = "BookFileExtensions";
	private static final String COVER_EXTENSIONS = "CoverExtensions";
	private static final String MAX_NUM_COVERS_FROM_WEB = "MaxNumCoversFromWeb";


	private static final String CHAPTER_MAXIMUM_POSITION_TO_REWIND = "ChapterMaximumPositionToRewind";
	private static final String DEFAULT_SLEEP_TIME = "SleepDefaultTime";
	private static final String REWIND_ON_PAUSE = "RewindOnPause";
	private static final String REQUIRE_DOUBLE_PRESS = "RequireDoublePress";
	private static final String ENABLE_HEADSET = "EnableHeadset";
	private static final String USE_SPINNERS = "UseSpinners";
	private static final String MERGE_ANY = "MergeAny";
	private static final String MERGE_MP3 = "MergeMP3";
	private static final String MERGE_MP4 = "MergeMP4";
	private static final String MERGE_PODCASTS = "MergePodcasts";
    private static final String SAVE_LIBRARY_IN_INTERNAL_STORAGE = "SaveLibraryInInternalStorage";
    private static final String COVER_ACTION = "CoverAction";

	private static final String AUDIO_FOCUS_LOSS_ACTION = "AudioFocusLossAction";

	private static final String HEADSET_ACTION_HOOK = "HeadsetActionHook";
	private static final String HEADSET_ACTION_STOP = "HeadsetActionStop";
	private static final String HEADSET_ACTION_PLAY_PAUSE = "HeadsetActionPlayPause";
	private static final String HEADSET_ACTION_PREV = "HeadsetActionPrev";
	private static final String HEADSET_ACTION_NEXT = "HeadsetActionNext";
	private static final String HEADSET_ACTION_REWIND = "HeadsetActionRewind";
	private static final String HEADSET_ACTION_FAST_FORWARD = "HeadsetActionFastForward";

	private static final String HEADPHONE_ACTION_PLUG_IN = "HeadphoneActionPlugIn";
	private static final String HEADPHONE_ACTION_PLUG_OUT = "HeadphoneActionPlugOut";
	private static final String POWER_ACTION_PLUG_IN = "powerActionPlugIn";
	private static final String POWER_ACTION_PLUG_OUT = "powerActionPlugOut";
	private static final String WIDGET_LEFT_BUTTON = "WidgetLeftButton";

	private static final String SHOW_NOTIFICATION = "ShowNotification";
	private static final String SHOW_BOOKMARK_BUTTON = "ShowBookmarkButton";

    private static final String DISPLAY_LYRICS = "DisplayLyrics";
    private static final String SHOW_SLEEP_BUTTON = "ShowSleepButton";

    private static final String STARTUP_MODE = "StartupMode";
    private static final String LOCK_PREVENTION = "LockPrevention";
    private static final String LOCK_BUTTON_MODE = "LockButtonMode";
    private static final String DISPLAY_MODE = "DisplayMode";
    /**
     * These two keys go to the status file, not the configuration file. COLLECT_STATISTICS below
     * goes to the configuration file.
     */
    private static final String IS_LOCKED = "locked";
    private static final String IS_STARTING_UP = "starting";
    private static final String COLLECT_STATISTICS = "collectStatistics";

    private static final String STANDARD_NOTIFICATION_ICON = "StandardNotificationIcon";
    private static final String ENABLE_SPEED_CONTROL = "EnabledSpeedControl";
    private static final String DEFAULT_SPEED_RATIO = "DefaultSpeedRatio";

	/**
	 * Writes the whole configuration into a single editor and commits it once at the end. Any
	 * exception on the way, such as a getter returning null before name() or getAbsolutePath() is
	 * called, skips the commit. In that case none of the edits are saved, and the error is only
	 * logged.
	 */
	public void persistConfiguration(Activity activity,
			Configuration conf) {

		try {
			// Uses the configuration file, opened private to the app.
			SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();

		    // Each StepType writes three keys under its own prefix. A type with no prefix makes
		    // getStepPrefix throw, which aborts the whole save.
		    for (StepType stepType : StepType.values()) {
		    	writeStepData(conf, editor, stepType);
		    }

		    editor.putInt(NUM_LAST_POSITIONS, conf.getNumLastPositions());
		    editor.putBoolean(KEEP_VOLUME_PER_BOOK, conf.isKeepVolumePerBook());
		    editor.putBoolean(BIG_PLAY_BUTTON, conf.isBigPlayButton());
		    editor.putBoolean(SHOW_STEP_SIZES, conf.isShowStepSize());
		    // Folders are stored as absolute path strings. readConfiguration wraps them back in
		    // File objects.
		    editor.putString(DATA_FOLDER, conf.getDataFolder().getAbsolutePath());
		    editor.putString(LIBRARY_MAIN_FOLDER, conf.getLibraryMainFolder().getAbsolutePath());
            editor.putString(COVERS_MAIN_FOLDER, conf.getCoversMainFolder().getAbsolutePath());
            editor.putBoolean(PLAY_NEXT_BOOK, conf.isPlayNextBookOnFinish());
		    // Extension sets are saved as ';'-terminated strings and parsed back by
		    // readStringList.
		    editor.putString(BOOK_FILE_EXTENSIONS, collectionToString(conf.getBookFileExtensions()));
		    editor.putString(COVER_EXTENSIONS, collectionToString(conf.getCoverExtensions()));
			writeSortItems(conf, editor);

		    editor.putInt(CHAPTER_MAXIMUM_POSITION_TO_REWIND, conf.getChapterMaximumPositionToRewind());
		    editor.putString(DEFAULT_SLEEP_TIME, conf.getDefaultSleepTime());
		    // Enum values are stored by constant name. Renaming a constant makes the stored value
		    // fail to parse on the next read, so the default is used instead.
		    editor.putString(VOICE_INDICATION_MODE, conf.getAccessibilityMode().name());
		    editor.putString(VOICE_TRACK, conf.getVoiceTrack().name());
		    editor.putInt(VOICE_VOLUME, conf.getVoiceVolume());
		    editor.putInt(REWIND_ON_PAUSE, conf.getRewindOnPauseSeconds());
		    editor.putInt(BUTTON_RECEIVER_PRIORITY, conf.getButtonReceiverPriority());
		    editor.putBoolean(REQUIRE_DOUBLE_PRESS, conf.isRequireDoublePress());
		    editor.putBoolean(ENABLE_HEADSET, conf.isEnableHeadset());
		    editor.putBoolean(USE_SPINNERS, conf.isUseSpinners());
		    editor.putInt(MAX_NUM_COVERS_FROM_WEB, conf.getMaxNumCoversFromWeb());
		    editor.putBoolean(MERGE_ANY, conf.isMergeAny());
		    editor.putBoolean(MERGE_MP3, conf.isMergeMp3());
		    editor.putBoolean(MERGE_MP4, conf.isMergeMp4());
		    editor.putBoolean(MERGE_PODCASTS, conf.isMergePodcasts());
		    editor.putString(AUDIO_FOCUS_LOSS_ACTION, conf.getAudioFocusLossAction().name());
		    editor.putString(COVER_ACTION, conf.getCoverAction().name());
            editor.putBoolean(DISPLAY_LYRICS, conf.isDisplayLyrics());
			editor.putBoolean(SAVE_LIBRARY_IN_INTERNAL_STORAGE, conf.isSaveLibraryInInternalStorage());

			editor.putString(HEADSET_ACTION_HOOK, conf.getHeadsetHook().name());
			editor.putString(HEADSET_ACTION_STOP, conf.getHeadsetStop().name());
			editor.putString(HEADSET_ACTION_PLAY_PAUSE, conf.getHeadsetPlayPause().name());
			editor.putString(HEADSET_ACTION_PREV, conf.getHeadsetPrev().name());
			editor.putString(HEADSET_ACTION_NEXT, conf.getHeadsetNext().name());
			editor.putString(HEADSET_ACTION_REWIND, conf.getHeadsetRewind().name());
			editor.putString(HEADSET_ACTION_FAST_FORWARD, conf.getHeadsetFastForward().name());

			editor.putString(HEADPHONE_ACTION_PLUG_IN, conf.getHeadphonePlugIn().name());
			editor.putString(HEADPHONE_ACTION_PLUG_OUT, conf.getHeadphonePlugOut().name());
			editor.putString(POWER_ACTION_PLUG_IN, conf.getPowerPlugIn().name());
			editor.putString(POWER_ACTION_PLUG_OUT, conf.getPowerPlugOut().name());

			editor.putString(WIDGET_LEFT_BUTTON, conf.getWidgetLeftButton().name());
			editor.putInt(AUDIO_STREAM_TYPE, conf.getAudioStreamType());
            editor.putString(SHOW_NOTIFICATION, conf.getShowNotification().name());
            editor.putBoolean(SHOW_BOOKMARK_BUTTON, conf.isShowBookmarkButton());
            editor.putBoolean(SHOW_SLEEP_BUTTON, conf.isShowSleepButton());
            editor.putString(STARTUP_MODE, conf.getStartupMode().name());
            editor.putString(LOCK_PREVENTION, conf.getLockPreventionMode().name());
            editor.putString(LOCK_BUTTON_MODE, conf.getLockButtonMode().name());
            editor.putString(DISPLAY_MODE, conf.getDisplayMode().name());
            editor.putBoolean(COLLECT_STATISTICS, conf.isCollectStatistics());
            editor.putBoolean(STANDARD_NOTIFICATION_ICON, conf.isStandardNotificationIcon());
            editor.putBoolean(ENABLE_SPEED_CONTROL, conf.isEnabledSpeedControl());
            // SharedPreferences has no double type, so the ratio is narrowed to float here and
            // read back with getFloat.
            editor.putFloat(DEFAULT_SPEED_RATIO, (float)conf.getDefaultSpeedRatio());

		    // Commit the edits!
		    editor.commit();
		}
		catch (Exception e) {
			// The exception object is passed both as the throwable and as the format argument.
			MainLogger.throwable(e, "Error persisting preferences: %s", e);
		}
	}

	/**
	 * Writes each sort level under its list index, for example index 0 as SortItemType0 =
	 * criterion name and SortItemAscending0 = true or false. readSortItems only looks at indexes 0
	 * to 2.
	 */
	private void writeSortItems(Configuration conf, Editor prefs) {
		List<SortItem> items = conf.getLibrarySortItems();

		MainLogger.debug("Persisting sort items: " + items);

		for (int i = 0; i < items.size(); ++i) {
			SortItem item = items.get(i);

			// Stores the criterion by enum name, so readSortItems can parse it back with
			// objectToEnum.
			prefs.putString(PREFIX_SORT_ITEM_TYPE + String.valueOf(i), item.getCriterion().name());
			prefs.putBoolean(PREFIX_SORT_ITEM_ASCENDING + String.valueOf(i), item.isAscending());
		}
		// Levels no longer in the list are removed, or readSortItems would bring them back.
		for (int i = items.size(); i <= 2; ++i) {
			prefs.remove(PREFIX_SORT_ITEM_TYPE + String.valueOf(i));
			prefs.remove(PREFIX_SORT_ITEM_ASCENDING + String.valueOf(i));
		}
	}

    /**
     * Joins the items with a ';' after each one, so {"mp3", "m4b"} becomes "mp3;m4b;". A
     * collection that hasData rejects gives an empty string. Items that contain ';' would split
     * into several items when read back.
     */
    public static String collectionToString(Collection<String> col) {
    	if (!GeneralUtilities.hasData(col)) {
    		return "";
    	}

    	StringBuilder res = new StringBuilder();

    	for (String item : col) {
    		res.append(item);
    		res.append(";");
    	}

    	return res.toString();
    }

	/**
	 * Copies one step's lock, show and size flags into the editor, using keys built from the type
	 * prefix. readStepData reads the same three keys.
	 */
	private void writeStepData(Configuration conf, Editor prefs, StepType stepType) {
		String prefix = getStepPrefix(stepType);
		StepData stepData = stepType.getStepData(conf);

		prefs.putBoolean(prefix + SUFFIX_ALLOW_LOCK, stepData.isAllowLock());
		prefs.putBoolean(prefix + SUFFIX_SHOW, stepData.isShow());
		prefs.putLong(prefix + SUFFIX_STEP_SIZE, stepData.getStepSize());
	}

	/**
	 * Maps each step type to the fixed prefix used in its preference keys. The write and read
	 * paths both use this method, so changing a prefix orphans any values already saved.
	 */
	private String getStepPrefix(StepType stepType) {
		String prefix;

		switch (stepType) {
		case SMALL_BACK:
			prefix = "SmallBack";
			break;

		case SMALL_FORWARD:
			prefix = "SmallForward";
			break;

		case LARGE_BACK:
			prefix = "LargeBack";
			break;

		case LARGE_FORWARD:
			prefix = "LargeForward";
			break;

		default:
			// This is reached by a StepType with no case above. Both persistConfiguration and
			// readConfiguration call this for every StepType value.
			throw new IllegalArgumentException("No prefix for step type " + stepType);
		}

		return prefix;
	}

	/**
	 * Saves the current book id in the status file and commits at once, without touching the
	 * configuration file.
	 */
	public void persistCurrentBookKey(Activity activity, int id) {
		SharedPreferences settings = activity.getSharedPreferences(PLAYER_STATUS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

		MainLogger.info("Persisting current book as %d", id);

		// The literal key "book" must match the one in readCurrentBookKey.
		editor.putInt("book", id);

		editor.commit();
	}

    /**
     * Saves the startup flag in the status file. isStartingUp reads it back.
     */
    public void setIsStartingUp(Activity activity, boolean val) {
		SharedPreferences settings = activity.getSharedPreferences(PLAYER_STATUS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

		MainLogger.info("Persisting startup status %s", val);

		editor.putBoolean(IS_STARTING_UP, val);

		editor.commit();
    }

    /**
     * Returns false when the flag has never been saved.
     */
    public boolean isStartingUp(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PLAYER_STATUS_NAME, Context.MODE_PRIVATE);

        return settings.getBoolean(IS_STARTING_UP, false);
    }

	/**
	 * Saves the locked flag in the status file. isLocked reads it back and returns false when it
	 * is absent.
	 */
	public void setIsLocked(Activity activity, boolean val) {
		SharedPreferences settings = activity.getSharedPreferences(PLAYER_STATUS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		MainLogger.info("Persisting locked status %s", val);

		editor.putBoolean(IS_LOCKED, val);

		editor.commit();
	}

	public boolean isLocked(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PLAYER_STATUS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(IS_LOCKED, false);
	}

	/**
	 * Returns the stored book id, or -1 when no id has been saved.
	 */
	public int readCurrentBookKey(Activity activity) {
	    SharedPreferences settings = activity.getSharedPreferences(PLAYER_STATUS_NAME, Context.MODE_PRIVATE);
	    if (settings == null) {
	    	MainLogger.warn("No player status persisted, no book will be loaded");
	    	return -1;
	    }

	    int bookKey = settings.getInt("book", -1);
	    MainLogger.debug("Read current book %d", bookKey);

	    return bookKey;
	}

    /**
     * Builds a Configuration with its defaults, then overwrites each property from the
     * configuration file. The current getter value serves as the fallback for every key, so a
     * missing or unparsable value leaves that default in place. The result is always returned,
     * even after an exception.
     */
    public Configuration readConfiguration(Context context) {
		Configuration conf = new Configuration();

		try {
			SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			// When there is no preferences object, the untouched defaults are returned.
			if (settings == null) {
				return conf;
			}

			for (StepType stepType : StepType.values()) {
				readStepData(conf, settings, stepType);
			}

			// Each property follows the same pattern: read the key, using the current default as
			// the fallback, then set the result.
			conf.setNumLastPositions(settings.getInt(NUM_LAST_POSITIONS, conf.getNumLastPositions()));
			conf.setKeepVolumePerBook(settings.getBoolean(KEEP_VOLUME_PER_BOOK, conf.isKeepVolumePerBook()));
			conf.setBigPlayButton(settings.getBoolean(BIG_PLAY_BUTTON, conf.isBigPlayButton()));
			conf.setShowStepSize(settings.getBoolean(SHOW_STEP_SIZES, conf.isShowStepSize()));
			conf.setDataFolder(new File(settings.getString(DATA_FOLDER, conf.getDataFolder().getAbsolutePath())));
			conf.setLibraryMainFolder(new File(settings.getString(LIBRARY_MAIN_FOLDER, conf.getLibraryMainFolder().getAbsolutePath())));
            conf.setPlayNextBookOnFinish(settings.getBoolean(PLAY_NEXT_BOOK, conf.isPlayNextBookOnFinish()));
			conf.setCoversMainFolder(new File(settings.getString(COVERS_MAIN_FOLDER, conf.getCoversMainFolder().getAbsolutePath())));
			// The extension sets are replaced only when their key is present, so a first run keeps
			// the Configuration defaults.
			String s = settings.getString(BOOK_FILE_EXTENSIONS, null);
			if (s != null) {
				conf.setBookFileExtensions(readStringList(s));
			}
			s = settings.getString(COVER_EXTENSIONS, null);
			if (s != null) {
				conf.setCoverExtensions(readStringList(s));
			}

			// Replaces the sort levels only if at least one was read.
			readSortItems(conf, settings);

			conf.setChapterMaximumPositionToRewind(settings.getInt(CHAPTER_MAXIMUM_POSITION_TO_REWIND, conf.getChapterMaximumPositionToRewind()));
			conf.setDefaultSleepTime(settings.getString(DEFAULT_SLEEP_TIME, conf.getDefaultSleepTime()));
			conf.setAccessibilityMode(readSharedPreferencesEnum(AccessibilityMode.class, settings, VOICE_INDICATION_MODE, conf.getAccessibilityMode()));
			conf.setVoiceTrack(readSharedPreferencesEnum(VoiceTrack.class, settings, VOICE_TRACK, conf.getVoiceTrack()));
			conf.setVoiceVolume(settings.getInt(VOICE_VOLUME, conf.getVoiceVolume()));
			conf.setButtonReceiverPriority(settings.getInt(BUTTON_RECEIVER_PRIORITY, conf.getButtonReceiverPriority()));
			conf.setRewindOnPauseSeconds(settings.getInt(REWIND_ON_PAUSE, conf.getRewindOnPauseSeconds()));
			conf.setRequireDoublePress(settings.getBoolean(REQUIRE_DOUBLE_PRESS, conf.isRequireDoublePress()));
			conf.setEnableHeadset(settings.getBoolean(ENABLE_HEADSET, conf.isEnableHeadset()));
			conf.setUseSpinners(settings.getBoolean(USE_SPINNERS, conf.isUseSpinners()));
			conf.setMaxNumCoversFromWeb(settings.getInt(MAX_NUM_COVERS_FROM_WEB, conf.getMaxNumCoversFromWeb()));
			conf.setMergeAny(settings.getBoolean(MERGE_ANY, conf.isMergeAny()));
			conf.setMergeMp3(settings.getBoolean(MERGE_MP3, conf.isMergeMp3()));
			conf.setMergeMp4(settings.getBoolean(MERGE_MP4, conf.isMergeMp4()));
			conf.setMergePodcasts(settings.getBoolean(MERGE_PODCASTS, conf.isMergePodcasts()));
			conf.setSaveLibraryInInternalStorage(settings.getBoolean(SAVE_LIBRARY_IN_INTERNAL_STORAGE, conf.isSaveLibraryInInternalStorage()));
			// Unlike its neighbours, this falls back to the fixed PAUSE_RESUME value, not to the
			// Configuration's current value.
			conf.setAudioFocusLossAction(readSharedPreferencesEnum(AudioFocusLossAction.class, settings, AUDIO_FOCUS_LOSS_ACTION, AudioFocusLossAction.PAUSE_RESUME));
            // The cover action is parsed as a HeadsetAction, the same enum used for the headset
            // buttons and the widget button.
            conf.setCoverAction(getHeadsetAction(settings, COVER_ACTION, conf.getCoverAction()));
            conf.setDisplayLyrics(settings.getBoolean(DISPLAY_LYRICS, conf.isDisplayLyrics()));

			conf.setHeadsetHook(getHeadsetAction(settings, HEADSET_ACTION_HOOK, conf.getHeadsetHook()));
			conf.setHeadsetStop(getHeadsetAction(settings, HEADSET_ACTION_STOP, conf.getHeadsetStop()));
			conf.setHeadsetPlayPause(getHeadsetAction(settings, HEADSET_ACTION_PLAY_PAUSE, conf.getHeadsetPlayPause()));
			conf.setHeadsetPrev(getHeadsetAction(settings, HEADSET_ACTION_PREV, conf.getHeadsetPrev()));
			conf.setHeadsetNext(getHeadsetAction(settings, HEADSET_ACTION_NEXT, conf.getHeadsetNext()));
			conf.setHeadsetFastForward(getHeadsetAction(settings, HEADSET_ACTION_FAST_FORWARD, conf.getHeadsetFastForward()));
			conf.setWidgetLeftButton(getHeadsetAction(settings, WIDGET_LEFT_BUTTON, conf.getWidgetLeftButton()));
			conf.setHeadsetRewind(getHeadsetAction(settings, HEADSET_ACTION_REWIND, conf.getHeadsetRewind()));
			conf.setAudioStreamType(settings.getInt(AUDIO_STREAM_TYPE, conf.getAudioStreamType()));

			// Headphone and power plug events share the HeadphoneAction enum, parsed by
			// getPowerAction.
			conf.setHeadphonePlugIn(getPowerAction(settings, HEADPHONE_ACTION_PLUG_IN, conf.getHeadphonePlugIn()));
			conf.setHeadphonePlugOut(getPowerAction(settings, HEADPHONE_ACTION_PLUG_OUT, conf.getHeadphonePlugOut()));
			conf.setPowerPlugIn(getPowerAction(settings, POWER_ACTION_PLUG_IN, conf.getPowerPlugIn()));
			conf.setPowerPlugOut(getPowerAction(settings, POWER_ACTION_PLUG_OUT, conf.getPowerPlugOut()));

            // Notification mode uses a dedicated reader that also accepts older boolean values.
            conf.setShowNotification(getNotificationMode(settings, SHOW_NOTIFICATION, conf.getShowNotification()));
            conf.setStandardNotificationIcon(settings.getBoolean(STANDARD_NOTIFICATION_ICON, conf.isStandardNotificationIcon()));
            conf.setShowBookmarkButton(settings.getBoolean(SHOW_BOOKMARK_BUTTON, conf.isShowBookmarkButton()));
            conf.setShowSleepButton(settings.getBoolean(SHOW_SLEEP_BUTTON, conf.isShowSleepButton()));
            conf.setStartupMode(getStartupMode(settings, STARTUP_MODE, conf.getStartupMode()));
            conf.setLockPreventionMode(getLockPreventionMode(settings, LOCK_PREVENTION, conf.getLockPreventionMode()));
            conf.setLockButtonMode(getLockButtonMode(settings, LOCK_BUTTON_MODE, conf.getLockButtonMode()));
            conf.setDisplayMode(getDisplayMode(settings, DISPLAY_MODE, conf.getDisplayMode()));
            conf.setCollectStatistics(settings.getBoolean(COLLECT_STATISTICS, conf.isCollectStatistics()));
            conf.setEnabledSpeedControl(settings.getBoolean(ENABLE_SPEED_CONTROL, conf.isEnabledSpeedControl()));
            // Reads the float written by persistConfiguration, with the current default narrowed
            // to float as the fallback.
            conf.setDefaultSpeedRatio(settings.getFloat(DEFAULT_SPEED_RATIO, (float)conf.getDefaultSpeedRatio()));
		}
		catch (Exception e) {
			// If an exception occurs part-way, the properties set before it keep their stored
			// values, and the rest keep their defaults.
			MainLogger.throwable(e, "Error reading preferences: %s", e);
		}

		return conf;
	}

	/**
	 * Returns the stored HeadsetAction. If the key is missing or its text converts to null, it
	 * returns defaultValue.
	 */
	private HeadsetAction getHeadsetAction(SharedPreferences settings, String key, HeadsetAction defaultValue) {
		String s = settings.getString(key, null);
		if (s != null) {
			HeadsetAction action = GeneralUtilities.objectToEnum(HeadsetAction.class, s);
			if (action != null) {
				defaultValue = action;
			}
		}

		return defaultValue;
	}

	/**
	 * Same logic as getHeadsetAction, but for HeadphoneAction. It is used for both the headphone
	 * and the power plug keys.
	 */
	private HeadphoneAction getPowerAction(SharedPreferences settings, String key, HeadphoneAction defaultValue) {
		String s = settings.getString(key, null);
		if (s != null) {
			HeadphoneAction action = GeneralUtilities.objectToEnum(HeadphoneAction.class, s);
			if (action != null) {
				defaultValue = action;
			}
		}

		return defaultValue;
	}

	/**
	 * Returns the parsed StartupMode, or defaultValue when the key is absent or does not convert.
	 */
	private StartupMode getStartupMode(SharedPreferences settings, String key, StartupMode defaultValue) {
		String s = settings.getString(key, null);
		if (s != null) {
			StartupMode startup = GeneralUtilities.objectToEnum(StartupMode.class, s);
			if (startup != null) {
				defaultValue = startup;
			}
		}

		return defaultValue;
	}

	/**
	 * Returns the parsed LockPreventionMode, or defaultValue when the key is absent or does not
	 * convert.
	 */
	private LockPreventionMode getLockPreventionMode(SharedPreferences settings, String key, LockPreventionMode defaultValue) {
		String s = settings.getString(key, null);
		if (s != null) {
			LockPreventionMode mode = GeneralUtilities.objectToEnum(LockPreventionMode.class, s);
			if (mode != null) {
				defaultValue = mode;
			}
		}

		return defaultValue;
	}

	/**
	 * Returns the parsed LockButtonMode, or defaultValue when the key is absent or does not
	 * convert.
	 */
	private LockButtonMode getLockButtonMode(SharedPreferences settings, String key, LockButtonMode defaultValue) {
		String s = settings.getString(key, null);
		if (s != null) {
			LockButtonMode mode = GeneralUtilities.objectToEnum(LockButtonMode.class, s);
			if (mode != null) {
				defaultValue = mode;
			}
		}

		return defaultValue;
	}

	/**
	 * Returns the parsed DisplayMode, or defaultValue when the key is absent or does not convert.
	 */
	private DisplayMode getDisplayMode(SharedPreferences settings, String key, DisplayMode defaultValue) {
		String s = settings.getString(key, null);
		if (s != null) {
			DisplayMode mode = GeneralUtilities.objectToEnum(DisplayMode.class, s);
			if (mode != null) {
				defaultValue = mode;
			}
		}

		return defaultValue;
	}

    /**
     * Reads a notification mode that may have been saved either as a boolean or as an enum name.
     * It turns the stored value into a string, maps the legacy "true" and "false" to enum members,
     * and otherwise parses the name. Any other text that does not convert leaves defaultValue.
     */
    private NotificationMode getNotificationMode(SharedPreferences settings, String key, NotificationMode defaultValue) {
        String s = null;
        try {
            s = settings.getString(key, null);
        } catch (ClassCastException e) {
            MainLogger.warn("Error reading notification mode as string: %s", e);
            // Maybe it was stored as a boolean
            try {
                // The text "true" or "false" is then mapped by the branches below. The fallback
                // true applies only if the key vanished between the two reads.
                s = String.valueOf(settings.getBoolean(key, true));
            } catch (Exception e1) {
                MainLogger.warn("Error reading notification mode as boolean: %s", e1);
                // If the boolean read also fails, the mode is forced to PLAYING.
                s = NotificationMode.PLAYING.name();
            }
        }

        if (s != null) {
            // Translate any obsolete boolean value into enum member
            if ("true".equalsIgnoreCase(s)) {
                MainLogger.debug("Getting show notification deprecated 'true' value, assuming mode is BOOK_LOADED");
                defaultValue = NotificationMode.BOOK_LOADED;
            } else if ("false".equalsIgnoreCase(s)) {
                MainLogger.debug("Getting show notification deprecated 'false' value, assuming mode is NEVER");
                defaultValue = NotificationMode.NEVER;
            } else {
                MainLogger.debug("Getting show notification new '%s' value, translating", s);
                NotificationMode mode = GeneralUtilities.objectToEnum(NotificationMode.class, s);

                if (mode != null) {
                    defaultValue = mode;
                }
            }
        }

        return defaultValue;
    }

    /**
     * Reverses collectionToString. For example, "mp3;m4b;" gives an ordered set {mp3, m4b}.
     * Duplicates collapse, and the original order is kept.
     */
    public static LinkedHashSet<String> readStringList(String s) {
    	LinkedHashSet<String> res = new LinkedHashSet<>();

    	if (GeneralUtilities.hasData(s)) {
    		// String.split drops trailing empty strings, so the final ';' adds no empty item.
    		// Empty items between two separators, as in "a;;b", are kept.
    		res.addAll(Arrays.asList(s.split(";")));
    	}

		return res;
    }

    /**
     * Updates the StepData object that stepType.getStepData returns for conf, using the three
     * prefixed keys. Each current value is the fallback.
     */
    private void readStepData(Configuration conf, SharedPreferences settings, StepType stepType) {
		String prefix = getStepPrefix(stepType);
		StepData stepData = stepType.getStepData(conf);

		stepData.setAllowLock(settings.getBoolean(prefix + SUFFIX_ALLOW_LOCK, stepData.isAllowLock()));
		stepData.setShow(settings.getBoolean(prefix + SUFFIX_SHOW, stepData.isShow()));
		stepData.setStepSize(settings.getLong(prefix + SUFFIX_STEP_SIZE, stepData.getStepSize()));
	}

	/**
	 * Reads up to three sort levels, SortItemType0 to SortItemType2, in order, and builds a new
	 * list.
	 */
	private void readSortItems(Configuration conf, SharedPreferences settings) {
		List<SortItem> items = new ArrayList<>();

		for (int i = 0; i <= 2; ++i) {
			String pref = settings.getString(PREFIX_SORT_ITEM_TYPE + String.valueOf(i), null);
			// Stops at the first missing level, so later indexes are ignored even if they are
			// stored. This is why writeSortItems removes the keys for unused levels.
			if (pref == null) {
				break;
			}

			SortCriterion criterion = GeneralUtilities.objectToEnum(SortCriterion.class, pref);
			if (criterion == null) {
				// A stored criterion name that does not convert also ends the list at this level.
				break;
			}

			// When the ascending key is absent, the level defaults to ascending.
			SortItem item = new SortItem(criterion, settings.getBoolean(PREFIX_SORT_ITEM_ASCENDING + String.valueOf(i), true));

			items.add(item);
		}

		// If no level could be read, the Configuration keeps its default sort items.
		if (GeneralUtilities.hasData(items)) {
			conf.setLibrarySortItems(items);
		}
	}

	/**
	 * Generic form of the per-enum readers above. It returns the constant named by the stored
	 * string, or defaultValue when the key is absent or objectToEnum yields null.
	 */
	public static <C extends Enum<C>> C readSharedPreferencesEnum(Class<C> enumClass, SharedPreferences prefs,
			String key, C defaultValue) {
		String res = prefs.getString(key, null);

		if (res != null) {
			C value = objectToEnum(enumClass, res);
			if (value != null) {
				defaultValue = value;
			}
		}

		return defaultValue;
	}
}
