/*
 * Lets the user browse folders, starting at a root set by the FileListType named in the intent
 * extras, and pick a file or folder, returning its absolute path with RESULT_OK. onCreate reads
 * the type and falls back to "/" when the root is missing or not a directory. It then builds a
 * FileAdapter over the root's listing. getFilesList filters entries through FileExtensionFilter,
 * sorts them by lower-cased name and puts a ".." entry first when a parent exists; it also points
 * the header text and set-default button at the listed folder. Row listeners either move the
 * adapter to another folder or finish the activity with the chosen path.
 */
package com.solrivan.abp.filesystem;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralFocusListener;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity allowing users to navigate the file system and choose appropriate items, using a ListView structure.
 */
public class FileListActivity extends ListActivity {

    /**
     * Name of the ".." entry that getFilesList inserts; getView compares names against it to draw
     * the row that goes up a level.
     */
    private static final String PARENT_INDICATOR = "..";
    /**
     * Prefix for the parent row label, so a parent folder named Music is shown as "Up to Music".
     */
    private static final String FOLDER_UP_PREFIX = "Up to ";

    /**
     * Key passed in extras for deciding which file list this is - a {@link FileListType}
     */
    public static final String FILE_LIST_TYPE = "fileListType";

    /**
     * Extensions, without the dot, that FileExtensionFilter accepts; it lower-cases the file's
     * extension before the lookup, so only lower-case entries can match.
     */
    private Set<String> extensions = new HashSet<>();
    private boolean showFileThumbnails = false;
    private boolean allowAddingFolders = false;
    /**
     * Thumbnail size used only if the folder icon decodes with a zero dimension; onCreate
     * otherwise replaces these with the icon's real size.
     */
    private int iconWidth = 60;
    private int iconHeight = 60;
    /**
     * Set in onCreate from the intent; the set-default button writes the listed folder back
     * through it.
     */
    private FileListType type = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelister);

        // The extra must hold the exact name of a FileListType constant; valueOf throws on any
        // other string, and a missing extras bundle or key fails here too.
        type =
                FileListType.valueOf(getIntent().getExtras().getString(FILE_LIST_TYPE));
        File root = type.getRootFolder();
        MainLogger.debug("Starting file activity list with root folder %s", root);
        // A configured root that was deleted or is a plain file would list nothing, so the
        // filesystem root is used instead.
        if (!root.exists() || !root.isDirectory()) {
            MainLogger.warn("Illegal folder %s - switching to /", root);
            root = new File("/");
        }
        extensions = type.getExtensions();
        MainLogger.debug("Starting file list activity, type is %s, extensions are %s",
                         type, extensions);

        showFileThumbnails = type.isShowFileThumbnails();
        allowAddingFolders = type.isAllowAddingFolders();

        // The folder icon is decoded only to read its pixel size, so thumbnails match the icons;
        // the bitmap is recycled right after.
        Bitmap org = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_archive);
        if (org.getWidth() > 0) {
            iconWidth = org.getWidth();
        }
        if (org.getHeight() > 0) {
            iconHeight = org.getHeight();
        }
        org.recycle();

        // Building the adapter calls getFilesList on the root, which also fills the header and
        // wires the set-default button.
        FileAdapter adapter = new FileAdapter(this, R.layout.item_in_filelist, root);

        setListAdapter(adapter);
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        // Lets focus reach views inside rows; getView then turns focus off on each row's children
        // so the row itself stays clickable.
        lv.setItemsCanFocus(true);
    }


    /**
     * Returns the entries to show for folder: subfolders plus accepted files, sorted
     * case-insensitively, with ".." first unless folder is a filesystem root. A folder that is not
     * a directory yields an empty list. Each call also repoints the header and set-default button,
     * so the screen reflects the folder listed last.
     */
    private List<File> getFilesList(final File folder) {
        MainLogger.debug("Getting file list for %s", folder == null ? "N/A" : folder.getAbsolutePath());

        GeneralAndroidUtilities.findTextView(this, R.id.filelist_folder).setText(folder.getAbsolutePath());
        GeneralAndroidUtilities.findButton(this, R.id.filelist_set_default).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores this folder as the type's root in the shared configuration and persists
                // it, so the next opening of this list type starts here.
                type.setRootFolder(folder);
                Repository.getConfigurationDal().persistConfiguration(FileListActivity.this, Repository.getConfiguration());
                GeneralAndroidUtilities.showMessageDialog(FileListActivity.this, String.format(getString(R.string.root_folder_message), folder));
            }

        });
        List<File> files = new ArrayList<>();
        if (!folder.isDirectory()) {
            MainLogger.debug("Folder %s is not a directory", folder);
        } else {
            // listFiles returns null when the folder cannot be read, which leaves only the parent
            // entry.
            File[] filesArray = folder .listFiles(new FileExtensionFilter());
            if (filesArray != null) {
                for (File f : filesArray) {
                    // Any real ".." entry is dropped so the only parent entry is the one inserted
                    // at index 0 below.
                    if (!f.getName().equals("..")) {
                        files.add(f);
                    }
                }
            }
            try {
            	// If sorting fails, the error is logged and the unsorted list is kept
        		List<File> sortedFileList = new ArrayList<>(files);
        		// Lower-casing puts "apple" before "Banana"; a plain comparison would sort every
        		// uppercase initial first.
        		Collections.sort(sortedFileList, new Comparator<File>() {

					@Override
					public int compare(File file0, File file1) {
						return file0.getName().toLowerCase().compareTo(
								file1.getName().toLowerCase());
					}

        		});
        		files = sortedFileList;
            } catch (Throwable t) {
            	MainLogger.throwable(t, "Error sorting books: %s", t);
            }
            // getParentFile is null only at a root such as "/", so no up entry is added there.
            if (folder.getParentFile() != null) {
                // The ".." entry is a relative File recognized by name only; getView takes the
                // real target from the adapter's current folder.
                files.add(0, new File(".."));
            }
        }
        return files;
    }

    /**
     * Accepts every directory, and any file whose text after the last period, lower-cased, is in
     * extensions.
     */
    private class FileExtensionFilter implements FileFilter {

        @Override
        public boolean accept(File f) {
            boolean returnVal = false;
            if (f.isDirectory()) {
                MainLogger.verbose("Allowing directory %s", f);
                returnVal = true;
            } else {
                String extension = f.getName();
                int lastPeriodPos = extension.lastIndexOf('.');
                // For "Book.MP3" the last period is at 4, so "MP3" is kept and looked up as "mp3".
                // A name with no period or ending in a period keeps the whole name, so "README" is
                // looked up as "readme".
                if (lastPeriodPos >= 0 && lastPeriodPos < extension.length() - 1) {
                    extension = extension.substring(lastPeriodPos + 1);
                }
                returnVal = extensions.contains(extension.toLowerCase());
                MainLogger.verbose("File %s in folder %s - allowed = %s", f.getName(), f.getParent(), returnVal);
            }

            return returnVal;
        }
    }

    /**
     * The file list adapter is a list of files with (sometimes) appropriate icons and associated handlers.
     *
     * It's responsible for choosing files appropriately too.
     */
    private class FileAdapter extends ArrayAdapter<File> {

        /**
         * Folder currently shown; GotoFolderListener replaces it, and getView lists it again on
         * every call.
         */
        private File folder;

        private FileAdapter(Context context, int textViewResourceId, File folder) {
            super(context, textViewResourceId, getFilesList(folder));
            this.folder = folder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every listener and visibility below must be set for
            // each item, not only on inflation.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi =
                    (LayoutInflater) FileListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_in_filelist, parent, false);
            }

            // Child views must not take focus, so the row itself receives clicks
            v.findViewById(R.id.filelist_choose).setFocusable(false);
            v.findViewById(R.id.filelist_choose).setFocusableInTouchMode(false);
            v.findViewById(R.id.filelist_icon).setFocusable(false);
            v.findViewById(R.id.filelist_icon).setFocusableInTouchMode(false);
            v.findViewById(R.id.filelist_name).setFocusable(false);
            v.findViewById(R.id.filelist_name).setFocusableInTouchMode(false);

            // The row's file comes from a fresh listing of folder, not from the adapter's items;
            // the range check covers a directory that changed since the adapter was filled, in
            // which case the view is returned without being filled.
            List<File> files = getFilesList(folder);
            TextView tt = (TextView) v.findViewById(R.id.filelist_name);
            ImageView imageView = (ImageView) v.findViewById(R.id.filelist_icon);
            ImageButton button = (ImageButton) v.findViewById(R.id.filelist_choose);

            tt.setNextFocusLeftId(R.id.filelist_choose);

            v.setOnFocusChangeListener(new GeneralFocusListener(Arrays.asList(tt)));

            File file = null;
            if (position < files.size() && position >= 0) {
                file = files.get(position);
            }
            if (null != file) {
                String fileName = file.getName();
                boolean isDirectory = file.isDirectory();
                boolean showUpDirectory = fileName.equals(PARENT_INDICATOR);
                // Folder icon for directories, upload icon for files; the parent row switches to
                // the back icon below.
                int id = 0;
                if (isDirectory) {
                    id = R.drawable.ic_menu_archive;
                } else {
                    id = R.drawable.ic_menu_upload;
                }
                Bitmap bm = null;
                // Thumbnails only for plain files when the type asks for them: the file is decoded
                // as an image and scaled to the folder icon's size. An exception is only logged,
                // and the stream is closed either way.
                if (showFileThumbnails && !isDirectory && !showUpDirectory) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        bm = BitmapFactory.decodeStream(fis);
                        // The cast avoids integer division: a 60 by 80 icon gives 0.75, where int
                        // division would give 0.
                        GeneralAndroidUtilities.setBackgroundBitmap(imageView, bm, iconWidth / (double) iconHeight, iconWidth, iconHeight, true, false);
                    } catch (Throwable e) {
                        MainLogger.warn("Error loading bitmap from cover %s: %s", file, e);
                    } finally {
                        GeneralUtilities.close(fis);
                    }
                }
                // One listener object serves both the choose button click and the row long-click.
                ChooseFileOrFolder chooseFileOrFolderListener = new ChooseFileOrFolder(file);
                // Visibility is reset first because a recycled row may still be INVISIBLE from an
                // earlier item.
                button.setVisibility(View.VISIBLE);
                if (showUpDirectory) {
                    // The label comes from the adapter's folder because the ".." File has no
                    // meaningful parent of its own.
                    fileName = FOLDER_UP_PREFIX + folder.getParentFile().getName();
                    id = R.drawable.ic_menu_back;
                    button.setVisibility(View.INVISIBLE);
                } else if (isDirectory && !allowAddingFolders) {
                    button.setVisibility(View.INVISIBLE);
                } else {
                    button.setOnClickListener(chooseFileOrFolderListener);
                }

                tt.setText(fileName);
                // When a thumbnail was decoded, it stands in place of the icon resource.
                if (null == bm) {
                    imageView.setImageResource(id);
                } else {
                    MainLogger.debug("Not using icon for %s, using image instead", id);
                }

                // The parent row goes up on click or long click. Folder rows open on click and are
                // chosen by long click only if allowed. File rows are chosen only by long click; a
                // short click just logs.
                if (showUpDirectory) {
                    GotoFolderListener gotoParentFolderListener = new GotoFolderListener(folder.getParentFile());
                    v.setOnClickListener(gotoParentFolderListener);
                    v.setOnLongClickListener(gotoParentFolderListener);
                } else if (isDirectory) {
                    GotoFolderListener gotoFolderListener = new GotoFolderListener(file);
                    v.setOnClickListener(gotoFolderListener);
                    if (allowAddingFolders) {
                        v.setOnLongClickListener(chooseFileOrFolderListener);
                    } else {
                        // Cleared explicitly, since a recycled row may still hold a choosing
                        // long-click listener from a file row.
                        v.setOnLongClickListener(null);
                    }
                } else {
                    v.setOnLongClickListener(chooseFileOrFolderListener);
                    v.setOnClickListener(new DisallowedChooseListener(file));
                }
            }
            return v;
        }


        /* Private classes below */

        private class ChooseFileOrFolder implements View.OnClickListener, View.OnLongClickListener {

            private final File file;

            private ChooseFileOrFolder(File file) {
                this.file = file;
            }

            @Override
            public void onClick(View v) {
                loadFileAndFinish();
            }

            /**
             * Load the file and finish the activity
             */
            private void loadFileAndFinish() {
                // Hands the chosen absolute path back under the "file" extra with RESULT_OK, then
                // closes the list.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("file", file.getAbsolutePath());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public boolean onLongClick(View v) {
                loadFileAndFinish();
                // Returning true consumes the long press, so no click handler runs after it.
                return true;
            }
        }

        /**
         * Short-click handler for file rows: it only logs, since files are chosen by long press.
         */
        private class DisallowedChooseListener implements View.OnClickListener {

            private final File file;

            public DisallowedChooseListener(File file) {
                this.file = file;
            }

            @Override
            public void onClick(View v) {
                MainLogger.warn("File %s was clicked - now allowed!", file);
            }
        }


        private class GotoFolderListener implements View.OnClickListener, View.OnLongClickListener {

            private final File newFolder;

            private GotoFolderListener(File newFolder) {
                this.newFolder = newFolder;
            }

            @Override
            public void onClick(View v) {
                gotoFolder();
            }

            @Override
            public boolean onLongClick(View v) {
                gotoFolder();
                return true;
            }

            /**
             * Updates folder first so that getFilesList and later getView calls both use the new
             * folder, then refills the items and tells the list to redraw. getFilesList also moves
             * the header and set-default button to the new folder.
             */
            private void gotoFolder() {
                MainLogger.verbose("Clicked (legal) on %s", newFolder);
                folder = newFolder;
                FileAdapter.this.clear();
                List<File> files = getFilesList(folder);
                for (File f : files) {
                    FileAdapter.this.add(f);
                }
                MainLogger.debug("Loaded %d files. Count is %d", files.size(), getCount());
                notifyDataSetChanged();
            }
        }
    }
}
