/*
 * Shows a read-only, three-tab summary of one library book, found by the integer "key" extra of
 * the starting intent. The Details tab fills a cover gallery and labelled values, the Chapters tab
 * lists each chapter with its duration, and the Files tab lists each file with its size. Both
 * lists use the inner adapter, which puts a pair of strings into the two text views of one row
 * layout. If any step of the setup throws, the error is logged and the activity closes.
 */
package com.solrivan.abp.library;

import android.app.TabActivity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.UserBookData;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.ImageAdapter;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class BookDataActivity extends TabActivity {

  /**
   * Pattern used by setValue to render any Date value, such as the created, updated and played
   * times.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
      "EEE, d MMM yyyy HH:mm:ss");

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // A missing extras bundle or a failed lookup throws inside this try, so the catch below logs
      // it and finishes instead of showing a partly filled screen.
      final int key = getIntent().getExtras().getInt("key");
      final Book book = Repository.getLibrary().getBookByKey(key);
      setContentView(R.layout.bookdata);

      final TabHost tabHost = getTabHost();
      final Resources res = getResources();
      tabHost.addTab(tabHost.newTabSpec("Details")
          .setIndicator(
              "Details",
              res.getDrawable(R.drawable.ic_menu_info_details))
          .setContent(R.id.bookdata_left_tab));

      tabHost.addTab(tabHost.newTabSpec("Chapters")
          .setIndicator("Chapters",
              res.getDrawable(R.drawable.ic_menu_play_clip))
          .setContent(R.id.bookdata_middle_tab));

      tabHost.addTab(tabHost.newTabSpec("Files")
          .setIndicator("Files", res.getDrawable(R.drawable.ic_menu_archive))
          .setContent(R.id.bookdata_right_tab));

      // The tabs must exist before the fill methods run, because each method looks up its tab's
      // content view by id.
      tabHost.setCurrentTab(0);
      setPropertiesData(book);
      setChaptersData(book);
      setFilesData(book);
    }
    catch (Exception e) {
      MainLogger.throwable(e, "Error getting book in book data activity: %s", e);
      finish();
    }

  }

  private void setFilesData(final Book book) {
    // The TreeSet sorts the files by path and drops duplicates, so the numbering below follows
    // path order and the total is the distinct count.
    final SortedSet<File> files = new TreeSet<>(book.getFiles());
    int index = 1;
    final List<BookInfoItem> filesData = new ArrayList<>();
    for (final File f : files) {
      // Numbering is 1-based against the set size, so the second of three files shows as "2/3
      // b.mp3".
      final String left = String.format("%d/%d %s", index, files.size(), f.getName());
      // Bytes are turned into megabytes with one decimal; for example, 1572864 bytes gives "1.5
      // MB".
      final String right = String.format("%.1f MB", f.length() / 1024.0 / 1024.0);
      filesData.add(new BookInfoItem(left, right));
      index++;
    }
    final ListView filesList = (ListView) findViewById(R.id.bookdata_right_tab);
    filesList.setAdapter(new BookInfoItemAdapter(this, R.layout.item_in_bookinfo, filesData));
  }

  private void setChaptersData(final Book book) {
    final ListView chapters = (ListView) findViewById(R.id.bookdata_middle_tab);
    final List<BookInfoItem> chaptersData = new ArrayList<>();
    final SortedMap<Integer, Chapter> chapterMap = book.getChapters();
    // A SortedMap yields its keys in ascending order, so the rows follow chapter order; each key
    // is shown plus one, so key 0 of a five-chapter map reads "1/5".
    for (final int index : chapterMap.keySet()) {
      final Chapter c = chapterMap.get(index);
      final String s;
      // The name suffix is added only when the chapter has a name, giving "1/5: Intro" rather than
      // "1/5" alone.
      if (GeneralUtilities.hasData(c.getName())) {
        s = ": " + c.getChapterNameToDisplay(true);
      }
      else {
        s = "";
      }

      String.format("%d/%d %s-%s%s", index + 1, chapterMap.size(),
          c.getPlayOffset(), c.getPlayEndOffset(), s);
      final String left = String.format("%d/%d%s", index + 1, chapterMap.size(), s);
      // The right column holds the chapter's play duration in its toString form.
      final String right = c.getPlayDuration().toString();
      chaptersData.add(new BookInfoItem(left, right));
    }
    chapters.setAdapter(new BookInfoItemAdapter(this, R.layout.item_in_bookinfo, chaptersData));

  }

  private void setPropertiesData(final Book book) {

    final Gallery g = (Gallery) findViewById(R.id.bookdata_cover_gallery);
    final ImageAdapter imageAdapter = new ImageAdapter(this, book);
    // The override map is null here; the edit screen passes a map at this point so that pending
    // use flags show there.
    imageAdapter.setImageUseOverrideValues(null);
    imageAdapter.buildDisplayableImages(book.getBookAndChapterInherentImages(),
        book.getUserData().getImages());
    g.setAdapter(imageAdapter);
    // Starts on the middle cover: with five images, index 2 is selected, and with none, index 0.
    g.setSelection(imageAdapter.getCount() / 2);

    setValue(R.id.bookdata_value_title, false, book.getTitle());
    setValue(R.id.bookdata_value_artist, false, book.getArtist());
    setValue(R.id.bookdata_value_duration, false, "Duration " + book.getDuration());
    setValue(R.id.bookdata_value_genre, false, book.getGenre());
    setValue(R.id.bookdata_value_year, false, book.getYear());
    setValue(R.id.bookdata_value_format, false, book.getFormat());
    setValue(R.id.bookdata_value_files, false, book.getFiles().size());
    setValue(R.id.bookdata_value_chapters, false, book.getChapters().size());
    setValue(R.id.bookdata_value_bookmakrs, false, book.getUserData().getBookmarks().size());
    // The displayed-image list may be null, and in that case the count shown is 0.
    setValue(R.id.bookdata_value_covers, false,
        book.getImagesToDisplay() != null ? book.getImagesToDisplay().size() : 0);

    // The position, volume and timestamps come from the book's user data rather than from the book
    // itself.
    final UserBookData data = book.getUserData();
    setValue(R.id.bookdata_value_position, false, data.getLastPosition());
    setValue(R.id.bookdata_value_volume, false, data.getVolume());
    setValue(R.id.bookdata_value_created, false, data.getCreated());
    setValue(R.id.bookdata_value_updated, false, data.getLastModified());
    setValue(R.id.bookdata_value_played, false, data.getLastPlayed());

    setValue(R.id.bookdata_value_key, false, book.getKey());

  }

  /**
   * Renders a value into the view with the given id: null becomes "N/A", a Date goes through
   * DATE_FORMAT, and anything else uses toString. Every caller passes enabled as false, so any
   * EditText among these views ends up disabled.
   */
  private void setValue(final int id, final boolean enabled, final Object value) {
    final View view = findViewById(id);
    String text = "N/A";
    if (value != null) {
      if (value instanceof Date) {
        text = DATE_FORMAT.format((Date) value);
      }
      else {
        text = value.toString();
      }
    }
    // A view that is not a TextView is left unchanged, so an id that points at another kind of
    // widget shows nothing.
    if (view instanceof TextView) {
      ((TextView) view).setText(text);
      if (view instanceof EditText) {
        view.setEnabled(enabled);
      }
    }
  }

  /**
   * List adapter that shows each BookInfoItem as a left and right text pair, inflating the given
   * row layout and reusing recycled rows.
   */
  private class BookInfoItemAdapter extends ArrayAdapter<BookInfoItem> {

    private final int layoutId;

    private BookInfoItemAdapter(final Context context, final int textViewResourceId,
        final List<BookInfoItem> items) {
      // The layout id is kept in layoutId because getView below is overridden and inflates the row
      // itself.
      super(context, textViewResourceId);
      layoutId = textViewResourceId;
      clear();
      for (final BookInfoItem item : items) {
        add(item);
      }
    }

    @Override
    public View getView(final int position,
        final View convertView, final ViewGroup parent) {
      View v = convertView;

      if (v == null) {
        final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with attachToRoot set to false, because the ListView adds the row on
        // its own.
        v = vi.inflate(layoutId, parent, false);
      }
      final TextView leftView = (TextView) v.findViewById(R.id.bookinfo_left_text);
      final TextView rightView = (TextView) v.findViewById(R.id.bookinfo_right_text);
      final BookInfoItem item;
      // An out-of-range position leaves item null, so the recycled row keeps whatever text it had.
      if (position < getCount() && position >= 0) {
        item = getItem(position);
      }
      else {
        item = null;
      }

      if (item != null) {
        // If the row layout lacks either text view, the row is returned without any text set.
        if (leftView != null && rightView != null) {
          leftView.setText(item.left);
          rightView.setText(item.right);
        }
      }
      return v;
    }
  }

  /**
   * Immutable pair of display strings: left is the label or numbering, and right is the value,
   * such as a size or duration.
   */
  private static class BookInfoItem {

    private final String left;
    private final String right;

    private BookInfoItem(final String left, final String right) {
      this.left = left;
      this.right = right;
    }
  }

}
