package com.solrivan.abp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrivan.abp.accessibility.AbstractAccessibilityOnClickListener;
import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.widgets.MediaAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The start: runs the app as a user would, with {@link Host} playing Android's part.
 * <pre>
 *   mvn -q test -Dtest=Start -Dbooks=FOLDER -Dsteps=STEPS
 * </pre>
 * The device's storage lives in target/device and is kept from one start to the next: the
 * external storage (where the folder of audio books is put, and where the library is saved) and
 * the app's own data (settings, current book). The player starts with the launcher intent, the
 * steps run in turn, then the texts of the screen in front, of its open dialog and of the
 * notification are printed, with the last toast shown during the steps, and the screen is saved as
 * target/screen.png; the app's log goes to target/start.log. As on a device, the screens prepare a
 * managed dialog at each showing ({@link ManagedDialogShadow}) and the statistics count the time
 * that passes on the clock.
 * <p>
 * Steps, separated by commas: {@code click:X} and {@code longclick:X} press the view whose id name
 * (the app's or Android's) or text is X (in the open dialog first); X#N is the Nth (from 0) such
 * view, and X = NAME@LINE the view with id name NAME in the line of the list that shows the text
 * LINE (or in line number LINE); a press lands on the view or the nearest one around it that takes
 * it, and on a list line that takes none the list takes it (a long press opens the line's context
 * menu); a disabled view does nothing and the start prints so; {@code type:X=TEXT} types TEXT into
 * the field X in place of its text; {@code seek:X=N} drags the seek bar X to N; {@code menu:X}
 * picks the option menu item with id name X; {@code item:N} picks line N (from 0) of the list in
 * the open dialog, or else in front; {@code open} opens the screen that the app asked for;
 * {@code back} presses Back, which closes the open dialog if there is one; {@code wait:S} lets S
 * seconds pass. What the device does: {@code key:NAME} presses the media key KEYCODE_NAME;
 * {@code plug:headphones}, {@code unplug:headphones}, {@code plug:charger},
 * {@code unplug:charger}; {@code call:ringing}, {@code call:offhook}, {@code call:idle};
 * {@code focus:loss}, {@code focus:loss_transient}, {@code focus:gain} for the audio focus;
 * {@code widget:X} taps the view X of the home-screen widget, which the start places. After the
 * screen, the widget and the device's state are printed: whether the screen is kept on, the
 * orientation that the screen in front asked for and the voice sounds played.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class, instrumentedPackages = "com.solrivan.abp.stats.StatisticsManager")
public class Start {

    private final File device = new File("target/device");
    private final PrintStream console = System.out;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private int widget;

    @Test
    public void start() throws Exception {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
        File sdcard = new File(device, "sdcard");
        File data = new File(device, "data");
        sdcard.mkdirs();
        data.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
        copy(data.toPath(), RuntimeEnvironment.getApplication().getDataDir().toPath());
        host = new Host();
        String books = System.getProperty("books", "");
        if (!books.isEmpty()) {
            File folder = new File(books).getAbsoluteFile();
            File onDevice = new File(sdcard, folder.getName());
            if (!onDevice.exists()) {
                host.putOnExternalStorage(folder);
            }
        }
        decodeAll(sdcard);
        PrintStream log = new PrintStream(new FileOutputStream("target/start.log"), true);
        System.setOut(log);
        System.setErr(log);
        ShadowLog.stream = log;
        int toasts;
        try {
            // The home screen shows the app's widget, which the user placed there.
            widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MediaAppWidgetProvider.class, R.layout.abp_widget);
            host.launch();
            toasts = ShadowToast.shownToastCount();
            for (String step : System.getProperty("steps", "").split(",")) {
                if (!step.trim().isEmpty()) {
                    log.println("> " + step.trim());
                    run(step.trim());
                }
            }
        } finally {
            System.setOut(console);
            System.setErr(console);
        }
        print();
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("== toast\n  " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("The app's log is in target/start.log");
        // What the app deleted from its data stays deleted.
        try (Stream<Path> paths = Files.walk(data.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        copy(RuntimeEnvironment.getApplication().getDataDir().toPath(), data.toPath());
    }

    private void decodeAll(File folder) {
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                decodeAll(f);
            } else {
                host.decode(f);
            }
        }
    }

