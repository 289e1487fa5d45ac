/*
 * Tests the player screen and its media service through Host, which launches, kills and idles the
 * app on the test clock and puts books on the external storage. setUp scans a two-chapter MP3 book
 * into the shared library and saves it; most tests then call startWithBook, which opens the
 * library screen from the menu and answers it with book 1. The helpers click a view and run
 * pending work, read a view's text or enabled state, look through shown dialogs, and query the
 * media player's state and position. settings must run before the player launches, since it saves
 * the configuration the player reads.
 */
package com.solrivan.abp.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.accessibility.AbstractAccessibilityOnClickListener;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.library.FileScanner;
import com.solrivan.abp.library.ScanData;
import com.solrivan.abp.utils.DummyMediaPlayerService;
import com.solrivan.abp.utils.FileLogger;
import com.solrivan.abp.utils.Repository;
import com.solrivan.abp.utils.SoundPoolLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Consumer;

/**
 * The player screen and its service, as a user drives them. The external storage holds a book of
 * two MP3 chapters (90 s and 252 s), scanned into the saved library.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBookPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * Shared by every addBook call in a test, so a second book is added beside the first and each
     * save writes both.
     */
    private final Library library = new Library();
    private File books;
    private AudioBookPlayer player;

    @Before
    public void setUp() throws Exception {
        books = addBook("The Book", 90, 252);
    }

    /** Puts a book on the external storage and saves it in the library, as a library scan does. */
    private File addBook(String title, int... seconds) throws Exception {
        // Each length in seconds becomes one chapter, and "Words" reappears as the lyrics the
        // player shows.
        File folder = host.putOnExternalStorage(Mp3Book.write(tmp.newFolder(title), title, "An Author", "Words", seconds));
        FileScanner.scanFolder(library, folder, new ScanData(), new FileScanner.FolderScanListener() {
            public void notifyFileScanned() {
            }

            public boolean isKeepRunning() {
                return true;
            }
        });
        // Saved at once so a player launched later in the test finds the book.
        save();
        return folder;
    }

    private void save() throws Exception {
        new SerializationFileDal(new Configuration().getLibraryFolder(RuntimeEnvironment.getApplication()), true)
                .saveEntireLibrary(library);
    }

    /** Saves settings before the player starts, as the settings screen does. */
    private static void settings(Consumer<Configuration> change) {
        Configuration conf = new Configuration();
        change.accept(conf);
        Repository.setConfiguration(conf);
        // persistConfiguration needs a Context, so a bare Activity is set up just to supply one.
        Repository.persistConfiguration(Robolectric.setupActivity(Activity.class));
    }

    /** Starts the player and picks the first book in the library screen. */
    private void startWithBook() {
        player = host.launch();
        shadowOf(player).clickMenuItem(R.id.menu_library);
        Intent library = shadowOf(player).getNextStartedActivity();
        // The library menu item must open the library screen; answering it with book key 1 is what
        // loads the book.
        assertEquals("com.solrivan.abp.library.LibraryActivity", library.getComponent().getClassName());
        shadowOf(player).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("book", 1));
        // One second of test clock lets the book load before the test goes on.
        host.idle(1000);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Running pending work at once makes the click's effects visible to the next assertion.
        host.idle(0);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return player.findViewById(id).isEnabled();
    }

    /** Whether a message dialog starting with the text was shown. */
    private static boolean shown(String text) {
        // Only the start of each message is compared, so a message with details after the given
        // text still matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private boolean playing() throws Exception {
        return player.getMediaPlayer().isPlaying();
    }

    /**
     * Positions are milliseconds from the start of the book, counted across chapters.
     */
    private long position() throws Exception {
        return player.getMediaPlayer().getPositionInBook();
    }

    @Test
    public void startsBoundToTheServiceWithNoBookAndTheTrialMessage() {
        player = host.launch();
        // The player is bound to the real service rather than DummyMediaPlayerService.
        assertFalse(player.getMediaPlayer() instanceof DummyMediaPlayerService);
        assertEquals("No book loaded", text(R.id.title));
        assertFalse(enabled(R.id.play));
        assertTrue(shown(player.getString(R.string.trial_message)));
    }

    @Test
    public void theSavedBookLoadsAtItsSavedPositionOnTheNextStart() throws Exception {
        startWithBook();
        // Twenty seconds of play and a pause, then the close menu item, which must also stop the
        // service, so the next launch starts from the saved state alone.
        click(R.id.play);
        host.idle(20000);
        click(R.id.play);
        shadowOf(player).clickMenuItem(R.id.menu_close);
        host.idle(0);
        assertNull("close stops the service", host.service());

        player = host.launch();
        host.idle(1000);
        assertEquals("The Book", text(R.id.title));
        assertEquals(1, player.getMediaPlayer().getBook());
        // The position saved on close comes back as 20 s, shown as 00:20, with the book paused.
        assertEquals(20, position() / 1000);
        assertEquals("00:20", text(R.id.book_position));
        assertFalse(playing());
    }

    @Test
    public void aSavedPositionNearTheEndLoads30SecondsBeforeIt() throws Exception {
        // The book runs 90 + 252 = 342 s, so 335 s is 7 s before the end; the player loads at
        // 342000 - 30000 = 312000 ms, within a second.
        library.getBookByKey(1).getUserData().setLastPosition(new Duration(335000L));
        save();
        startWithBook();
        assertEquals(library.getBookByKey(1).getDuration().getMillis() - 30000, position(), 1000);
    }

    @Test
    public void aStartThatDidNotFinishLoadsNoBookTheNextTime() {
        startWithBook();
        // Killing the app right after the book loads makes the next launch report the start as
        // unfinished and load nothing.
        host.kill();
        player = host.launch();
        assertEquals("No book loaded", text(R.id.title));
        assertTrue(shown("The last start did not finish. The book 1 (The Book/An Author) was not loaded"));
    }

    @Test
    public void reopeningThePlayerTakesOverTheBookThatPlaysOn() throws Exception {
        startWithBook();
        click(R.id.play);
        // Finishing the activity leaves the service playing; after 10 s of play and 1 s more
        // before reading, the new screen shows 00:11.
        player.finish();
        host.idle(10000);
        player = host.launch();
        host.idle(1000);
        assertEquals("The Book", text(R.id.title));
        assertTrue(playing());
        assertEquals("00:11", text(R.id.book_position));
    }

    @Test
    public void startupModeNoBookStartsEmpty() {
        startWithBook();
        // The book plays for five seconds before the setting changes and the app is killed, so
        // only the startup mode keeps it from loading.
        host.idle(5000);
        settings(conf -> conf.setStartupMode(Configuration.StartupMode.NO_BOOK));
        host.kill();
        player = host.launch();
        assertEquals("No book loaded", text(R.id.title));
    }

    @Test
    public void playAndPauseChangeTheStateAndTheIcon() throws Exception {
        startWithBook();
        click(R.id.play);
        assertTrue(playing());
        assertEquals(player.getString(R.string.cd_pause), player.findViewById(R.id.play).getContentDescription());
        // 5.1 s of play shows as 00:05.
        host.idle(5100);
        assertEquals("00:05", text(R.id.book_position));
        click(R.id.play);
        assertFalse(playing());
        assertEquals(player.getString(R.string.cd_play), player.findViewById(R.id.play).getContentDescription());
    }

    @Test
    public void nextAndPreviousChangeTheChapter() throws Exception {
        startWithBook();
        assertEquals("1/2: 1", text(R.id.chapter_name));
        click(R.id.next);
        assertEquals("2/2: 2", text(R.id.chapter_name));
        // Chapter 2 starts where the 90 s chapter 1 ends.
        assertEquals(90000, position());
        assertFalse("no next after the last chapter", enabled(R.id.next));
        click(R.id.play);
        // Ten seconds into chapter 2 puts the position at 100000, so the first previous returns to
        // 90000; the second, now at the chapter's start, goes to chapter 1 at 0.
        host.idle(10000);
        click(R.id.previous);
        assertEquals("more than 3 s in, previous restarts the chapter", 90000, position());
        click(R.id.previous);
        assertEquals("1/2: 1", text(R.id.chapter_name));
        assertEquals(0, position());
    }

    @Test
    public void headsetPreviousAndNextReachThePlayerOnTheLastChapter() {
        startWithBook();
        click(R.id.next);
        // Broadcasts as a headset button sends them; even with the next button disabled on the
        // last chapter, both must reach the player.
        player.sendBroadcast(new Intent(MediaPlayerService.PREVIOUS_ACTION));
        host.idle(0);
        assertEquals("1/2: 1", text(R.id.chapter_name));
        player.sendBroadcast(new Intent(MediaPlayerService.NEXT_ACTION));
        host.idle(0);
        assertEquals("2/2: 2", text(R.id.chapter_name));
    }

    @Test
    public void stepButtonsMoveThePositionWithinTheBook() throws Exception {
        startWithBook();
        click(R.id.small_step_forward);
        // A small step forward is 10 s; a large step back from 10 s would land before 0 and is
        // clamped.
        assertEquals(10000, position());
        click(R.id.large_step_back);
        assertEquals("before the start clamps to 0", 0, position());
        // Large steps are 60 s: five take the position to 300000 in chapter 2, and a sixth, to
        // 360000, would pass the 342000 end and is ignored.
        for (int i = 0; i < 6; i++) {
            click(R.id.large_step_forward);
        }
        assertEquals("past the end is ignored", 300000, position());
        assertEquals("2/2: 2", text(R.id.chapter_name));

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // A long press on the small step back lowers the music volume by one step, here from 7 to
        // 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        player.findViewById(R.id.small_step_back).performLongClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theSeekBarMovesWithinTheChapter() throws Exception {
        startWithBook();
        click(R.id.next);
        SeekBar seek = player.findViewById(R.id.seek);
        // The listener is called directly, in the order a touch and drag would call it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        // Progress counts seconds into the current chapter: 30 on chapter 2 gives 90000 + 30000 =
        // 120000.
        listener.onProgressChanged(seek, 30, true);
        listener.onStopTrackingTouch(seek);
        host.idle(0);
        assertEquals(120000, position());
        // A later touch without a drag leaves the position.
        click(R.id.small_step_forward);
        // The step moved the position to 130000; a touch with no progress change must not seek
        // back to the bar's earlier 30.
        listener.onStartTrackingTouch(seek);
        listener.onStopTrackingTouch(seek);
        host.idle(0);
        assertEquals(130000, position());
    }

    @Test
    public void speedButtonsChangeTheSpeedWithinItsLimits() throws Exception {
        settings(conf -> conf.setEnabledSpeedControl(true));
        startWithBook();
        assertEquals(View.VISIBLE, player.findViewById(R.id.speed_up_button).getVisibility());
        // One press up takes the default 1.0 to 1.1, shown and applied to the service alike.
        click(R.id.speed_up_button);
        assertEquals("1.1x", text(R.id.speed_factor));
        assertEquals(1.1, player.getMediaPlayer().getPlaySpeed(), 0.001);
        // Eight presses down end at 0.5 and forty up end at 4.0, the two limits the speed stops
        // at.
        for (int i = 0; i < 8; i++) {
            click(R.id.speed_down_button);
        }
        assertEquals("0.5x", text(R.id.speed_factor));
        for (int i = 0; i < 40; i++) {
            click(R.id.speed_up_button);
        }
        assertEquals("4.0x", text(R.id.speed_factor));
    }

    @Test
    public void speedButtonsAreHiddenWithoutSpeedControl() {
        startWithBook();
        // Speed control is off by default, so the buttons keep their place in the layout but are
        // invisible.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.speed_up_button).getVisibility());
    }

    @Test
    public void lockDisablesTheButtonsAndTheRotation() {
        startWithBook();
        // Locking also fixes the orientation, and unlocking hands it back to the sensor.
        click(R.id.lock);
        assertFalse(enabled(R.id.next));
        assertFalse(enabled(R.id.seek));
        assertFalse(enabled(R.id.small_step_forward));
        assertTrue("the small step back is set not to lock", enabled(R.id.small_step_back));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, player.getRequestedOrientation());
        click(R.id.lock);
        assertTrue(enabled(R.id.next));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
    }

    @Test
    public void coverTapSendsTheConfiguredActionAndLyricsShow() throws Exception {
        // The cover tap is set to toggle play, so one tap starts playing.
        settings(conf -> conf.setCoverAction(Configuration.HeadsetAction.TOGGLE_PAUSE_PLAY));
        startWithBook();
        // The lyrics box shows because the book's file carries the lyrics "Words".
        assertEquals(View.VISIBLE, player.findViewById(R.id.main_lyrics_box).getVisibility());
        assertEquals("Words", text(R.id.main_lyrics));
        click(R.id.main_cover);
        assertTrue(playing());
    }

    @Test
    public void menuHistoryGoesBackAndForwardAndTheTrialOffersTheStore() throws Exception {
        startWithBook();
        // A RoboMenu is filled through the activity's own create and prepare callbacks so its
        // items can be inspected.
        Menu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        assertEquals(11, menu.size());
        // History back is disabled while the position has not yet moved.
        assertFalse(menu.findItem(R.id.menu_back).isEnabled());
        assertTrue("the trial offers the full version", menu.findItem(R.id.go_to_app).isVisible());
        // The large step records a move from 0 to 60000, which back undoes and forward redoes.
        click(R.id.large_step_forward);
        shadowOf(player).clickMenuItem(R.id.menu_back);
        host.idle(0);
        assertEquals(0, position());
        shadowOf(player).clickMenuItem(R.id.menu_forward);
        host.idle(0);
        assertEquals(60000, position());
        shadowOf(player).clickMenuItem(R.id.go_to_app);
        assertEquals("market://details?id=com.solrivan.abp", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void theNextChapterPlaysWhenAChapterFileEnds() throws Exception {
        startWithBook();
        click(R.id.play);
        // 95 s of play passes the end of the 90 s first file, so playing goes on into chapter 2,
        // 95 s into the book.
        host.idle(95000);
        assertEquals("2/2: 2", text(R.id.chapter_name));
        assertTrue(playing());
        assertEquals(95, position() / 1000);
    }

    @Test
    public void theNextBookLoadsWhenABookEnds() throws Exception {
        // The second book, 30 s long, gets key 2 after The Book.
        addBook("Two", 30);
        settings(conf -> conf.setPlayNextBookOnFinish(true));
        startWithBook();
        click(R.id.next);
        click(R.id.play);
        // From 90000, 253 s of play passes the end of the 252 s last chapter, finishing the book,
        // so book 2 loads.
        host.idle(253000);
        assertEquals("Two", text(R.id.title));
        assertEquals(2, player.getMediaPlayer().getBook());
        assertFalse("the trial does not play on by itself", playing());
    }

    @Test
    public void aMissingFileFlashesAndUnloadsTheBook() {
        startWithBook();
        // The second chapter's file is deleted after the book loads, so the failure shows when
        // next opens that file.
        new File(books, "02.mp3").delete();
        click(R.id.next);
        assertEquals(player.getString(R.string.flash_missing_file), text(R.id.flash_message));
        assertEquals("No book loaded", text(R.id.title));
    }

    @Test
    public void aBadFileShowsTheTroubleshootingDialogAndUnloadsTheBook() throws Exception {
        startWithBook();
        host.decode(tmp.newFile("not audio.mp3"));
        File bad = new File(books, "02.mp3");
        // The second chapter's file is replaced by ten zero bytes, which are not audio.
        java.nio.file.Files.write(bad.toPath(), new byte[10]);
        host.decode(bad);
        click(R.id.next);
        assertTrue(shown(player.getString(R.string.message_bad_audio_file)));
        assertEquals("No book loaded", text(R.id.title));
    }

    @Test
    public void removedStorageUnloadsTheBook() {
        startWithBook();
        // Both the storage state and the broadcast change, as on a real removal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        player.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        host.idle(0);
        assertEquals("No book loaded", text(R.id.title));
    }

    @Test
    public void theNotificationShowsTheBookWhilePlaying() {
        startWithBook();
        click(R.id.play);
        // The foreground notification's remote views are inflated against the player so their text
        // can be read.
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        View view = notification.contentView.apply(player, null);
        assertEquals("The Book", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("An Author - 1/2: 1", ((TextView) view.findViewById(R.id.artistchapter)).getText().toString());
        click(R.id.play);
        assertTrue("removed when paused", shadowOf(host.service()).isForegroundStopped());
    }

    @Test
    public void losingTheAudioFocusPausesAndRegainingItResumes() throws Exception {
        startWithBook();
        click(R.id.play);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the player's last focus request is called directly, as the system
        // would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.idle(0);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.idle(0);
        assertTrue(playing());
    }

    @Test
    public void theScreenStaysOnWhilePlaying() {
        startWithBook();
        // The latest wake lock, created by the time the book loads, is held only while playing.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertFalse(screen.isHeld());
        click(R.id.play);
        assertTrue(screen.isHeld());
        click(R.id.play);
        assertFalse(screen.isHeld());
    }

    @Test
    public void doublePressAnnouncesInTextAndActsOnTheSecondPress() {
        settings(conf -> {
            conf.setAccessibilityMode(Configuration.AccessibilityMode.TEXT_ONLY);
            conf.setRequireDoublePress(true);
        });
        startWithBook();
        // With text mode and double press on, the first press only flashes "Press again" with the
        // action's name; the second acts.
        click(R.id.next);
        assertEquals("Press again: Next chapter", text(R.id.flash_message));
        assertEquals("1/2: 1", text(R.id.chapter_name));
        click(R.id.next);
        assertEquals("Next chapter", text(R.id.flash_message));
        assertEquals("2/2: 2", text(R.id.chapter_name));
    }

    @Test
    public void voiceModePlaysTheButtonsSound() throws Exception {
        settings(conf -> conf.setAccessibilityMode(Configuration.AccessibilityMode.VOICE_ONLY));
        startWithBook();
        // Sounds load on SoundPoolLoader threads; joining them makes sure loading has finished
        // before the click plays one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SoundPoolLoader) {
                thread.join();
            }
        }
        click(R.id.play);
        // The pool is a private static field, read by reflection to check which sound it played.
        Field pool = AbstractAccessibilityOnClickListener.class.getDeclaredField("pool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.play_m));
    }

    @Test
    public void theTrialPausesPlayingAfterFiveMinutesFor15Seconds() throws Exception {
        settings(conf -> conf.setCoverAction(Configuration.HeadsetAction.TOGGLE_PAUSE_PLAY));
        startWithBook();
        click(R.id.play);
        // Five minutes of play reach the trial limit, which pauses and disables play for 15 s.
        host.idle(300000);
        assertFalse(playing());
        assertFalse(enabled(R.id.play));
        assertEquals(player.getString(R.string.trial_pause_message), text(R.id.flash_message));
        // During that pause a cover tap must not start playing either.
        click(R.id.main_cover);
        assertFalse("a cover tap plays no sooner", playing());
        host.idle(15000);
        assertTrue(enabled(R.id.play));
        click(R.id.main_cover);
        assertTrue(playing());
    }

    @Test
    public void logsGoToAFileWhenTheLogsFolderExists() {
        // Logging to a file depends on this folder existing before launch.
        FileLogger.LOGS_FOLDER.mkdirs();
        try {
            host.launch();
            // Exactly one log file with the trial prefix is created, and it is not empty.
            File[] logs = FileLogger.LOGS_FOLDER.listFiles((dir, name) -> name.startsWith("Trial_AudioBookPlayer_"));
            assertEquals(1, logs.length);
            assertTrue(logs[0].length() > 0);
        } finally {
            // The files and then the folder are removed, so later tests do not log to a file.
            for (File f : FileLogger.LOGS_FOLDER.listFiles()) {
                f.delete();
            }
            FileLogger.LOGS_FOLDER.delete();
        }
    }
}
