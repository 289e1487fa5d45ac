/*
 * Static Android helpers: yes/no and text-input dialogs, book cover display, messages, dip
 * conversion, typed view lookups and storage paths. Cover display runs setCoverImage to
 * setBackgroundImage, which decodes one Image entry, then to setBackgroundBitmap, which scales the
 * bitmap into the target box. setBackgroundBitmap then either dims every other column through
 * disableBitmap or dims every pixel through watermarkBitmap. Both dimming methods unpack and
 * repack pixels with pixelToColor and colorToPixel. The typed find methods all go through
 * findViewById, which accepts only a Dialog or an Activity as owner. The int constants are request
 * codes and message codes, and each value in both groups is distinct.
 */
package com.solrivan.abp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solrivan.abp.ds.Image;
import com.solrivan.abp.trial.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * General utility methods for android.
 */
public class GeneralAndroidUtilities {
    /**
     * Request codes in the 9000s; no two constants here or below share a value, so results can be
     * told apart by code alone.
     */
    public static final int SORT_DIALOG_CODE = 9000;
    public static final int FILTER_DIALOG_CODE = 9001;
    public static final int SELECT_PLAYLIST_DIALOG_CODE = 9002;
    public static final int EDIT_PLAYLIST_DIALOG_CODE = 9003;
    public static final int LIBRARY_CODE = 9990;
    public static final int FILE_LIST_CODE = 9991;
    public static final int EDIT_BOOK_CODE = 9992;
    public static final int IMAGE_LIST_CODE = 9993;
    public static final int SETTINGS_CODE = 9995;
    public static final int HELP_CODE = 9996;
    public static final int GOTO_CODE = 9997;
    public static final int BOOKMARK_CODE = 9998;
    public static final int RESTORE_CODE = 9999;

    /**
     * Message codes in the 2000s, so they cannot clash with the request codes above.
     */
    public static final int MESSAGE_LIBRARY_DOWNLOAD_COVERS = 2001;
    public static final int MESSAGE_LIBRARY_DOWNLOAD_COVERS_ENDED = 2002;
    public static final int MESSAGE_LIBRARY_ADD_BOOKS_ENDED = 2003;
    public static final int MESSAGE_LIBRARY_FILTER = 2004;
    public static final int MESSAGE_LIBRARY_CHECK_FOR_CONTENTS_CHANGE = 2005;
    public static final int MESSAGE_LIBRARY_SAVE_LIBRARY = 2006;

    /**
     * Fallback path used by getExternalStoragePath when the platform returns null or throws.
     */
    private static final String SD_CARD_PATH = "/sdcard";

    public static final int MAX_IMAGE_SIZE = 2097152;

    /**
     * One instance serves both buttons of a yes/no dialog: the action runs only for the positive
     * button, and the dialog is cancelled whichever button was pressed.
     */
    private static class YesNoClickListener implements DialogInterface.OnClickListener {
        private final DialogYesAction action;

