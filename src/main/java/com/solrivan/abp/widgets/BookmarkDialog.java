/*
 * Dialog that lists a book's bookmarks and lets the user jump to one, add one at the current
 * position, edit its text, remove it or toggle position sorting. Callers set the user data and
 * startup position before createDialogData. The adapter reads the user data while it is being
 * built, and the title uses the startup position. A jump is reported through
 * getGotoPositionOnClose after dismissal, with null meaning no jump. Every change to the bookmarks
 * sends UPDATE_USER_BOOK_DATA straight to the play handler and then rebuilds the list.
 */
package com.solrivan.abp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrivan.abp.ds.Bookmark;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.ds.UserBookData;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkDialog extends Dialog {
    /**
     * Formats each bookmark's creation date with a 24-hour clock and seconds for the row's date
     * line.
     */
    private SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private UserBookData userData = null;
    private BookmarkAdapter adapter = null;
    /**
     * Set only by choosing a bookmark; null means the caller should stay where it is.
     */
    private Duration gotoPositionOnClose = null;
    private Duration positionOnStartup = null;
    /**
     * Row index of the last long press, or -1 for none; the context menu handler falls back to it
     * when the list has no selected item.
     */
    private int lastLongClickedIndex = -1;
    private AudioBookPlayer.PlayHandler playHandler = null;

    public BookmarkDialog(Context context) {
        super(context);
    }

    public void createDialogData(final AudioBookPlayer.PlayHandler playHandler) {
        this.playHandler = playHandler;
        // If no startup position was set, String.format puts the text "null" into the title.
        setTitle(String.format(getContext().getString(R.string.bookmark_title), positionOnStartup));
        setCancelable(true);
        // Back still cancels the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.bookmark_dialog);
        findViewById(R.id.bookmark_add).setOnClickListener(new AddBookmarkClickListener());
        adapter = new BookmarkAdapter(getContext(), R.layout.item_in_bookmark_dialog);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Object item = parent.getItemAtPosition(pos);
                if (item instanceof Bookmark) {
                    gotoPositionOnClose = ((Bookmark) item).getPosition();
                    dismiss();
                }
                // A plain tap clears any long-press index so a later context menu cannot act on a
                // stale row.
                lastLongClickedIndex = -1;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                lastLongClickedIndex = pos;
                // Returning false leaves the long press unhandled, so the list goes on to open the
                // context menu registered below.
                return false;
            }
        });
        listView.setItemsCanFocus(true);
        registerForContextMenu(listView);

        View button = findViewById(R.id.bookmark_sort);
        // The sort toggle is optional in the layout; when it exists, each change rebuilds the list
        // in the new order.
        if (button != null) {
            ((ToggleButton) button).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                    MainLogger.debug("Bookmark sort pressed, state is %s", isChecked);
                    adapter.reloadBookmarks();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MainLogger.debug("Creating context item, selected item is %d", getSelectedItem());
        // The menu is inflated through the owner activity, so the dialog must have one when a
        // context menu opens.
        getOwnerActivity().getMenuInflater().inflate(R.menu.bookmark_item_menu, menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Routes context menu choices to onContextItemSelected, and all other menu panels to the
        // default handling.
        return featureId == Window.FEATURE_CONTEXT_MENU ? onContextItemSelected(item) : super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        MainLogger.debug("Bookmark context selected: %s (last long click is %d)", item, lastLongClickedIndex);
        // A keyboard selection takes priority; in touch mode the list reports -1, so the
        // long-pressed row is used instead.
        int pos = getSelectedItem();
        if (pos < 0) {
            pos = lastLongClickedIndex;
        }
        // The index is cleared at once so it is used for only one menu choice.
        lastLongClickedIndex = -1;
        boolean handled;
        // The position is -1 when neither a selection nor a long press supplied one, and it can
        // exceed the count if the list changed meanwhile.
        if (pos >= 0 && pos < adapter.getCount()) {
            Bookmark bookmark = adapter.getItem(pos);
            if (bookmark == null) {
                MainLogger.warn("Cannot find bookmark in context menu pos %d", pos);
                handled = super.onContextItemSelected(item);
            } else {
                switch (item.getItemId()) {
                    case R.id.bookmark_item_menu_goto:
                        MainLogger.debug("(Right) clicked bookmark %s", bookmark);
                        gotoPositionOnClose = bookmark.getPosition();
                        dismiss();
                        handled = true;
                        break;
                    case R.id.bookmark_item_menu_edit:
                        MainLogger.debug("edit bookmark %s", bookmark);
                        Dialog dialog = GeneralAndroidUtilities.buildYesNoDialogWithInput(getContext(),
                                getContext().getString(R.string.bookmark),
                                bookmark.getText(),
                                getContext().getString(R.string.bookmark_prompt),
                                getContext().getString(R.string.add),
                                getContext().getString(R.string.cancel),
                                new EditBookmarkDialogAction(bookmark),
                                null);
                        dialog.show();
                        handled = true;
                        break;
                    case R.id.bookmark_item_menu_remove:
                        // The list is rebuilt and the change persisted only if the user data
                        // reports a removal; the menu choice counts as handled either way.
                        if (userData.removeBookmark(bookmark)) {
                            if (playHandler != null) {
                                // handleMessage is called directly, so it runs at once instead of
                                // being queued.
                                playHandler.handleMessage(playHandler.obtainMessage(AudioBookPlayer.UPDATE_USER_BOOK_DATA, Boolean.TRUE));
                            }
                            adapter.reloadBookmarks();
                            adapter.notifyDataSetChanged();
                        }
                        handled = true;
                        break;
                    default:
                        handled = super.onContextItemSelected(item);
                }
            }
        } else {
            MainLogger.warn("Illegal bookmark context menu pos %d", pos);
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns the list's selected row, which is -1 in touch mode.
     */
    private int getSelectedItem() {
        ListView listView = (ListView) findViewById(android.R.id.list);
        return listView.getSelectedItemPosition();
    }

    public Duration getGotoPositionOnClose() {
        return gotoPositionOnClose;
    }

    public void setPositionOnStartup(final Duration positionOnStartup) {
        this.positionOnStartup = positionOnStartup;
    }

    public void setUserData(final UserBookData userData) {
        this.userData = userData;
    }

    public void setGotoPositionOnClose(final Duration gotoPositionOnClose) {
        this.gotoPositionOnClose = gotoPositionOnClose;
    }

    /**
     * Callback for the text-input dialog that holds the bookmark chosen when the edit menu was
     * opened; performAction gets the entered text.
     */
    private class EditBookmarkDialogAction implements GeneralAndroidUtilities.InputDialogAction {
        private final Bookmark bookmark;

        private EditBookmarkDialogAction(final Bookmark bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        public void performAction(final String input) {
            MainLogger.debug("Changing bookmark %s text to %s, reloading bookmarks", bookmark, input);
            // The bookmark is edited in place and saved, then the list is rebuilt so the row shows
            // the new text.
            bookmark.setText(input);
            if (playHandler != null) {
                playHandler.handleMessage(playHandler.obtainMessage(AudioBookPlayer.UPDATE_USER_BOOK_DATA, Boolean.TRUE));
            }
            adapter.reloadBookmarks();
            adapter.notifyDataSetChanged();
        }
    }

    private class AddBookmarkClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // With no startup position the button does nothing and the dialog stays open.
            if (positionOnStartup != null) {
                String text = GeneralAndroidUtilities.readText(BookmarkDialog.this, R.id.bookmark_text);
                // An empty or unreadable text field is stored as an empty string instead of null.
                userData.addBookmark(positionOnStartup, text == null ? "" : text);
                // Clears any chosen jump so the caller stays put after adding a bookmark.
                gotoPositionOnClose = null;
                if (playHandler != null) {
                    MainLogger.debug("Added bookmark with text '%s' in dialog at position %s. Sending persist event", text, positionOnStartup);
                    playHandler.handleMessage(playHandler.obtainMessage(AudioBookPlayer.UPDATE_USER_BOOK_DATA, Boolean.TRUE));
                }
                dismiss();
            }
        }
    }

    /**
     * Keeps one row per bookmark and rebuilds all rows from the user data on each reload.
     */
    private class BookmarkAdapter extends ArrayAdapter<Bookmark> {

        private final int layoutId;

        private BookmarkAdapter(final Context context, final int textViewResourceId) {
            super(context, textViewResourceId);
            layoutId = textViewResourceId;
            // Fills the rows as soon as the adapter is built, which is why the user data must
            // already be set.
            reloadBookmarks();
        }

        public void reloadBookmarks() {
            View emptyText = BookmarkDialog.this.findViewById(android.R.id.empty);
            if (emptyText != null) {
                // The empty-list view is shown or hidden from the user data before the rows are
                // rebuilt.
                emptyText.setVisibility(GeneralUtilities.hasData(userData.getBookmarks()) ? View.GONE : View.VISIBLE);
            }
            clear();
            // Sorting a copy leaves the order of the user data's own list unchanged.
            List<Bookmark> bookmarks = new ArrayList<Bookmark>(userData.getBookmarks());
            MainLogger.debug("populating bookmarks, got %d items", bookmarks.size());
            // Sorting by position is the default when the layout has no sort toggle.
            boolean byPosition = true;
            View button = BookmarkDialog.this.findViewById(R.id.bookmark_sort);
            if (button != null) {
                byPosition = ((ToggleButton) button).isChecked();
            }
            MainLogger.debug("Bookmarks before sort: %s", bookmarks);
            if (byPosition) {
                // Sorting uses Bookmark's natural order; with the toggle off the stored order is
                // kept.
                Collections.sort(bookmarks);
            }
            MainLogger.debug("Bookmarks after sort: %s", bookmarks);

            for (Bookmark bookmark : bookmarks) {
                add(bookmark);
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused, and a row is inflated only when none is given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutId, parent, false);
            }
            TextView posView = (TextView) v.findViewById(R.id.bookmark_position);
            TextView dateView = (TextView) v.findViewById(R.id.bookmark_date);
            // A position outside the current rows yields no item, so the row is returned without
            // new text.
            Bookmark item = position < getCount() && position >= 0 ? getItem(position) : null;
            if (item != null && posView != null && dateView != null) {
                String posText = item.getPosition().toString();
                String dateText = String.format(getContext().getString(R.string.bookmark_date_format), FORMAT.format(item.getDate()));
                String text = item.getText();
                // A bookmark with text shows as its position followed by ": " and the text, for
                // example "<position>: Intro"; otherwise the position alone is shown.
                if (GeneralUtilities.hasData(text)) {
                    posText += ": " + text;
                }
                posView.setText(posText);
                dateView.setText(dateText);
            }
            return v;
        }
    }
}