    private void run(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Activity front = host.front();
        switch (parts[0]) {
            case "click":
            case "longclick":
            case "type":
            case "seek":
                String[] pair = parts[0].equals("type") || parts[0].equals("seek") ? arg.split("=", 2) : new String[]{arg};
                View view = find(pair[0], roots());
                if (!view.isEnabled()) {
                    // A disabled view takes the tap and does nothing, as on a device.
                    console.println(step + ": " + pair[0] + " is disabled, nothing happens");
                } else if (parts[0].equals("type")) {
                    // As a keyboard types: the field takes the focus and its text is replaced
                    // through the input connection, which its text watchers see.
                    view.requestFocus();
                    ((EditText) view).selectAll();
                    view.onCreateInputConnection(new EditorInfo()).commitText(pair[1], 1);
                } else if (parts[0].equals("seek")) {
                    seek((SeekBar) view, Integer.parseInt(pair[1]));
                } else {
                    press(view, parts[0].equals("longclick"));
                }
                break;
            case "menu":
                shadowOf(front).clickMenuItem(id(arg));
                break;
            case "item":
                Dialog open = dialog();
                ListView list = all((open != null ? open.getWindow() : front.getWindow()).getDecorView(), ListView.class);
                int n = Integer.parseInt(arg);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
                break;
            case "open":
                host.follow();
                break;
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    front.onBackPressed();
                }
                break;
            case "wait":
                // The clock runs in tenths of a second, each given real time too, so that work the
                // app does on its own threads (a library scan) goes on meanwhile.
                for (long t = (long) (Double.parseDouble(arg) * 10); t > 0; t--) {
                    host.idle(100);
                    Thread.sleep(10);
                }
                break;
            case "key":
                // A media key pressed and let go, as the system sends it.
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + arg))), null);
                    host.idle(0);
                }
                break;
            case "plug":
            case "unplug":
                boolean in = parts[0].equals("plug");
                if (arg.equals("headphones")) {
                    app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
                } else if (arg.equals("charger")) {
                    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                            .putExtra(BatteryManager.EXTRA_PLUGGED, in ? BatteryManager.BATTERY_PLUGGED_AC : 0));
                } else {
                    throw new IllegalArgumentException("Unknown step " + step);
                }
                break;
            case "call":
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(TelephonyManager.class.getField("CALL_STATE_" + arg.toUpperCase()).getInt(null));
                break;
            case "focus":
                ShadowAudioManager.AudioFocusRequest request = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                        .getLastAudioFocusRequest();
                if (request == null) {
                    console.println(step + ": the app has not asked for the audio focus, nothing happens");
                } else {
                    request.listener.onAudioFocusChange(AudioManager.class.getField("AUDIOFOCUS_" + arg.toUpperCase()).getInt(null));
                }
                break;
            case "widget":
                press(find(arg, widget()), false);
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        host.idle(0);
    }

    private static int id(String name) throws Exception {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            // Android's own views, by the names the printout shows (a picker's increment).
            return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
        }
    }

    /**
     * The view with this id name or text, in the first of the roots that has one; X#N is the Nth
     * (from 0) such view there. NAME@LINE is the view with id name NAME in the line of the list
     * (in the open dialog first) that shows the text LINE, or in line number LINE (from 0); the
     * list scrolls to it.
     */
    private View find(String name, View... roots) throws Exception {
        Matcher numbered = Pattern.compile("(.+)#(\\d+)").matcher(name);
        int nth = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 0;
        String wanted = numbered.matches() ? numbered.group(1) : name;
        if (wanted.contains("@")) {
            String[] at = wanted.split("@", 2);
            ListView list = null;
            for (View root : roots) {
                list = list != null ? list : all(root, ListView.class);
            }
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (at[1].equals(String.valueOf(i)) || !views(list.getAdapter().getView(i, null, list), at[1], 0).isEmpty()) {
                    if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                        list.setSelection(i);
                        host.idle(100);
                    }
                    return list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(id(at[0]));
                }
            }
        }
        for (View root : roots) {
            List<View> found = views(root, wanted, 0);
            if (found.isEmpty()) {
                found = views(root, null, id(wanted));
            }
            if (found.size() > nth) {
                return found.get(nth);
            }
        }
        throw new IllegalArgumentException("No view " + name);
    }

    /** The open dialog's window, then the screen in front. */
    private View[] roots() {
        Dialog dialog = dialog();
        return dialog != null ? new View[]{dialog.getWindow().getDecorView(), host.front().getWindow().getDecorView()}
                : new View[]{host.front().getWindow().getDecorView()};
    }

    /**
     * Presses the view as a finger does: the press lands on the view or the nearest one around it
     * that takes it; on a line of a list that takes no press itself, the list takes it, as a tap
     * (an item click) or a long press (the list's long press, which opens the line's context menu).
     */
    private static void press(View found, boolean longPress) {
        for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longPress ? v.isLongClickable() : v.isClickable()) {
                found = v;
                break;
            }
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                if (!longPress) {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                break;
            }
        }
        if (longPress) {
            found.performLongClick();
        } else {
            found.performClick();
        }
    }

    /**
     * Drags the seek bar with a finger to N: down, move and up at the spot that gives N, or the
     * nearest value that a spot gives, which the start then prints.
     */
    private void seek(SeekBar bar, int target) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        int x = 0;
        for (int p = 0; p <= width; p++) {
            if (Math.abs(valueAt(bar, p, width) - target) < Math.abs(valueAt(bar, x, width) - target)) {
                x = p;
            }
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getPaddingLeft() + x, bar.getHeight() / 2f, 0));
        }
        if (bar.getProgress() != target) {
            console.println("seek: " + target + " lies between two spots of the bar, the finger reached " + bar.getProgress());
        }
    }

    private static int valueAt(SeekBar bar, int x, int width) {
        return Math.round(x / (float) width * (bar.getMax() - bar.getMin()) + bar.getMin());
    }

    /** The home-screen widget as it shows. */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
    }

    /**
     * The dialog that the screen in front shows on top, if one is open. A context menu's dialog is
     * made from the window's context, which names no screen: it shows over the screen in front.
     */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).isShowing() ? shown.get(i).getContext() : null;
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c != null && (c == host.front() || !(c instanceof Activity))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The views under this one (itself included) with this text, or else with this id. */
    private static List<View> views(View view, String text, int id) {
        List<View> found = new ArrayList<>();
        if (text != null ? view instanceof TextView && text.contentEquals(((TextView) view).getText()) : id != 0 && view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), text, id));
            }
        }
        return found;
    }

    private static <T extends View> T all(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = all(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void print() throws Exception {
        Activity front = host.front();
        if (front == null) {
            System.out.println("The app is closed.");
            return;
        }
        View screen = front.getWindow().getDecorView();
        System.out.println("== " + front.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        MediaPlayerService service = host.service();
        Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
        if (notification != null && !shadowOf(service).isForegroundStopped()) {
            System.out.println("== notification");
            printTexts(notification.contentView.apply(front, null));
        }
        System.out.println("== widget");
        printTexts(widget());
        System.out.println("== device");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("  screen: " + (lock != null && lock.isHeld() ? "kept on" : "may turn off"));
        for (Field f : ActivityInfo.class.getFields()) {
            if (f.getName().startsWith("SCREEN_ORIENTATION_") && f.getInt(null) == front.getRequestedOrientation()) {
                System.out.println("  orientation asked: " + f.getName().substring(19).toLowerCase());
            }
        }
        Field pool = AbstractAccessibilityOnClickListener.class.getDeclaredField("pool");
        pool.setAccessible(true);
        List<String> played = new ArrayList<>();
        for (Field sound : pool.get(null) == null ? new Field[0] : R.raw.class.getFields()) {
            int times = shadowOf((SoundPool) pool.get(null)).getResourcePlaybacks(sound.getInt(null)).size();
            if (times > 0) {
                played.add(sound.getName() + (times > 1 ? " x" + times : ""));
            }
        }
        System.out.println("  sounds played: " + (played.isEmpty() ? "none" : String.join(", ", played)));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    /** Prints each shown text, empty text field (with its hint) and seek bar, and each shown image button by its description. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name(view) + ((TextView) view).getText() + state);
        } else if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            System.out.println("  " + name(view) + "(empty)" + (hint != null ? " " + hint : "") + state);
        } else if (view instanceof SeekBar) {
            SeekBar seek = (SeekBar) view;
            System.out.println("  " + name(view) + seek.getProgress() + " of " + seek.getMax() + state);
        } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  " + name(view) + "[" + view.getContentDescription() + "]" + state);
        } else if (view instanceof ImageView && view.isClickable() && ((ImageView) view).getDrawable() != null) {
            // A button with no description, by the name of its image (the widget's).
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + name(view) + "[" + (image > 0 ? view.getResources().getResourceEntryName(image) : "image") + "]" + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
