package com.solrivan.abp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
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
 * (the app's or Android's) or text is X (in the open dialog first), or with X = NAME@LINE the view
 * with id name NAME in the line of the list in front that shows the text LINE (or in line number
 * LINE); a press on a view that takes no clicks lands on the view around it that does, as a tap
 * does; a disabled view does nothing and the start prints so; {@code menu:X} picks the option
 * menu item with id name X; {@code item:N} picks line N (from 0) of the list in the open dialog, or
 * else in front; {@code open} opens the screen that the app asked for; {@code back} presses Back,
 * which closes the open dialog if there is one;
 * {@code wait:S} lets S seconds pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class, instrumentedPackages = "com.solrivan.abp.stats.StatisticsManager")
public class Start {

    private final File device = new File("target/device");
    private final PrintStream console = System.out;
    private Host host;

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
                View view = find(arg);
                if (!view.isEnabled()) {
                    // A disabled view takes the tap and does nothing, as on a device.
                    console.println(step + ": " + arg + " is disabled, nothing happens");
                } else if (parts[0].equals("click")) {
                    view.performClick();
                } else {
                    view.performLongClick();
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
     * The view with this id name or text, in the open dialog first, then in the screen; NAME@LINE
     * is the view with id name NAME in the line of the list in front that shows the text LINE, or
     * in line number LINE (from 0).
     */
    private View find(String name) throws Exception {
        if (name.contains("@")) {
            String[] at = name.split("@", 2);
            ListView list = all(host.front().getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View line = list.getAdapter().getView(i, null, list);
                if (at[1].equals(String.valueOf(i)) || withText(line, at[1]) != null) {
                    return line.findViewById(id(at[0]));
                }
            }
        }
        Dialog dialog = dialog();
        for (View root : new View[]{dialog != null ? dialog.getWindow().getDecorView() : null,
                host.front().getWindow().getDecorView()}) {
            View found = root == null ? null : withText(root, name);
            if (found == null && root != null) {
                try {
                    found = root.findViewById(id(name));
                } catch (Exception e) {
                    found = null;
                }
            }
            for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v;
                }
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No view " + name);
    }

    /** The dialog that the screen in front shows last, if it is open. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Context c = dialog == null || !dialog.isShowing() ? null : dialog.getContext(); c instanceof ContextWrapper;
                c = ((ContextWrapper) c).getBaseContext()) {
            if (c == host.front()) {
                return dialog;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    private void print() throws IOException {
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
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    /** Prints each shown text and seek bar, and each shown image button by its description. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name(view) + ((TextView) view).getText() + state);
        } else if (view instanceof SeekBar) {
            SeekBar seek = (SeekBar) view;
            System.out.println("  " + name(view) + seek.getProgress() + " of " + seek.getMax() + state);
        } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  " + name(view) + "[" + view.getContentDescription() + "]" + state);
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
