/*
 * Edits a library book's title, artist, genre, year and cover images, then hands the edits back to
 * the caller as result extras. onCreate finds the book by its "key" extra and fills the gallery
 * with the book's inherent images followed by the user's images. Per-image use flags are collected
 * in updatedUseValues while the screen is open. Gallery positions below inherentImages.size() are
 * treated as inherent and cannot be removed; the positions after them map in order onto
 * userImages. Adding from a file, searching the web and removing an image each change userImages
 * and then rebuild the adapter. closeActivity writes the pending use flags onto the Image objects
 * and returns RESULT_OK with all edited values, while Cancel closes without setting a result.
 */
package com.solrivan.abp.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.TextView;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Image;
import com.solrivan.abp.filesystem.FileListActivity;
import com.solrivan.abp.filesystem.FileListType;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.CoverImageDownloader;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralFocusListener;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.ImageAdapter;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookEditActivity extends Activity {
  /**
   * Keys of the result extras that closeActivity fills and the caller reads.
   */
  public static final String OUTPUT_USER_IMAGES = "userImages";
  public static final String OUTPUT_REMOVED_IMAGES = "removedImages";
  public static final String OUTPUT_UPDATE_BOOK = "updateBook";
  public static final String OUTPUT_REMOVE_BOOK = "removeBook";
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
      "EEE, d MMM yyyy HH:mm:ss");
  /**
   * Declared as an ArrayList so that putExtra takes it through its Serializable overload.
   */
  private ArrayList<Image> userImages;
  private List<Image> inherentImages;
  private Gallery gallery;
  /**
   * User images removed through the confirm dialog, returned so the caller can act on them.
   */
  private ArrayList<Image> removedImages = new ArrayList<>();
  private ImageAdapter imageAdapter;
  private Book book;
  /**
   * Pending use flag for each image. Toggling changes only this map, and closeActivity copies it
   * onto the images, so Cancel discards the changes.
   */
  private Map<Image, Boolean> updatedUseValues = new HashMap<>();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bookedit);

    try {
      final int key = getIntent().getExtras().getInt("key");
      // On failure the method returns right after finish, so the rest of setup never runs without
      // a book.
      book = Repository.getLibrary().getBookByKey(key);
    }
    catch (Exception e) {
      MainLogger.throwable(e, "Error getting book in book data activity: %s", e);
      finish();
      return;
    }
    // Both lists are copies, so adding and removing images does not touch the book's own lists;
    // the Image objects inside are shared, which is why setUse in closeActivity does change them.
    inherentImages = new ArrayList<>(book.getBookAndChapterInherentImages());
    userImages = new ArrayList<>(book.getUserData().getImages());
    gallery = (Gallery) findViewById(R.id.bookedit_cover_gallery);
    imageAdapter = new ImageAdapter(this, book);

    imageAdapter.buildDisplayableImages(inherentImages, userImages);
    // Every image displayed at start gets its current flag. Images added later are missing from
    // the map until toggled, and isUseImage then falls back to img.isUse().
    for (final Image img : imageAdapter.getDisplayableImages()) {
      MainLogger.debug("Adding image (%d) %s to usage map", System.identityHashCode(img), img);
      updatedUseValues.put(img, img.isUse());
    }
    // The adapter is given the same map, so the gallery shows pending flags instead of the stored
    // ones.
    imageAdapter.setImageUseOverrideValues(updatedUseValues);
    gallery.setAdapter(imageAdapter);
    gallery.setSelection(imageAdapter.getCount() / 2);
    // Both callbacks refresh the remove button and the use toggle, keeping them in line with the
    // current selection.
    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> adapterView, final View view,
          final int position,
          final long id) {
        enableDisableRemoveButton();
        updateUseImageButton();
      }

      @Override
      public void onNothingSelected(final AdapterView<?> adapterView) {
        enableDisableRemoveButton();
        updateUseImageButton();
      }
    });
    GeneralAndroidUtilities.findToggleButton(this, R.id.bookedit_use_image)
        .setOnCheckedChangeListener(new UseImageChangeListener());

    setValue(R.id.bookedit_heading, "Edit '" + book.getTitle() + "'");
    setValue(R.id.bookedit_value_title, book.getTitle());
    setValue(R.id.bookedit_value_artist, book.getArtist());
    setValue(R.id.bookedit_value_genre, book.getGenre());
    setValue(R.id.bookedit_value_year, book.getYear());

    findViewById(R.id.bookedit_cancel).setOnClickListener(new CancelClickListener());
    findViewById(R.id.bookedit_add_image).setOnClickListener(new AddImageListener());
    findViewById(R.id.bookedit_remove_image).setOnClickListener(new RemoveImage());
    findViewById(R.id.bookedit_search_image).setOnClickListener(new SearchImage());
    findViewById(R.id.bookedit_remove).setOnClickListener(new RemoveBook());
    findViewById(R.id.bookedit_submit).setOnClickListener(new UpdateBook());
    findViewById(R.id.bookedit_add_image)
        .setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
    findViewById(R.id.bookedit_remove_image)
        .setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
    findViewById(R.id.bookedit_search_image)
        .setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);

  }

  /**
   * Enables Remove only when a user image is selected. With 2 inherent and 3 user images, position
   * 1 leaves it disabled and position 3 enables it; no selection gives position -1, which also
   * disables it.
   */
  private void enableDisableRemoveButton() {
    final boolean noImages = inherentImages.isEmpty() && userImages.isEmpty();
    findViewById(R.id.bookedit_remove_image).setEnabled(
        !(noImages || gallery.getSelectedItemPosition() < inherentImages.size()));
  }

  private void updateUseImageButton() {
    final Object selectedItem = gallery.getSelectedItem();
    final boolean useImage = isUseImage(selectedItem);

    // setChecked fires UseImageChangeListener when the state changes, which stores the same value
    // back into the map for the selected image.
    GeneralAndroidUtilities.findToggleButton(this, R.id.bookedit_use_image).setChecked(useImage);
  }

  /**
   * Returns the pending flag when one exists, otherwise the image's own flag, and false when the
   * selection is null or not an Image.
   */
  private boolean isUseImage(final Object selectedItem) {
    final boolean useImage;
    if (selectedItem instanceof Image) {
      final Image img = (Image) selectedItem;
      final Boolean value = updatedUseValues.get(img);
      useImage = value != null ? value : img.isUse();
    }
    else {
      useImage = false;
    }
    return useImage;
  }

  private String getCurrentTitle() {
    final TextView titleTextView = (TextView) findViewById(R.id.bookedit_value_title);
    return GeneralUtilities.toString(titleTextView.getText());
  }

  private String getCurrentArtist() {
    final TextView artistTextView = (TextView) findViewById(R.id.bookedit_value_artist);
    return GeneralUtilities.toString(artistTextView.getText());
  }

  private String getCurrentGenre() {
    final TextView genreTextView = (TextView) findViewById(R.id.bookedit_value_genre);
    return GeneralUtilities.toString(genreTextView.getText());
  }

  /**
   * A blank or non-numeric year gives null, and closeActivity then leaves out the "year" extra.
   */
  private Integer getCurrentYear() {
    final TextView yearTextView = (TextView) findViewById(R.id.bookedit_value_year);
    final String yearString = GeneralUtilities.toString(yearTextView.getText());
    if (GeneralUtilities.hasData(yearString)) {
      try {
        return Integer.valueOf(yearString);
      }
      catch (NumberFormatException e) {
        // Ignored
        return null;
      }
    }
    return null;
  }

  /**
   * Unlike the book data screen, null shows as an empty string here so that the editable fields
   * start blank; the cast assumes every id is a TextView.
   */
  private void setValue(final int id, final Object value) {
    final View view = findViewById(id);
    String text = "";
    if (value != null) {
      if (value instanceof Date) {
        text = DATE_FORMAT.format((Date) value);
      }
      else {
        text = value.toString();
      }
    }
    ((TextView) view).setText(text);
  }

  /**
   * Adds an image file chosen by the user, refusing it with a message if its MD5 matches any
   * displayed image. On an IOException while hashing, the error is logged and nothing is added.
   */
  private void addUserImageFromFile(final File f) {

    try {
      final String md5 = GeneralUtilities.generateMd5FromFile(f);
      for (final Image image : getAdapter().getDisplayableImages()) {
        if (image.getMd5().equals(md5)) {
          GeneralAndroidUtilities.showMessageDialog(this,
              "Image from file " + f.getName() + " already exists.");
          return;
        }
      }
      final Image img = new Image(md5, f, null, 0, (int) f.length());
      userImages.add(img);
      getAdapter().buildDisplayableImages(inherentImages, userImages);
      // User images come after the inherent ones, so the last position selects the image just
      // added.
      gallery.setSelection(getAdapter().getCount() - 1);
    }
    catch (IOException e) {
      MainLogger.throwable(e, "Error creating MD5 from file %s: %s", f, e);
    }
  }

  private ImageAdapter getAdapter() {
    return (ImageAdapter) gallery.getAdapter();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    MainLogger.debug("Activity %d closed, result is %d, data is %s", requestCode, resultCode, data);
    switch (requestCode) {
    // IMAGE_LIST_CODE is the request code used in AddImageListener. Other results, or a null file,
    // are ignored.
    case GeneralAndroidUtilities.IMAGE_LIST_CODE:
      switch (resultCode) {
      case RESULT_OK:
        final String f = data.getExtras().getString("file");
        MainLogger.debug("Got result OK from image list, file is %s", f);
        // data.getExtras() is read without a null check, so a RESULT_OK reply is expected to carry
        // the "file" extra.
        if (f != null) {
          addUserImageFromFile(new File(f));
        }
        break;
      }
      break;
    }

  }

  /**
   * Builds the result for both Update and Remove; the two booleans tell the caller which one
   * happened. The use flags are copied onto the images first, even when the book is being removed.
   */
  private void closeActivity(final boolean update, final boolean remove) {

    final Intent intent = new Intent();
    for (final Image img : updatedUseValues.keySet()) {
      img.setUse(updatedUseValues.get(img));
      MainLogger.debug("Setting use in image (%d): %s", System.identityHashCode(img), img);
    }
    intent.putExtra(OUTPUT_USER_IMAGES, userImages);
    intent.putExtra(OUTPUT_REMOVED_IMAGES, removedImages);

    intent.putExtra(OUTPUT_UPDATE_BOOK, update);
    intent.putExtra(OUTPUT_REMOVE_BOOK, remove);
    // Title, artist and genre are read from the edit fields at close time, so unsaved typing is
    // included.
    intent.putExtra("key", book.getKey());
    intent.putExtra("title", getCurrentTitle());
    intent.putExtra("artist", getCurrentArtist());
    intent.putExtra("genre", getCurrentGenre());
    // getCurrentYear parses the field again on each call; both calls read the same text.
    if (getCurrentYear() != null) {
      intent.putExtra("year", getCurrentYear().intValue());
    }

    setResult(RESULT_OK, intent);
    finish();

  }

  /**
   * Records the toggle for the selected image only and redraws the gallery so that it shows the
   * pending flag.
   */
  private class UseImageChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
      final Object selectedItem = gallery.getSelectedItem();
      MainLogger.debug("Updating use of image %s to %s (selected index is %d)", selectedItem,
          isChecked,
          gallery.getSelectedItemPosition());
      if (selectedItem instanceof Image) {
        final Image img = (Image) selectedItem;
        updatedUseValues.put(img, isChecked);
        imageAdapter.notifyDataSetChanged();
      }

    }
  }

  private class UpdateBook implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      closeActivity(true, false);
    }
  }

  private class RemoveBook implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      // The book is removed only through the Yes action; No just closes the dialog.
      final AlertDialog.Builder dialog = GeneralAndroidUtilities.buildYesNoDialog(
          BookEditActivity.this,
          "Remove this book from the library (unused images will be deleted)?",
          "Yes", "No", new ApproveRemoveAction());
      dialog.show();
    }

    private class ApproveRemoveAction implements GeneralAndroidUtilities.DialogYesAction {
      @Override
      public void performAction() {
        closeActivity(false, true);
      }
    }
  }

  private class SearchImage implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      // Downloads up to the configured maximum number of covers, searching by the current field
      // values for title and artist rather than the saved ones.
      final List<Image> images = CoverImageDownloader.downloadBookImages(
          BookEditActivity.this, getCurrentTitle(), getCurrentArtist(),
          Repository.getConfiguration().getMaxNumCoversFromWeb());

      final int imagesFound = images.size();
      int newImages = 0;

      final List<Image> allImages = new ArrayList<>(inherentImages);
      allImages.addAll(userImages);

      for (final Image candidate : images) {
        boolean exists = false;
        // A candidate counts as new only if its MD5 matches none of the images held before this
        // search.
        for (final Image existingImage : allImages) {
          if (existingImage.getMd5().equals(candidate.getMd5())) {
            exists = true;
            break;
          }
        }
        if (!exists) {
          userImages.add(candidate);
          newImages++;
        }
      }
      // When nothing new was found, the adapter and selection stay as they were.
      if (newImages > 0) {
        getAdapter().buildDisplayableImages(inherentImages, userImages);
        gallery.setSelection(getAdapter().getCount() - 1);
      }
      // The message counts every download and the new ones, for example "1 image found (0 new)" or
      // "3 images found (2 new)".
      GeneralAndroidUtilities.flashMessage(BookEditActivity.this,
          String.format("%d image%s found (%d new)", imagesFound,
              imagesFound == 1 ? "" : "s", newImages));

    }
  }

  private class RemoveImage implements View.OnClickListener {
    @Override
    public void onClick(final View view) {

      // Same rule as the button state: inherent positions and no selection (-1) are refused.
      if (gallery.getSelectedItemPosition() < inherentImages.size()) {
        GeneralAndroidUtilities.showMessageDialog(BookEditActivity.this,
            "Cannot remove inherent book images");
        return;
      }
      else {
        final AlertDialog.Builder dialog = GeneralAndroidUtilities.buildYesNoDialog(
            BookEditActivity.this,
            String.format("Remove this cover from '%s'?", getCurrentTitle()),
            "Yes", "No", new RemoveImageYesAction());
        dialog.show();
      }
    }

    private class RemoveImageYesAction implements GeneralAndroidUtilities.DialogYesAction {
      @Override
      public void performAction() {
        // Maps the gallery position onto userImages: with 2 inherent images, position 4 is user
        // index 2. Out-of-range results remove nothing.
        final int indexInUserImages =
            gallery.getSelectedItemPosition() - inherentImages.size();
        if (indexInUserImages >= 0 && indexInUserImages < userImages.size()) {
          final Image removed = userImages.remove(indexInUserImages);
          if (removed != null) {
            removedImages.add(removed);
          }
        }
        getAdapter().buildDisplayableImages(inherentImages, userImages);
        // The selection moves back one place; removing the first user image at position 2 selects
        // position 1, which is an inherent image.
        gallery.setSelection(gallery.getSelectedItemPosition() - 1);
      }
    }
  }

  private class AddImageListener implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      // Opens the file browser in covers mode; the chosen path comes back through onActivityResult
      // under IMAGE_LIST_CODE.
      final Intent intent = new Intent(BookEditActivity.this, FileListActivity.class);
      intent.putExtra(FileListActivity.FILE_LIST_TYPE, FileListType.COVERS.name());
      startActivityForResult(intent, GeneralAndroidUtilities.IMAGE_LIST_CODE);
    }
  }

  private class CancelClickListener implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
      // No result is set, so the caller receives RESULT_CANCELED and all pending flag and image
      // changes are dropped.
      finish();
    }
  }

}
