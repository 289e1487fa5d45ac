/*
 * Holds the audiobook player's settings as mutable fields whose initializers are the defaults.
 * Nested enums cover each multiple-choice setting. Each enum pairs its constants with a display
 * label and a case-insensitive getByDescription lookup, so a stored or chosen label maps back to a
 * constant. The headset and headphone enums also carry command names and intent action strings.
 * The four seek steps live in StepData objects; StepType picks one out and getStepSize signs it by
 * direction. stepSizeToText and textToStepSize turn a step into a label and back. Nothing is
 * synchronized, and getters return the stored objects themselves.
 */
package com.solrivan.abp.conf;

import android.content.Context;
import android.media.AudioManager;

import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A new instance carries the defaults from the field initializers. The class declares no
 * constructor, so the shown code changes a value only through its setter or through a mutable
 * object a getter hands out.
 */
public class Configuration {
    /**
     * The speed bounds are only declared here. setDefaultSpeedRatio stores any double without
     * comparing it to them, so code that needs the range checks against these constants itself.
     */
    public static final double MIN_SPEED = 0.5;
    public static final double MAX_SPEED = 4.01d;

//Stored variables

    private int numLastPositions = 5;
    /**
     * A relative path: java.io.File resolves it against the process working directory wherever it
     * is used as-is.
     */
    private File dataFolder = new File("solrivan");
    /**
     * Each step is StepData(show, allowLock, stepSize). Small steps start at 10000 and large ones
     * at 60000; read as milliseconds by stepSizeToText, these print as "10 sec" and "1 min". Only
     * smallBack starts with allowLock false. No sign is stored, because direction comes from
     * StepType.isPositive in getStepSize.
     */
    private StepData smallBack = new StepData(true, false, 10000);
    private StepData smallForward = new StepData(true, true, 10000);
    private StepData largeBack = new StepData(true, true, 60000);
    private StepData largeForward = new StepData(true, true, 60000);
    private int chapterMaximumPositionToRewind = 3000;
    private boolean showStepSize = true;
    private boolean keepVolumePerBook = true;
    private boolean isBigPlayButton = true;
    private boolean enabledSpeedControl = false;
    private double defaultSpeedRatio = 1d;
    private HeadsetAction coverAction = HeadsetAction.DISABLED;
    private boolean displayLyrics = true;


    /**
     * Both folders default to the same external storage path, which is read once when the instance
     * is created.
     */
    private File libraryMainFolder = new File(GeneralAndroidUtilities.getExternalStoragePath());
    private File coversMainFolder = new File(GeneralAndroidUtilities.getExternalStoragePath());
    /**
     * Arrays.asList gives a fixed-size list. set works on the returned list, but add or remove
     * throws UnsupportedOperationException, so changing the number of sort keys means passing a
     * new list to setLibrarySortItems. By default the list sorts by author first, then by title.
     */
    private List<SortItem> librarySortItems = Arrays.asList(new SortItem(SortCriterion.AUTHOR, true), new SortItem(SortCriterion.TITLE, true));
    private boolean playNextBookOnFinish = false;
    private int maxNumCoversFromWeb = 1;
    /**
     * LinkedHashSet iterates in the order written here. contains() is case-sensitive, so a check
     * for "MP3" fails against these lowercase entries; the cover extensions below behave the same
     * way.
     */
    private LinkedHashSet<String> bookFileExtensions = new LinkedHashSet<>(Arrays.asList("mp4", "m4a", "m4b", "mp3", "ogg", "wma", "flac"));
    private LinkedHashSet<String> coverExtensions = new LinkedHashSet<>(Arrays.asList("jpg", "jpeg", "bmp", "gif", "png"));
    private AccessibilityMode accessibilityMode = AccessibilityMode.OFF;
    private VoiceTrack voiceTrack = VoiceTrack.MALE;
    private int voiceVolume = 8;
    private boolean requireDoublePress = false;
    private boolean enableHeadset = false;
    private boolean useSpinners = false;
    private boolean saveLibraryInInternalStorage = false;
    private boolean mergeAny = true;
    private boolean mergeMp4 = true;
    private boolean mergeMp3 = true;
    private boolean mergePodcasts = false;
    private HeadsetAction headsetStop = HeadsetAction.PAUSE;
    private HeadsetAction headsetHook = HeadsetAction.DISABLED;
    private HeadsetAction headsetPlayPause = HeadsetAction.TOGGLE_PAUSE_PLAY;
    private HeadsetAction headsetNext = HeadsetAction.NEXT;
    private HeadsetAction headsetPrev = HeadsetAction.PREVIOUS;
    private HeadsetAction headsetRewind = HeadsetAction.BACK;
    private HeadsetAction headsetFastForward = HeadsetAction.FORWARD;
    private HeadsetAction widgetLeftButton = HeadsetAction.BACK;
    private HeadphoneAction headphonePlugIn = HeadphoneAction.PAUSE;
    private HeadphoneAction headphonePlugOut = HeadphoneAction.PAUSE;
    private HeadphoneAction powerPlugIn = HeadphoneAction.DISABLED;
    private HeadphoneAction powerPlugOut = HeadphoneAction.DISABLED;
    /**
     * Holds an AudioManager stream constant. getAudioStreamAsBoolean and setAudioStreamFromBoolean
     * present it as a two-way switch between STREAM_MUSIC and STREAM_VOICE_CALL.
     */
    private int audioStreamType = AudioManager.STREAM_MUSIC;
    private NotificationMode showNotification = NotificationMode.PLAYING;
    private boolean standardNotificationIcon = false;
    private boolean showSleepButton = true;
    private boolean showBookmarkButton = true;
    private StartupMode startupMode = StartupMode.LAST_BOOK_PLAYING;
    private boolean collectStatistics = true;
    private LockButtonMode lockButtonMode = LockButtonMode.ALL;
    private DisplayMode displayMode = DisplayMode.DYNAMIC;
    private LockPreventionMode lockPreventionMode = LockPreventionMode.PLAYING;