        public YesNoClickListener(AlertDialog.Builder dialog, DialogYesAction action) {
            this.action = action;
        }

        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                if (action != null) {
                    action.performAction();
                }
            }
            // Cancel comes after the action, so the action runs while the dialog is still open.
            dialog.cancel();
        }
    }

    /**
     * Returns the builder without showing it, so the caller must call show() or create(); with a
     * null yesAction both buttons only close the dialog.
     */
    public static AlertDialog.Builder buildYesNoDialog(Context context, String message, String yesButton, String noButton, DialogYesAction yesAction) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        YesNoClickListener listener = new YesNoClickListener(dialog, yesAction);
        dialog.setMessage(message);
        dialog.setPositiveButton(yesButton, listener);
        dialog.setNegativeButton(noButton, listener);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Yes-action that opens the troubleshooting link string resource with an ACTION_VIEW intent,
     * so whichever app handles that URI shows it.
     */
    public static class ShowTroubleshootingAction implements GeneralAndroidUtilities.DialogYesAction {
        private final Context context;

        public ShowTroubleshootingAction(Context context) {
            this.context = context;
        }

        @Override
        public void performAction() {
            String url = context.getString(R.string.troubleshooting_guide_link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
    }

    /**
     * Callback that receives the text in the input field at the moment a button is clicked.
     */
    public interface InputDialogAction {
        public void performAction(String input);
    }

    /**
     * Reads R.id.input when clicked rather than when built, so the action gets whatever the user
     * has typed; the dialog is dismissed afterwards even when there is no action.
     */
    private static class InputDialogClickListener implements View.OnClickListener {
        private final Dialog dialog;
        private final InputDialogAction action;

        private InputDialogClickListener(Dialog dialog, InputDialogAction action) {
            this.dialog = dialog;
            this.action = action;
        }

        public void onClick(View view) {
            String input = GeneralAndroidUtilities.readText(dialog, R.id.input);
            MainLogger.debug("Input Dialog button pressed, input is %s", input);
            if (action != null) {
                action.performAction(input);
            }
            dialog.dismiss();
        }
    }

    /**
     * Returns an unshown Dialog built from the yes_no_input_dialog layout; each button gets its
     * own listener, so noAction also receives the typed text.
     */
    public static Dialog buildYesNoDialogWithInput(Context context, String title, String initialInput, String hint, String yesButton, String noButton, InputDialogAction yesAction, InputDialogAction noAction) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.yes_no_input_dialog);
        // The height set here is replaced at the end by a fixed 350 pixels.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText input = GeneralAndroidUtilities.findEditText(dialog, R.id.input);

        input.setText(initialInput);
        // The hint is applied only when GeneralUtilities.hasData accepts it; otherwise the
        // layout's own hint stays.
        if (GeneralUtilities.hasData(hint)) {
            input.setHint(hint);
        }
        dialog.findViewById(R.id.input_no).setOnClickListener(new InputDialogClickListener(dialog, noAction));
        dialog.findViewById(R.id.input_yes).setOnClickListener(new InputDialogClickListener(dialog, yesAction));
        GeneralAndroidUtilities.findButton(dialog, R.id.input_yes).setText(yesButton);
        GeneralAndroidUtilities.findButton(dialog, R.id.input_no).setText(noButton);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, 350);

        MainLogger.debug("Built input yes/no dialog with title %s and input %s", title, initialInput);
        return dialog;
    }

    /**
     * Sets the cover image for a book.
     * If the record has a valid cover image, it is displayed;
     * otherwise, a default picture is shown.
     */
    public static boolean setCoverImage(Resources resource, ImageView imageView, List<Image> images, int key, double optimalRatio, int optimalWidth, int optimalHeight, int preferredImageIndex, boolean isImageEnabled, boolean isWatermark) {
        // Returns true only when a listed image was decoded and displayed. False means the default
        // cover was drawn, and it is passed isUse true, so it is never dimmed as disabled even
        // when isImageEnabled is false.
        boolean imageSet = false;
        if (GeneralUtilities.hasData(images)) {
            MainLogger.verbose("Setting cover for book %d. Using displayed images (size is %d)", key, images.size());
            // An index that is out of range, including a negative one, means each image is tried
            // in order. Only an IOException, also thrown for a stream that decodes to null, moves
            // on to the next image.
            if (preferredImageIndex < 0 || preferredImageIndex >= images.size()) {
                for (Image img : images) {
                    try {
                        setBackgroundImage(imageView, img, optimalRatio, optimalWidth, optimalHeight, isImageEnabled, isWatermark);
                        imageSet = true;
                        break;
                        //if an image is displayed successfully, skip the other images
                    } catch (IOException e) {
                        MainLogger.throwable(e, "Error reading image for book %s: %s", key, e);
                    }
                }
            } else {
                try {
                    // An in-range preferred index gets exactly one attempt; if it fails, the other
                    // images are not tried and the default cover is used.
                    setBackgroundImage(imageView, images.get(preferredImageIndex), optimalRatio, optimalWidth, optimalHeight, isImageEnabled, isWatermark);
                    imageSet = true;
                } catch (IOException e) {
                    MainLogger.throwable(e, "Error reading image for book %s: %s", key, e);
                }
            }
        }
        if (!imageSet) {
            MainLogger.info("Setting cover for book %s. Using default image", key);
            // The watermark flag still applies to the default cover.
            Bitmap cover = BitmapFactory.decodeResource(resource, R.drawable.default_cover_2);
            setBackgroundBitmap(imageView, cover, optimalRatio, optimalWidth, optimalHeight, true, isWatermark);
        }
        return imageSet;
    }

    private static void setBackgroundImage(ImageView imageView, Image img, double optimalRatio, int optimalWidth, int optimalHeight, boolean isImageEnabled, boolean isWatermark) throws IOException {
        // The stream is built from the image's file, offset and length, so the picture can be read
        // from a byte range of a larger file.
        BoundedFileInputStream is = new BoundedFileInputStream(img.getFile(), img.getOffset(), img.getLength());
        Bitmap cover;
        try {
            cover = BitmapFactory.decodeStream(is);
        } finally {
            // Closing in finally releases the stream whether decoding succeeds, returns null or
            // throws.
            GeneralUtilities.close(is);
        }
        if (cover != null) {
            setBackgroundBitmap(imageView, cover, optimalRatio, optimalWidth, optimalHeight, isImageEnabled, isWatermark);
        } else {
            MainLogger.warn("Cannot load data from image file %s", img.getFile());
            // A null decode result becomes an IOException, so setCoverImage handles it exactly
            // like a read error.
            throw new IOException("Cannot decode image file " + img.getFile());
        }
    }

    /**
     * Divides red, green and blue by 6 on even columns only, keeping alpha, which gives a striped
     * dark look; a channel of 240 becomes 40. Immutable or recycled bitmaps are left untouched
     * without any error.
     */
    private static void disableBitmap(Bitmap bitmap) {
        if (bitmap.isMutable() && !bitmap.isRecycled()) {
            int factor = 6;
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    SolrivanColor c = pixelToColor(bitmap.getPixel(x, y));
                    SolrivanColor newPixel = new SolrivanColor(c.getRed() / factor, c.getGreen() / factor, c.getBlue() / factor, c.getAlpha());
                    bitmap.setPixel(x, y, colorToPixel(newPixel));
                }
            }
        }
    }

    /**
     * Same dimming as disableBitmap but with divisor 4 on every column, so a channel of 200
     * becomes 50; immutable or recycled bitmaps are left unchanged.
     */
    private static void watermarkBitmap(Bitmap bitmap) {
        if (bitmap.isMutable() && !bitmap.isRecycled()) {
            int factor = 4;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    SolrivanColor c = pixelToColor(bitmap.getPixel(x, y));
                    SolrivanColor newPixel = new SolrivanColor(c.getRed() / factor, c.getGreen() / factor, c.getBlue() / factor, c.getAlpha());
                    bitmap.setPixel(x, y, colorToPixel(newPixel));
                }
            }
        }
    }

    /**
     * Splits an ARGB int into four 0..255 channels; masking after the shift drops sign extension,
     * so 0x80FF4000 gives alpha 128, red 255, green 64 and blue 0.
     */
    private static SolrivanColor pixelToColor(int pixel) {
        int alpha = (pixel >> 24) & 0xff;
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = (pixel) & 0xff;
        return new SolrivanColor(r, g, b, alpha);
    }

    /**
     * Because each channel stays within 0..255, the shifted values occupy separate bytes and
     * adding them equals OR-ing them. Alpha 128 shifted by 24 overflows to a negative int with the
     * correct bit pattern.
     */
    private static int colorToPixel(SolrivanColor c) {
        return (c.getAlpha() << 24) + (c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue();
    }

    /**
     * Mutable holder for the four channel values used while dimming pixels.
     */
    private static class SolrivanColor {

        private SolrivanColor(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        private int red;
        private int green;
        private int blue;
        private int alpha;

        public int getRed() {
            return red;
        }

        public void setRed(int red) {
            this.red = red;
        }

        public int getGreen() {
            return green;
        }

        public void setGreen(int green) {
            this.green = green;
        }

        public int getBlue() {
            return blue;
        }

        public void setBlue(int blue) {
            this.blue = blue;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }
    }

    /**
     * Scales the cover to fit inside optimalWidth by optimalHeight while keeping its aspect ratio;
     * optimalRatio is taken as given, not computed from the box. If the box ratio is at least the
     * image ratio, height is the limit. Example: a 600x900 image has ratio 0.667; with
     * optimalRatio 0.75 and a 300x400 box, height becomes 400 and width (int)(400*0.667) = 266.
     */
    public static void setBackgroundBitmap(ImageView imageView, Bitmap cover, double optimalRatio, int optimalWidth, int optimalHeight, boolean isUse, boolean isWatermark) {
        int width, height;
        int desiredWidth, desiredHeight;
        width = cover.getWidth();
        height = cover.getHeight();
        double imageRatio = (double) width / (double) height;

        if (optimalRatio >= imageRatio) {
            desiredHeight = optimalHeight;
            desiredWidth = (int) (optimalHeight * imageRatio);
        } else {
            desiredWidth = optimalWidth;
            desiredHeight = (int) (optimalWidth / imageRatio);
        }
        // Scale factors are computed per axis from the truncated sizes, so they can differ
        // slightly from each other.
        double scaleHeight = ((double) desiredHeight) / ((double) height);
        double scaleWidth = ((double) desiredWidth) / ((double) width);

        Matrix matrix = new Matrix();
        matrix.postScale((float) scaleWidth, (float) scaleHeight);
        // Produces a new filtered bitmap at the desired size; the cover argument itself is not
        // changed.
        Bitmap resizedBitmap = Bitmap.createBitmap(cover, 0, 0, width, height, matrix, true);

        // The disabled look takes precedence, so the watermark is applied only to enabled images.
        if (!isUse) {
            MainLogger.debug("Disabling image (isUse is %s)", isUse);
            disableBitmap(resizedBitmap);
        } else if (isWatermark) {
            MainLogger.debug("Watermarking image");
            watermarkBitmap(resizedBitmap);
        }
        BitmapDrawable resizedImageAsDrawable = new BitmapDrawable(resizedBitmap);
        imageView.setImageDrawable(resizedImageAsDrawable);
        // FIT_CENTER keeps the pre-scaled bitmap's proportions if the view's size differs from the
        // optimal box.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public static void flashMessage(Context context, String message) {
        // The toast is shown at once for the long duration; nothing is returned to cancel it.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike buildYesNoDialog, this shows the dialog itself, with an empty title and a single OK
     * button that cancels it.
     */
    public static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        dialog.setTitle("");
        dialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Computes densityDpi * dip / 160 in integer arithmetic, multiplying first so only the final
     * division truncates: 240 dpi and 10 dip give 15, 120 dpi and 5 dip give 600/160 = 3.
     */
    public static int dipToPixels(Activity activity, int dip) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pixels = metrics.densityDpi * dip / DisplayMetrics.DENSITY_DEFAULT;
        MainLogger.debug("Converting dip to pixels, result is %d (%d*%d/160)", pixels, dip, metrics.densityDpi);
        return pixels;
    }

    /**
     * No-argument callback run only when the positive button of a yes/no dialog is pressed.
     */
    public static interface DialogYesAction {
        public void performAction();
    }

    /**
     * Each typed finder casts the result of findViewById: a view of another type throws
     * ClassCastException, and a missing id returns null.
     */
    public static Spinner findSpinner(Object owner, int id) {
        return (Spinner) findViewById(owner, id);
    }

    public static EditText findEditText(Object owner, int id) {
        return (EditText) findViewById(owner, id);
    }

    public static TextView findTextView(Object owner, int id) {
        return (TextView) findViewById(owner, id);
    }

    public static ToggleButton findToggleButton(Object owner, int id) {
        return (ToggleButton) findViewById(owner, id);
    }

    public static Button findButton(Object owner, int id) {
        return (Button) findViewById(owner, id);
    }

    public static ImageButton findImageButton(Object owner, int id) {
        return (ImageButton) findViewById(owner, id);
    }

    public static ImageView findImageView(Object owner, int id) {
        return (ImageView) findViewById(owner, id);
    }

    /**
     * A null owner fails both instanceof tests and then throws NullPointerException at
     * owner.getClass(); any owner other than a Dialog or an Activity throws
     * IllegalArgumentException.
     */
    public static View findViewById(Object owner, int id) {
        if (owner instanceof Dialog) {
            return ((Dialog) owner).findViewById(id);
        } else if (owner instanceof Activity) {
            return ((Activity) owner).findViewById(id);
        }
        throw new IllegalArgumentException("Bad owner class: " + owner.getClass());
    }

    public static String readText(Object owner, int id) {
        // Throws NullPointerException when no view has the given id.
        return findTextView(owner, id).getText().toString();
    }

    /**
     * Prefers the platform's external storage directory and uses SD_CARD_PATH when that is null or
     * when any exception is thrown.
     */
    public static String getExternalStoragePath() {
        String path;
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            if (sdCard == null) {
                path = SD_CARD_PATH;
            } else {
                path = sdCard.getAbsolutePath();
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Cannot establish external storage directory: %s", e);
            path = SD_CARD_PATH;
        }
        return path;
    }

    public static File getInternalStorageFolder(Context context) {
        // getDir creates the private directory on first use and returns the same one on later
        // calls.
        return context.getDir("audiobookplayer", Context.MODE_PRIVATE);
    }
}
