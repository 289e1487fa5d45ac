/*
 * Drives the player from outside its screen and checks the outcome through the media player's
 * state, the chapter label and the widget's views. setUp writes a two-chapter MP3 book to external
 * storage, scans it into a Library and saves that library to the configured library folder.
 * settings must run before startPlaying, because it persists the configuration before the player
 * starts. startPlaying then opens the book through the library screen's result and starts
 * playback. press and broadcast deliver system-style events and idle afterwards so their work runs
 * before the assertions, while sent calls the button receiver directly and reads back the service
 * intent it started.
 */
package com.solrivan.abp.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.conf.Configuration.HeadphoneAction;
import com.solrivan.abp.conf.Configuration.HeadsetAction;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.library.FileScanner;
import com.solrivan.abp.library.ScanData;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.Repository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/**
 * Events from outside the player screen: media buttons, the home-screen widget, headphones and
 * power, phone calls. The external storage holds a book of two MP3 chapters, saved in the library.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideEventsTest {

    /**
     * Gives each test a fresh folder for the book files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by setUp and the tests: it places files on external storage, launches the player and
     * runs pending work with idle(millis).
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startPlaying; tests that never play leave it null.
     */
    private AudioBookPlayer player;

    @Before
    public void setUp() throws Exception {
        // The scan listener never asks to stop, so the whole folder is scanned into this library.
        Library library = new Library();
        FileScanner.scanFolder(library, host.putOnExternalStorage(Mp3Book.write(tmp.newFolder("b"), "The Book", "An Author", null, 90, 90)),
                new ScanData(), new FileScanner.FolderScanListener() {
                    public void notifyFileScanned() {
                    }

                    public boolean isKeepRunning() {
                        return true;
                    }
                });
        // Writing the library to disk before any player starts is what lets startPlaying pick the
        // book from the library screen.
        new SerializationFileDal(new Configuration().getLibraryFolder(app), true).saveEntireLibrary(library);
    }

    /** Saves settings before the player starts, as the settings screen does. */
    private static void settings(Consumer<Configuration> change) {
        // A fresh Configuration, so only the change passed in differs from the defaults.
        Configuration conf = new Configuration();
        change.accept(conf);
        Repository.setConfiguration(conf);
        // persistConfiguration needs a Context, and a bare Activity set up by Robolectric supplies
        // one before the player is launched.
        Repository.persistConfiguration(Robolectric.setupActivity(Activity.class));
    }

    /** Starts the player, picks the book in the library screen and presses play. */
    private void startPlaying() throws Exception {
        player = host.launch();
        shadowOf(player).clickMenuItem(R.id.menu_library);
        // Answers the library screen's launch intent as if the user chose the book with key 1; the
        // idle of 1000 lets the player load it before play is pressed.
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("book", 1));
        host.idle(1000);
        player.findViewById(R.id.play).performClick();
        host.idle(0);
        // Fails at once if playback did not start, so a later not-playing result can only come
        // from the event under test.
        assertTrue(playing());
    }

    private boolean playing() throws Exception {
        return player.getMediaPlayer().isPlaying();
    }

    private String chapter() {
        return ((TextView) player.findViewById(R.id.chapter_name)).getText().toString();
    }

    /** A press of a media button, as the system sends it: a down and an up event. */
    private void press(int keyCode) {
        // A down and then an up, each idled on its own; the receiver acts on the down alone, as
        // the release case in the sent test shows.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), null);
            host.idle(0);
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        host.idle(0);
    }

    @Test
    public void mediaButtonsDoNothingUntilTurnedOnThenToggleAndMoveToTheNextChapterAndDisabledKeysDoNothing() throws Exception {
        startPlaying();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue("Headset buttons: No", playing());
        Repository.getConfiguration().setEnableHeadset(true);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playing());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing());
        // Next moves from chapter 1 to chapter 2, labelled "2/2: 2"; the hook press after it must
        // change neither playback nor the chapter.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("2/2: 2", chapter());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue("the hook is disabled by default", playing());
        assertEquals("2/2: 2", chapter());
    }

    /** Sends a key event straight to a receiver and returns the action that it sent, or null. */
    private HeadsetAction sent(int keyCode, int action, int repeat) {
        // Calls onReceive directly rather than broadcasting, so nothing idles. The KeyEvent has
        // zero down and event times and the given repeat count.
        new MediaButtonIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, keyCode, repeat)));
        // getNextStartedService removes the intent it returns, so each call sees only the service
        // this key event started, or null when none was.
        Intent sent = shadowOf(app).getNextStartedService();
        if (sent == null) {
            return null;
        }
        assertEquals(MediaPlayerService.class.getName(), sent.getComponent().getClassName());
        // A command is identified by matching both the intent action and the command extra against
        // every HeadsetAction except DISABLED; no match fails the test rather than returning null.
        for (HeadsetAction headsetAction : HeadsetAction.values()) {
            if (headsetAction != HeadsetAction.DISABLED && headsetAction.getIntentEvent().equals(sent.getAction())
                    && headsetAction.getCommand().equals(sent.getStringExtra(MediaPlayerService.COMMAND_NAME))) {
                return headsetAction;
            }
        }
        throw new AssertionError("Unknown command " + sent);
    }

    @Test
    public void eachKeySendsItsConfiguredActionOncePerPressWhileEnabled() {
        // Each key gets a different action, several mismatched to their key's name, so swapped
        // mappings would fail.
        Configuration conf = new Configuration();
        conf.setHeadsetHook(HeadsetAction.BOOKMARK);
        conf.setHeadsetPlayPause(HeadsetAction.PAUSE);
        conf.setHeadsetStop(HeadsetAction.TOGGLE_PAUSE_PLAY);
        conf.setHeadsetNext(HeadsetAction.PREVIOUS);
        conf.setHeadsetPrev(HeadsetAction.NEXT);
        conf.setHeadsetRewind(HeadsetAction.FORWARD);
        conf.setHeadsetFastForward(HeadsetAction.DISABLED);
        conf.setEnableHeadset(true);
        Repository.setConfiguration(conf);
        // The receiver also has its own static switch; turning it off at the end stops every
        // command even though the configuration still enables the headset.
        MediaButtonIntentReceiver.setEnabled(true);

        assertEquals(HeadsetAction.BOOKMARK, sent(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, 0));
        assertEquals(HeadsetAction.PAUSE, sent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN, 0));
        assertEquals(HeadsetAction.TOGGLE_PAUSE_PLAY, sent(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN, 0));
        assertEquals(HeadsetAction.PREVIOUS, sent(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN, 0));
        assertEquals(HeadsetAction.NEXT, sent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN, 0));
        assertEquals(HeadsetAction.FORWARD, sent(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.ACTION_DOWN, 0));
        // The null cases: a key mapped to DISABLED, a key that is not a media key, a key release,
        // and a repeat count above zero.
        assertNull("disabled", sent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_DOWN, 0));
        assertNull("not a media key", sent(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));
        assertNull("the release", sent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_UP, 0));
        assertNull("a held key", sent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN, 1));
        MediaButtonIntentReceiver.setEnabled(false);
        assertNull("the app is closed", sent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN, 0));
    }

    @Test
    public void theWidgetShowsTheBookAndPlayOrPauseAndItsButtonToggles() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget is laid out before anything plays, so its title shows the initial-text
        // string.
        int id = shadowOf(widgets).createWidget(MediaAppWidgetProvider.class, R.layout.abp_widget);
        TextView title = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_title);
        assertEquals(app.getString(R.string.widget_initial_text), title.getText().toString());

        startPlaying();
        View widget = shadowOf(widgets).getViewFor(id);
        ImageView playPause = widget.findViewById(R.id.widget_control_play_pause);
        assertEquals("The Book", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        // The drawable's resource id tells which image the widget set: pause while playing, play
        // once paused.
        assertEquals(R.drawable.selector_pause_widget, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // 20000 of play gives the left button room to step back; from position 0 a smaller
        // position could not be seen.
        host.idle(20000);
        playPause.performClick();
        host.idle(0);
        assertFalse(playing());
        assertEquals(R.drawable.selector_play_widget, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        int position = player.getMediaPlayer().getPositionInBook();
        // widget_control_ssb is the left button; the check only requires a smaller book position
        // afterwards, not a particular step size.
        widget.findViewById(R.id.widget_control_ssb).performClick();
        host.idle(0);
        assertTrue("the left button steps back", player.getMediaPlayer().getPositionInBook() < position);
        // The middle section starts the player's activity.
        widget.findViewById(R.id.widget_mid_section).performClick();
        assertEquals(AudioBookPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWidgetHidesADisabledLeftButton() {
        // The setting is saved before the widget exists, so the provider builds it with the left
        // button set to DISABLED.
        settings(conf -> conf.setWidgetLeftButton(HeadsetAction.DISABLED));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(MediaAppWidgetProvider.class, R.layout.abp_widget));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_control_ssb).getVisibility());
    }

    @Test
    public void unpluggingTheHeadphonesPausesAndPluggingResumesOnlyThatPause() throws Exception {
        // Plug-in is set to PLAY; the steps show that a plug resumes a pause caused by an unplug
        // but leaves a pause from the play button alone.
        settings(conf -> conf.setHeadphonePlugIn(HeadphoneAction.PLAY));
        startPlaying();
        // The state extra is 0 for unplugged and 1 for plugged.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(playing());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(playing());
        player.findViewById(R.id.play).performClick();
        host.idle(0);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse("a user pause stays", playing());
    }

    @Test
    public void theServiceTakesThePlugActionsAsBroadcasts() throws Exception {
        startPlaying();
        // Each HeadphoneAction's intent event works as a plain broadcast, with no plug at all:
        // pause, then play, then toggle back to paused.
        broadcast(new Intent(HeadphoneAction.PAUSE.getIntentEvent()));
        assertFalse(playing());
        broadcast(new Intent(HeadphoneAction.PLAY.getIntentEvent()));
        assertTrue(playing());
        broadcast(new Intent(HeadphoneAction.TOGGLE_PAUSE_PLAY.getIntentEvent()));
        assertFalse(playing());
    }

    @Test
    public void pluggingThePowerInRunsItsAction() throws Exception {
        settings(conf -> conf.setPowerPlugIn(HeadphoneAction.PAUSE));
        startPlaying();
        // A battery broadcast whose plugged extra is AC counts as plugging in the power, which
        // runs the configured PAUSE.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(playing());
    }

    @Test
    public void aCallPausesAndItsEndResumes() throws Exception {
        startPlaying();
        // Each call state change is followed by an idle, so the player has handled it before the
        // check.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.idle(0);
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle(0);
        assertTrue(playing());
    }

    @Test
    public void aCallsEndDoesNotResumeWhenSetToPauseOnly() throws Exception {
        // With the focus-loss action set to PAUSE, the call still pauses but its end does not
        // resume. Off-hook and idle are both set before a single idle.
        settings(conf -> conf.setAudioFocusLossAction(Configuration.AudioFocusLossAction.PAUSE));
        startPlaying();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle(0);
        assertFalse(playing());
    }
}