    public StepData getSmallBack() {
        return smallBack;
    }

    /**
     * Stores the given object itself. Later edits to it through getSmallBack show up here, and a
     * null stored here makes getStepSize(SMALL_BACK) throw NullPointerException.
     */
    public void setSmallBack(StepData smallBack) {
        this.smallBack = smallBack;
    }

    public StepData getSmallForward() {
        return smallForward;
    }

    public void setSmallForward(StepData smallForward) {
        this.smallForward = smallForward;
    }

    public StepData getLargeBack() {
        return largeBack;
    }

    public void setLargeBack(StepData largeBack) {
        this.largeBack = largeBack;
    }

    public StepData getLargeForward() {
        return largeForward;
    }

    public void setLargeForward(StepData largeForward) {
        this.largeForward = largeForward;
    }


    public int getNumLastPositions() {
        return numLastPositions;
    }

    public void setNumLastPositions(int numLastPositions) {
        this.numLastPositions = numLastPositions;
    }

    public boolean isKeepVolumePerBook() {
        return keepVolumePerBook;
    }

    public void setKeepVolumePerBook(boolean keepVolumePerBook) {
        this.keepVolumePerBook = keepVolumePerBook;
    }

    public boolean isBigPlayButton() {
        return isBigPlayButton;
    }

    public void setBigPlayButton(boolean bigPlayButton) {
        isBigPlayButton = bigPlayButton;
    }

    public boolean isShowStepSize() {
        return showStepSize;
    }

