package com.solrivan.abp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.MediaPlayerService;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Stream;

/**
 * Plays, under Robolectric, the part that Android plays on a device, and nothing more:
 * <ul>
 * <li>it creates {@link MediaPlayerService} and answers the app's {@code bindService} with the
 * service's binder, hands the service the app's start commands, and destroys it once it stopped
 * itself;</li>
 * <li>it decodes audio files for Robolectric's ShadowMediaPlayer: each file's length is read from
 * the file (jaudiotagger), and a file it cannot read fails to prepare, as on a device; the player
 * reports a position sought at once ({@link DeviceMediaPlayer});</li>
 * <li>it puts folders on the emulated external storage;</li>
 * <li>it starts the activities that the front activity asks for, and hands each finished
 * activity's result back to the one below.</li>
 * </ul>
 * Use it in a test run by RobolectricTestRunner:
 * <pre>
 *   Host host = new Host();
 *   File books = host.putOnExternalStorage(folder);   // copies a folder of audio files
 *   AudioBookPlayer player = host.launch();            // launcher intent, service bound
 *   host.idle(5000);                                   // five seconds of the clock pass
 *   host.service();                                    // the running MediaPlayerService
 *   Activity library = host.follow();                  // opens the activity the app asked for
 *   library.finish(); host.idle(0);                    // its result goes back to the player
 *   host.kill();                                       // the process ends; launch() starts anew
 * </pre>
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private ServiceController<MediaPlayerService> service;

    public Host() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Copies a folder with its subfolders to the root of the external storage and decodes its
     * audio files. Returns the copy.
     */
    public File putOnExternalStorage(File folder) throws IOException {
        Path target = Environment.getExternalStorageDirectory().toPath().resolve(folder.getName());
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(folder.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(p, copy);
                    decode(copy.toFile());
                }
            }
        }
        return target.toFile();
    }

    /**
     * Tells the media player how long the audio file is, read from its frames as a decoder would;
     * a file that cannot be read fails to prepare.
     */
    public void decode(File file) {
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        try {
            AudioHeader header = AudioFileIO.read(file).getAudioHeader();
            double seconds = header instanceof MP3AudioHeader
                    ? ((MP3AudioHeader) header).getPreciseTrackLength() : header.getTrackLength();
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0));
        } catch (Exception e) {
            ShadowMediaPlayer.addException(source, new IOException("Prepare failed: " + e));
        }
    }

    /**
     * Starts the player with the launcher intent, as the home screen does, and lets it settle. A
     * service still running from before is bound again.
     */
    public AudioBookPlayer launch() {
        if (service == null) {
            service = Robolectric.buildService(MediaPlayerService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, AudioBookPlayer.class));
        activities.push(Robolectric.buildActivity(AudioBookPlayer.class, launcher).setup());
        idle(0);
        return (AudioBookPlayer) front();
    }

    /**
     * Lets the clock run for the given time, and does what Android does meanwhile.
     */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lists bound intents with the started ones: an intent that was started and
        // then bound shows twice in a row, as the same object, and is started once.
        Intent command;
        Intent last = null;
        while (service != null && (command = shadowOf(app).getNextStartedService()) != null) {
            if (command != last) {
                service.withIntent(command).startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            last = command;
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        while (!activities.isEmpty() && front().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            ShadowActivity finished = shadowOf(done.get());
            done.pause().stop().destroy();
            if (!activities.isEmpty()) {
                shadowOf(front()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
                activities.peek().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the UI thread run until the progress dialog in front, of work on another thread, is gone.
     */
    public void waitForProgress() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            idle(0);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (!(latest instanceof ProgressDialog) || !latest.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The work did not end");
    }

    /**
     * The app's process ends, as when Android kills it: its screens and service go, what it saved
     * stays. (Robolectric keeps the process, so they are destroyed instead.)
     */
    public void kill() {
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Starts the activity that the front activity asked for last, as Android would, and returns it.
     */
    public Activity follow() {
        ShadowActivity.IntentForResult next = shadowOf(front()).getNextStartedActivityForResult();
        Intent intent = next == null ? shadowOf(front()).getNextStartedActivity() : next.intent;
        activities.peek().pause();
        activities.push(Robolectric.buildActivity(classOf(intent), intent).setup());
        idle(0);
        return front();
    }

    /**
     * The media player as a device's reports its position: from a seek on, at the place sought,
     * while Robolectric's keeps the old one until the seek completes. Registered for every test in
     * robolectric.properties.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected int getCurrentPosition() {
            return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity for " + intent, e);
        }
    }

    /** The activity in front, or null once the last one is gone. */
    public Activity front() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** The running player service, or null once it is gone. */
    public MediaPlayerService service() {
        return service == null ? null : service.get();
    }
}