    public void setShowStepSize(boolean showStepSize) {
        this.showStepSize = showStepSize;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void setDataFolder(File dataFolder) {
        this.dataFolder = dataFolder;
    }


    public File getLibraryMainFolder() {
        return libraryMainFolder;
    }

    public void setLibraryMainFolder(File libraryMainFolder) {
        this.libraryMainFolder = libraryMainFolder;
    }

    public File getCoversMainFolder() {
        return coversMainFolder;
    }

    public void setCoversMainFolder(File coversMainFolder) {
        this.coversMainFolder = coversMainFolder;
    }

    /**
     * Declared to return HashSet, yet the object returned is the stored LinkedHashSet itself.
     * Iteration therefore keeps insertion order, and edits by the caller change this
     * configuration.
     */
    public HashSet<String> getBookFileExtensions() {
        return bookFileExtensions;
    }

    /**
     * Takes LinkedHashSet rather than HashSet, so the order-keeping type is required at the setter
     * even though the getter widens it.
     */
    public void setBookFileExtensions(LinkedHashSet<String> bookFileExtensions) {
        this.bookFileExtensions = bookFileExtensions;
    }

    public HashSet<String> getCoverExtensions() {
        return coverExtensions;
    }

    public void setCoverExtensions(LinkedHashSet<String> coverExtensions) {
        this.coverExtensions = coverExtensions;
    }

    public List<SortItem> getLibrarySortItems() {
        return librarySortItems;
    }

    public void setLibrarySortItems(List<SortItem> librarySortItems) {
        this.librarySortItems = librarySortItems;
    }

    public boolean isPlayNextBookOnFinish() {
        return playNextBookOnFinish;
    }

    public void setPlayNextBookOnFinish(boolean playNextBookOnFinish) {
        this.playNextBookOnFinish = playNextBookOnFinish;
    }

    public int getChapterMaximumPositionToRewind() {
        return chapterMaximumPositionToRewind;
    }

    public void setChapterMaximumPositionToRewind(int chapterMaximumPositionToRewind) {
        this.chapterMaximumPositionToRewind = chapterMaximumPositionToRewind;
    }

    /**
     * Looks up the StepData for the type and negates its size for backward steps. With the
     * defaults, SMALL_BACK gives -10000 and LARGE_FORWARD gives 60000.
     */
    public long getStepSize(StepType stepType) {
        long result = stepType.getStepData(this).getStepSize();
        return stepType.isPositive() ? result : -result;
    }

    public AccessibilityMode getAccessibilityMode() {
        return accessibilityMode;
    }

    public void setAccessibilityMode(AccessibilityMode accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
    }

    public VoiceTrack getVoiceTrack() {
        return voiceTrack;
    }

    public void setVoiceTrack(VoiceTrack voiceTrack) {
        this.voiceTrack = voiceTrack;
    }

    public boolean isRequireDoublePress() {
        return requireDoublePress;
    }

    public void setRequireDoublePress(boolean requireDoublePress) {
        this.requireDoublePress = requireDoublePress;
    }

    public boolean isEnableHeadset() {
        return enableHeadset;
    }

    public void setEnableHeadset(boolean enableHeadset) {
        this.enableHeadset = enableHeadset;
    }

    public boolean isUseSpinners() {
        return useSpinners;
    }

    public void setUseSpinners(boolean useSpinners) {
        this.useSpinners = useSpinners;
    }

    public int getMaxNumCoversFromWeb() {
        return maxNumCoversFromWeb;
    }

    public void setMaxNumCoversFromWeb(int maxNumCoversFromWeb) {
        this.maxNumCoversFromWeb = maxNumCoversFromWeb;
    }

    public int getVoiceVolume() {
        return voiceVolume;
    }

    public void setVoiceVolume(int voiceVolume) {
        this.voiceVolume = voiceVolume;
    }

    public boolean isMergeAny() {
        return mergeAny;
    }

    public void setMergeAny(boolean mergeAny) {
        this.mergeAny = mergeAny;
    }

    public boolean isMergeMp4() {
        return mergeMp4;
    }

    public void setMergeMp4(boolean mergeMp4) {
        this.mergeMp4 = mergeMp4;
    }

    public boolean isMergeMp3() {
        return mergeMp3;
    }

    public void setMergeMp3(boolean mergeMp3) {
        this.mergeMp3 = mergeMp3;
    }

    public boolean isMergePodcasts() {
        return mergePodcasts;
    }

    public void setMergePodcasts(boolean mergePodcasts) {
        this.mergePodcasts = mergePodcasts;
    }

    public boolean isSaveLibraryInInternalStorage() {
        return saveLibraryInInternalStorage;
    }

    public void setSaveLibraryInInternalStorage(boolean saveLibraryInInternalStorage) {
        this.saveLibraryInInternalStorage = saveLibraryInInternalStorage;
    }

    public HeadsetAction getHeadsetStop() {
        return headsetStop;
    }

    public void setHeadsetStop(HeadsetAction headsetStop) {
        this.headsetStop = headsetStop;
    }

    public HeadsetAction getHeadsetHook() {
        return headsetHook;
    }

    public void setHeadsetHook(HeadsetAction headsetHook) {
        this.headsetHook = headsetHook;
    }

    public HeadsetAction getHeadsetPlayPause() {
        return headsetPlayPause;
    }

    public void setHeadsetPlayPause(HeadsetAction headsetPlayPause) {
        this.headsetPlayPause = headsetPlayPause;
    }

    public HeadsetAction getHeadsetNext() {
        return headsetNext;
    }

    public void setHeadsetNext(HeadsetAction headsetNext) {
        this.headsetNext = headsetNext;
    }

    public HeadsetAction getHeadsetPrev() {
        return headsetPrev;
    }

    public void setHeadsetPrev(HeadsetAction headsetPrev) {
        this.headsetPrev = headsetPrev;
    }

    public HeadsetAction getHeadsetRewind() {
        return headsetRewind;
    }

    public void setHeadsetRewind(HeadsetAction headsetRewind) {
        this.headsetRewind = headsetRewind;
    }

    public HeadsetAction getHeadsetFastForward() {
        return headsetFastForward;
    }

    public void setHeadsetFastForward(HeadsetAction headsetFastForward) {
        this.headsetFastForward = headsetFastForward;
    }

    public HeadsetAction getWidgetLeftButton() {
        return widgetLeftButton;
    }

    public void setWidgetLeftButton(HeadsetAction widgetLeftButton) {
        this.widgetLeftButton = widgetLeftButton;
    }

    public HeadphoneAction getHeadphonePlugIn() {
        return headphonePlugIn;
    }

    public void setHeadphonePlugIn(HeadphoneAction headphonePlugIn) {
        this.headphonePlugIn = headphonePlugIn;
    }

    public HeadphoneAction getHeadphonePlugOut() {
        return headphonePlugOut;
    }

    public void setHeadphonePlugOut(HeadphoneAction headphonePlugOut) {
        this.headphonePlugOut = headphonePlugOut;
    }

    public HeadphoneAction getPowerPlugIn() {
        return powerPlugIn;
    }

    public void setPowerPlugIn(HeadphoneAction powerPlugIn) {
        this.powerPlugIn = powerPlugIn;
    }

    public HeadphoneAction getPowerPlugOut() {
        return powerPlugOut;
    }

    public void setPowerPlugOut(HeadphoneAction powerPlugOut) {
        this.powerPlugOut = powerPlugOut;
    }

    public int getAudioStreamType() {
        return audioStreamType;
    }

    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    public NotificationMode getShowNotification() {
        return showNotification;
    }

    public void setShowNotification(NotificationMode showNotification) {
        this.showNotification = showNotification;
    }

    public boolean isShowSleepButton() {
        return showSleepButton;
    }

    public void setShowSleepButton(boolean showSleepButton) {
        this.showSleepButton = showSleepButton;
    }

    public boolean isShowBookmarkButton() {
        return showBookmarkButton;
    }

    public void setShowBookmarkButton(boolean showBookmarkButton) {
        this.showBookmarkButton = showBookmarkButton;
    }

    public StartupMode getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(StartupMode startupMode) {
        this.startupMode = startupMode;
    }

    public boolean isCollectStatistics() {
        return collectStatistics;
    }

    public void setCollectStatistics(boolean collectStatistics) {
        this.collectStatistics = collectStatistics;
    }

    public boolean isDisplayLyrics() {
        return displayLyrics;
    }

    public void setDisplayLyrics(boolean displayLyrics) {
        this.displayLyrics = displayLyrics;
    }

// Infra stuff

    public static String stepSizeToText(boolean plus, long millis, boolean longHand) {

        // Formats a step magnitude with an explicit sign taken from plus. millis is divided by
        // 1000 before the int cast, so whole seconds are kept and the rest is dropped: 1500 prints
        // as 1 second, and anything under 1000 prints as 0.
        int seconds = (int) (millis / 1000);
        String result = plus ? "+" : "-";

        // From one minute up, the text is built from minutes and leftover seconds. In short form
        // 60000 gives "+1 min" and 90000 gives "+1:30". In long form 60000 gives "+1 minute",
        // 120000 gives "+2 minutes" and 90000 gives "+1 minute 30 seconds".
        if (seconds >= 60) {
            int minutes = seconds / 60;
            seconds = seconds % 60;
            if (seconds == 0) {
                // Reads as longHand ? (minutes == 1 ? "minute" : "minutes") : "min", so the short
                // form never adds a plural.
                String min = longHand ? minutes == 1 ? "minute" : "minutes" : "min";
                result += String.valueOf(minutes) + " " + min;
            } else {
                if (longHand) {
                    String min = minutes == 1 ? "minute" : "minutes";
                    String sec = seconds == 1 ? "second" : "seconds";
                    result += minutes + " " + min + " " + seconds + " " + sec;
                } else {
                    // %02d pads the seconds, so 65000 prints as "+1:05". This colon form, " min"
                    // and " sec" are the only shapes textToStepSize parses back.
                    result += String.format("%d:%02d", minutes, seconds);
                }
            }
        } else {
            // Under a minute, the short form gives "-10 sec" for 10000. The long form gives "-10
            // seconds", or "+1 second" for 1000.
            String sec = longHand ? seconds == 1 ? "second" : "seconds" : "sec";
            result += String.valueOf(seconds) + " " + sec;
        }
        return result;

    }

    /**
     * Parses the short labels of stepSizeToText back into the same units. The first character is
     * dropped without being checked, so the sign is lost and only the magnitude returns: "-10 sec"
     * gives 10000.
     */
    public static long textToStepSize(String text) {
        long result;
        String withoutPlus = text.substring(1);

        // Splitting on whitespace takes the number before the unit: "+2 min" becomes "2 min", then
        // 2 * 60 * 1000 = 120000.
        if (withoutPlus.endsWith(" min")) {
            Long minutes = Long.valueOf(withoutPlus.split("\\s")[0]);
            result = minutes * 60 * 1000;
        } else if (withoutPlus.endsWith(" sec")) {
            Long seconds = Long.valueOf(withoutPlus.split("\\s")[0]);
            result = seconds * 1000;
        } else {
            // Any other text is read as minutes:seconds. "+1:30" gives (1 * 60 + 30) * 1000 =
            // 90000. A long-hand label such as "+1 minute" has no colon, so minSec[0] is "1
            // minute" and Long.valueOf throws NumberFormatException.
            String[] minSec = withoutPlus.split("\\:");
            result = Long.valueOf(minSec[0]) * 60;
            result += Long.valueOf(minSec[1]);
            result *= 1000;
        }
        return result;
    }

    public boolean getAudioStreamAsBoolean() {
        // True only for STREAM_MUSIC; every other stream type reads as false.
        return audioStreamType == AudioManager.STREAM_MUSIC;
    }

    public void setAudioStreamFromBoolean(boolean result) {
        // false always stores STREAM_VOICE_CALL. Any other stream type set through
        // setAudioStreamType therefore does not survive a round trip through these two methods.
        audioStreamType = result ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }

    public boolean isEnabledSpeedControl() {
        return enabledSpeedControl;
    }

    public void setEnabledSpeedControl(boolean enabledSpeedControl) {
        this.enabledSpeedControl = enabledSpeedControl;
    }

    public double getDefaultSpeedRatio() {
        return defaultSpeedRatio;
    }

    public void setDefaultSpeedRatio(double defaultSpeedRatio) {
        this.defaultSpeedRatio = defaultSpeedRatio;
    }

    public HeadsetAction getCoverAction() {
        return coverAction;
    }

    public void setCoverAction(HeadsetAction coverAction) {
        this.coverAction = coverAction;
    }


    public boolean isStandardNotificationIcon() {
        return standardNotificationIcon;
    }

    public void setStandardNotificationIcon(boolean standardNotificationIcon) {
        this.standardNotificationIcon = standardNotificationIcon;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public int getPlayButtonDrawable(boolean isPlaying) {
        // Picks one of four drawables: the pause pair while playing and the play pair otherwise.
        // Within each pair, isBigPlayButton chooses the big or the normal one.
        return isPlaying ? isBigPlayButton ? R.drawable.selector_pause_big : R.drawable.selector_pause : isBigPlayButton ? R.drawable.selector_play_big : R.drawable.selector_play;
    }

    /**
     * The path is built fresh on each call from saveLibraryInInternalStorage. When that flag is
     * off, the result is a folder named ".Solrivan" under the external storage path, not
     * libraryMainFolder.
     */
    public File getLibraryFolder(Context context) {
        return saveLibraryInInternalStorage ? GeneralAndroidUtilities.getInternalStorageFolder(context) : new File(GeneralAndroidUtilities.getExternalStoragePath() + "/" + ".Solrivan");
    }



    public LockPreventionMode getLockPreventionMode() {
        return lockPreventionMode;
    }

    public void setLockPreventionMode(LockPreventionMode lockPreventionMode) {
        this.lockPreventionMode = lockPreventionMode;
    }

    public LockButtonMode getLockButtonMode() {
        return lockButtonMode;
    }

    public void setLockButtonMode(LockButtonMode lockButtonMode) {
        this.lockButtonMode = lockButtonMode;
    }






    /**
     * Names the four seek steps. positive marks the forward steps and becomes the sign in
     * Configuration.getStepSize.
     */
    public enum StepType {
        SMALL_BACK(false),
        SMALL_FORWARD(true),
        LARGE_BACK(false),
        LARGE_FORWARD(true);

        private final boolean positive;

        StepType(boolean positive) {
            this.positive = positive;
        }

        public boolean isPositive() {
            return positive;
        }

        /**
         * Reads the outer class's private StepData fields directly, which a nested type may do. It
         * returns the stored object, so changes made to it affect the configuration.
         */
        public StepData getStepData(Configuration configuration) {
            StepData result;
            switch (this) {
                case SMALL_BACK:
                    result = configuration.smallBack;
                    break;
                case SMALL_FORWARD:
                    result = configuration.smallForward;
                    break;
                case LARGE_BACK:
                    result = configuration.largeBack;
                    break;
                case LARGE_FORWARD:
                    result = configuration.largeForward;
                    break;
                default:
                    // No constant reaches this branch. The throw is still needed so the compiler
                    // treats result as definitely assigned after the switch.
                    throw new IllegalArgumentException("Bad step type:" + this);
            }
            return result;
        }
    }
    /**
     * ALL counts as both modes: lockButtons is true for BUTTONS and ALL, and lockScreen is true
     * for ROTATION and ALL.
     */
    public enum LockButtonMode {
        BUTTONS("Buttons"),
        ROTATION("Rotation"),
        ALL("All");


        private final String description;

        LockButtonMode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns null when no label matches. A null argument throws NullPointerException, because
         * equalsIgnoreCase is called on it; the other lookups built this way behave the same.
         */
        public static LockButtonMode getByDescription(String description) {
            LockButtonMode result = null;

            for (LockButtonMode lockButtonMode : LockButtonMode.values()) {
                if (description.equalsIgnoreCase(lockButtonMode.getDescription())) {
                    result = lockButtonMode;
                    break;
                }
            }
            return result;
        }
        public boolean lockButtons() {
            return this==ALL || this == BUTTONS;
        }

        public boolean lockScreen() {
            return this==ALL || this == ROTATION;
        }
    }
    /**
     * The two flags split the reaction. PAUSE_RESUME sets both, PAUSE sets only pause, and IGNORE
     * sets neither.
     */
    public enum AudioFocusLossAction {
        PAUSE_RESUME("Pause & Resume", true, true),
        PAUSE("Pause Only", true, false),
        IGNORE("Ignore", false, false); // keep playing

        private final String description;
        private final boolean pause;
        private final boolean resume;

        AudioFocusLossAction(String description, boolean pause, boolean resume) {
            this.description = description;
            this.pause = pause;
            this.resume = resume;
        }

        public String getDescription() {
            return description;
        }

        public boolean isPause() {
            return pause;
        }

        public boolean isResume() {
            return resume;
        }

        public static AudioFocusLossAction getByDescription(String description) {
            AudioFocusLossAction result = null;

            for (AudioFocusLossAction action : AudioFocusLossAction.values()) {
                if (description.equalsIgnoreCase(action.getDescription())) {
                    result = action;
                    break;
                }
            }
            return result;
        }

        /**
         * Lists labels in declaration order, so entry i of the prompt is values()[i].
         * getByDescription maps a chosen entry back to its constant.
         */
        public static List<String> getPromptValues() {
            AudioFocusLossAction[] actions = AudioFocusLossAction.values();
            List<String> result = new ArrayList<>();

            for (AudioFocusLossAction action : actions) {
                result.add(action.getDescription());
            }
            return result;

        }
    }

    /**
     * Lookup goes by label, ignoring case, so "dynamic" finds DYNAMIC, while an unknown label
     * gives null.
     */
    public enum DisplayMode {
        PORTRAIT("Portrait"),
        LANDSCAPE("Landscape"),
        DYNAMIC("Dynamic");

        private final String description;

        DisplayMode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public static DisplayMode getByDescription(String description) {
            DisplayMode result = null;

            for (DisplayMode displayMode : DisplayMode.values()) {
                if (description.equalsIgnoreCase(displayMode.getDescription())) {
                    result = displayMode;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * BOOK_LOADED is looked up by its label "Book Loaded", not by its constant name, so passing
     * name() output such as "BOOK_LOADED" returns null.
     */
    public enum NotificationMode {
        ALWAYS("Always"),
        BOOK_LOADED("Book Loaded"),
        PLAYING("Playing"),
        NEVER("Never");

        private final String description;

        NotificationMode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public static NotificationMode getByDescription(String description) {
            NotificationMode result = null;

            for (NotificationMode notificationMode : NotificationMode.values()) {
                if (description.equalsIgnoreCase(notificationMode.getDescription())) {
                    result = notificationMode;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Labels differ from constant names: LAST_BOOK_PAUSED is "Load Last Book" and
     * LAST_BOOK_PLAYING is "Resume Last Book". getByDescription only finds a constant from these
     * labels.
     */
    public enum StartupMode {
        NO_BOOK("No book loaded"),
        LAST_BOOK_PAUSED("Load Last Book"),
        LAST_BOOK_PLAYING("Resume Last Book");

        private final String description;


        StartupMode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public static StartupMode getByDescription(String description) {
            StartupMode result = null;

            for (StartupMode startupMode : StartupMode.values()) {
                if (description.equalsIgnoreCase(startupMode.getDescription())) {
                    result = startupMode;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Each action other than DISABLED carries a command name and an intent action string. DISABLED
     * has null for both, so code reading either must handle null.
     */
    public enum HeadphoneAction {
        DISABLED("Disabled", null, null),
        PAUSE("Pause", "pause", "com.solrivan.abp.command.pause"),
        PLAY("Play", "play", "com.solrivan.abp.command.play"),
        TOGGLE_PAUSE_PLAY("Pause/Play", "togglePause", "com.solrivan.abp.command.togglepause");

        private final String description;
        private final String command;
        private final String intentEvent;

        HeadphoneAction(String description, String command, String intentEvent) {
            this.description = description;
            this.command = command;
            this.intentEvent = intentEvent;
        }

        public String getDescription() {
            return description;
        }

        public String getCommand() {
            return command;
        }

        public String getIntentEvent() {
            return intentEvent;
        }

        public static String[] getDescriptions() {
            // Builds the labels in declaration order, so index i matches ordinal i. values()
            // returns a fresh array on each call, and the loop calls it once per entry.
            String[] result = new String[HeadphoneAction.values().length];

            for (int i = 0; i < result.length; i++) {
                result[i] = HeadphoneAction.values()[i].getDescription();
            }
            return result;
        }

        public static HeadphoneAction getByDescription(String name) {
            // Unlike most lookups here, an unmatched name falls back to DISABLED instead of null.
            // A null name still throws NullPointerException.
            HeadphoneAction result = DISABLED;
            for (HeadphoneAction headphoneAction : HeadphoneAction.values()) {
                if (name.equalsIgnoreCase(headphoneAction.getDescription())) {
                    result = headphoneAction;
                    break;
                }

            }
            return result;
        }
    }

    /**
     * Follows the headphone pattern and adds an int from MediaPlayerService for the player
     * notification; DISABLED uses -1 there and null for command and intent. PAUSE and
     * TOGGLE_PAUSE_PLAY use the same command and intent strings as the matching HeadphoneAction
     * constants.
     */
    public enum HeadsetAction {
        DISABLED("Disabled", null, null, -1),
        PAUSE("Pause", "pause", "com.solrivan.abp.command.pause", MediaPlayerService.PAUSE_NOTIFICATION),
        TOGGLE_PAUSE_PLAY("Pause/Play", "togglePause", "com.solrivan.abp.command.togglepause", MediaPlayerService.TOGGLE_PAUSE_NOTIFICATION),
        NEXT("Next Chapter", "next", "com.solrivan.abp.command.next", MediaPlayerService.NEXT_NOTIFICATION),
        PREVIOUS("Previous Chapter", "previous", "com.solrivan.abp.command.previous", MediaPlayerService.PREV_NOTIFICATION),
        BACK("Step Back", "smallStepBack", "com.solrivan.abp.command.ssb", MediaPlayerService.SSB_NOTIFICATION),
        FORWARD("Step Forward", "smallStepForward", "com.solrivan.abp.command.ssf", MediaPlayerService.SSF_NOTIFICATION),
        BOOKMARK("Bookmark", "bookmark", "com.solrivan.abp.command.bookmark", MediaPlayerService.BOOKMARK_NOTIFICATION);

        private final String description;
        private final int actionPlayerNotification;
        private final String command;
        private final String intentEvent;

        /**
         * Parameters run description, command, intentEvent, notification, which is not the field
         * declaration order above. New constants must follow the parameter order.
         */
        HeadsetAction(String description, String command, String intentEvent, int actionPlayerNotification) {
            this.description = description;
            this.command = command;
            this.intentEvent = intentEvent;
            this.actionPlayerNotification = actionPlayerNotification;
        }

        public String getDescription() {
            return description;
        }

        public String getCommand() {
            return command;
        }

        public String getIntentEvent() {
            return intentEvent;
        }

        public int getActionPlayerNotification() {
            return actionPlayerNotification;
        }

        public static String[] getDescriptions() {
            String[] result = new String[HeadsetAction.values().length];

            for (int i = 0; i < result.length; i++) {
                result[i] = values()[i].getDescription();
            }
            return result;
        }

        public static HeadsetAction getByDescription(String name) {
            // Falls back to DISABLED when nothing matches, so a saved label that no longer exists
            // turns the button off with no error.
            HeadsetAction result = DISABLED;
            for (HeadsetAction headsetAction : HeadsetAction.values()) {
                if (name.equalsIgnoreCase(headsetAction.getDescription())) {
                    result = headsetAction;
                    break;
                }

            }
            return result;
        }
    }

    /**
     * OFF has the label "None". hasVoice and hasText split the four modes: VOICE_AND_TEXT is true
     * for both, and OFF is true for neither.
     */
    public enum AccessibilityMode {
        OFF("None"),
        VOICE_ONLY("Voice"),
        TEXT_ONLY("Text"),
        VOICE_AND_TEXT("Voice + Text");

        private final String description;

        public boolean hasVoice() {
            return this == VOICE_AND_TEXT || this == VOICE_ONLY;
        }

        public boolean hasText() {
            return this == VOICE_AND_TEXT || this == TEXT_ONLY;
        }

        AccessibilityMode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public static String[] getDescriptions() {
            String[] result = new String[AccessibilityMode.values().length];

            for (int i = 0; i < result.length; i++) {
                result[i] = values()[i].getDescription();
            }
            return result;
        }

        public static AccessibilityMode getByDescription(String description) {
            AccessibilityMode result = null;

            for (AccessibilityMode accessibilityMode : AccessibilityMode.values()) {
                if (description.equalsIgnoreCase(accessibilityMode.getDescription())) {
                    result = accessibilityMode;
                    break;
                }
            }
            return result;
        }
    }

    public enum VoiceTrack {
        MALE("Male"),
        FEMALE("Female");

        private final String description;

        VoiceTrack(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns null for any label other than "Male" or "Female", ignoring case.
         */
        public static VoiceTrack getByDescription(String description) {
            VoiceTrack result = null;

            for (VoiceTrack voiceTrack : VoiceTrack.values()) {
                if (description.equalsIgnoreCase(voiceTrack.getDescription())) {
                    result = voiceTrack;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Mutable holder for one seek step. Configuration stores and returns these objects themselves,
     * so calling setStepSize on the object from getSmallBack changes the configuration without any
     * Configuration setter.
     */
    public static class StepData {
        private boolean show;
        private boolean allowLock;
        private long stepSize;

        public StepData(boolean show, boolean allowLock, long stepSize) {
            this.show = show;
            this.allowLock = allowLock;
            this.stepSize = stepSize;
        }


        public boolean isShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public boolean isAllowLock() {
            return allowLock;
        }

        public void setAllowLock(boolean allowLock) {
            this.allowLock = allowLock;
        }

        public long getStepSize() {
            return stepSize;
        }

        public void setStepSize(long stepSize) {
            this.stepSize = stepSize;
        }

        @Override
        public String toString() {
            return "StepData{" +
                    "show=" + show +
                    ", allowLock=" + allowLock +
                    ", stepSize=" + stepSize +
                    '}';
        }
    }


    private int buttonReceiverPriority = Integer.MAX_VALUE;

    private int rewindOnPauseSeconds = -1;
    private AudioFocusLossAction audioFocusLossAction = AudioFocusLossAction.PAUSE_RESUME;
    private String defaultSleepTime = "";

    public int getButtonReceiverPriority() {
        return buttonReceiverPriority;
    }

    public void setButtonReceiverPriority(int buttonReceiverPriority) {
        this.buttonReceiverPriority = buttonReceiverPriority;
    }

    public int getRewindOnPauseSeconds() {
        return rewindOnPauseSeconds;
    }

    public void setRewindOnPauseSeconds(int rewindOnPauseSeconds) {
        this.rewindOnPauseSeconds = rewindOnPauseSeconds;
    }

    public AudioFocusLossAction getAudioFocusLossAction() {
        return audioFocusLossAction;
    }

    public void setAudioFocusLossAction(AudioFocusLossAction audioFocusLossAction) {
        this.audioFocusLossAction = audioFocusLossAction;
    }

    public String getDefaultSleepTime() {
        return defaultSleepTime;
    }

    public void setDefaultSleepTime(String defaultSleepTime) {
        this.defaultSleepTime = defaultSleepTime;
    }

    @Override
    public String toString() {
        // Lists the settings for logging. Step fields print through StepData.toString, for example
        // smallBack=StepData{show=true, allowLock=false, stepSize=10000} with the defaults.
        return "Configuration{" +
                "numLastPositions=" + numLastPositions +
                ", dataFolder=" + dataFolder +
                ", smallBack=" + smallBack +
                ", smallForward=" + smallForward +
                ", largeBack=" + largeBack +
                ", largeForward=" + largeForward +
                ", chapterMaximumPositionToRewind=" + chapterMaximumPositionToRewind +
                ", showStepSize=" + showStepSize +
                ", keepVolumePerBook=" + keepVolumePerBook +
                ", isBigPlayButton=" + isBigPlayButton +
                ", enabledSpeedControl=" + enabledSpeedControl +
                ", defaultSpeedRatio=" + defaultSpeedRatio +
                ", coverAction=" + coverAction +
                ", displayLyrics=" + displayLyrics +
                ", libraryMainFolder=" + libraryMainFolder +
                ", coversMainFolder=" + coversMainFolder +
                ", librarySortItems=" + librarySortItems +
                ", playNextBookOnFinish=" + playNextBookOnFinish +
                ", maxNumCoversFromWeb=" + maxNumCoversFromWeb +
                ", bookFileExtensions=" + bookFileExtensions +
                ", coverExtensions=" + coverExtensions +
                ", accessibilityMode=" + accessibilityMode +
                ", voiceTrack=" + voiceTrack +
                ", voiceVolume=" + voiceVolume +
                ", requireDoublePress=" + requireDoublePress +
                ", enableHeadset=" + enableHeadset +
                ", useSpinners=" + useSpinners +
                ", saveLibraryInInternalStorage=" + saveLibraryInInternalStorage +
                ", mergeAny=" + mergeAny +
                ", mergeMp4=" + mergeMp4 +
                ", mergeMp3=" + mergeMp3 +
                ", mergePodcasts=" + mergePodcasts +
                ", headsetStop=" + headsetStop +
                ", headsetHook=" + headsetHook +
                ", headsetPlayPause=" + headsetPlayPause +
                ", headsetNext=" + headsetNext +
                ", headsetPrev=" + headsetPrev +
                ", headsetRewind=" + headsetRewind +
                ", headsetFastForward=" + headsetFastForward +
                ", widgetLeftButton=" + widgetLeftButton +
                ", headphonePlugIn=" + headphonePlugIn +
                ", headphonePlugOut=" + headphonePlugOut +
                ", powerPlugIn=" + powerPlugIn +
                ", powerPlugOut=" + powerPlugOut +
                ", audioStreamType=" + audioStreamType +
                ", showNotification=" + showNotification +
                ", standardNotificationIcon=" + standardNotificationIcon +
                ", showSleepButton=" + showSleepButton +
                ", showBookmarkButton=" + showBookmarkButton +
                ", startupMode=" + startupMode +
                ", collectStatistics=" + collectStatistics +
                ", lockButtonMode=" + lockButtonMode +
                ", displayMode=" + displayMode +
                ", lockPreventionMode=" + lockPreventionMode +
                ", buttonReceiverPriority=" + buttonReceiverPriority +
                ", rewindOnPauseSeconds=" + rewindOnPauseSeconds +
                ", audioFocusLossAction=" + audioFocusLossAction +
                '}';
    }

    /**
     * CHARGING's label is "Charging & Playing". Lookups must match that whole label, ignoring
     * case, and return null otherwise.
     */
    public enum LockPreventionMode {
        PLAYING("Playing"),
        CHARGING("Charging & Playing"),
        NEVER("Never");

        private final String description;

        LockPreventionMode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public static LockPreventionMode getByDescription(String description) {
            LockPreventionMode result = null;

            for (LockPreventionMode lockPreventionMode : LockPreventionMode.values()) {
                if (description.equalsIgnoreCase(lockPreventionMode.getDescription())) {
                    result = lockPreventionMode;
                    break;
                }
            }
            return result;
        }
    }
}
