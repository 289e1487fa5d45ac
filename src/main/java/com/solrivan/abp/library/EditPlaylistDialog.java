/*
 * Lets the user rename a playlist, choose which library books belong to it, or ask for it to be
 * removed, all in one cancelable dialog. The caller sets the playlist, calls createDialogData to
 * fill a multiple-choice list from the sorted library and the playlist's current book keys, then
 * shows the dialog. On OK the submit listener writes the new name and the checked books back into
 * that same Playlist object and dismisses. The remove flow instead sets a flag that the caller
 * reads through isRemove. The position-to-key map ties the rows built in createDialogData to the
 * keys read back on submit.
 */
package com.solrivan.abp.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.Playlist;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.Repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPlaylistDialog extends Dialog
{   
    private Playlist playlist = null;
    private ArrayAdapter<String> adapter = null;
    private ListView listView = null;
    /**
     * Set only by the confirmed remove action and reset on each createDialogData call, so a reused
     * dialog does not carry an earlier removal request.
     */
    private boolean remove = false;
    
    /**
     * index is customized list index; value is 
     *  book.getKey().
     */
    private Map<Integer,Integer> booksShownInList = new HashMap<Integer,Integer>();

    public EditPlaylistDialog( Context context )
    {
        super(context);
        
        setCancelable(true);
        // The back key cancels, but a touch outside the dialog does not discard the edits.
        setCanceledOnTouchOutside(false);
        
        this.setContentView(R.layout.edit_playlist);
        
        this.adapter = 
            new ArrayAdapter<String>(
                getContext(), 
                android.R.layout.simple_list_item_multiple_choice);
        
        listView = (ListView) this.findViewById(
            R.id.edit_playlist_books);
        // Multiple choice mode keeps a separate checked state for each row, which setItemChecked
        // writes here and the submit listener reads back.
        this.listView.setChoiceMode(
            ListView.CHOICE_MODE_MULTIPLE);
        this.listView.setAdapter(adapter);

        GeneralAndroidUtilities.findButton(this, R.id.edit_playlist_cancel).setOnClickListener(
            new CancelListener());
        GeneralAndroidUtilities.findButton(this, R.id.edit_playlist_delete).setOnClickListener(
            new RemoveListener());
        GeneralAndroidUtilities.findButton(this, R.id.edit_playlist_ok).setOnClickListener(
            new SubmitListener());
        GeneralAndroidUtilities.findButton(this, R.id.edit_playlist_select_all).setOnClickListener(
            new CheckListener(true));
        GeneralAndroidUtilities.findButton(this, R.id.edit_playlist_deselect_all).setOnClickListener(
            new CheckListener(false));
    }
    
    /**
     * Call after creating, before showing, or playlist is modified.  
     * 
     * List items, and checked items, are created here, from playlist state.
     */
    public void createDialogData()
    {
        // With no playlist set, nothing is rebuilt and the list keeps whatever rows it already
        // had.
        if( this.playlist != null )
        {
            this.remove = false;
            
            setTitle("Edit " + this.playlist.getName());
            GeneralAndroidUtilities.findEditText(this, R.id.edit_playlist_new_name).setText(this.playlist.getName());
            
            // The map and the adapter are both cleared before refilling, so list positions and map
            // keys stay aligned starting from zero.
            this.booksShownInList.clear();
            
            Library library = Repository.getLibrary();
            
            adapter.clear();

            List<Book> books = library.getBooksAsList();
            
            List<SortItem> sortItems = 
                Repository.getConfiguration().getLibrarySortItems();
            // Rows follow the configured library sort items, and each map entry records a row's
            // position after this sort.
            Collections.sort(books, new LibraryActivity.BookSorter(sortItems));
            int numBooks = books.size();
            
            for( int i=0; i<numBooks; i++)
            {
                Book book = books.get(i);
                
                // A row shows "artist/title" when an artist is present and the title alone
                // otherwise; for example, artist A with title B gives "A/B".
                if( GeneralUtilities.hasData(book.getArtist()))
                    this.adapter.add(String.format("%s/%s", book.getArtist(), book.getTitle()));
                else
                    this.adapter.add(String.format("%s", book.getTitle()));
                    
                this.booksShownInList.put(i,book.getKey());
                // A row starts checked only if the playlist already holds that book's key.
                this.listView.setItemChecked(i, playlist.getBooks().contains(book.getKey()));
            }
        }
    }
    
    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
    }

    public boolean isRemove()
    {
        return remove;
    }

    /**
     * Applies one checked state to every row currently in the adapter; the same class serves both
     * the select-all and deselect-all buttons.
     */
    private class CheckListener implements View.OnClickListener
    {
        /** Indicates whether all items should be checked or unchecked. */
        private final boolean checked;
        
        private CheckListener(boolean checked)
        {
            super();
            this.checked = checked;
        }
        
        @Override
        public void onClick(View view)
        {
            for( int i=0; i<adapter.getCount(); i++)
            {
                listView.setItemChecked(i, checked);
            }
        }
    }
    
    private class CancelListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v )
        {
            cancel();
        }
    }

    private class SubmitListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v )
        {
            String candidate = GeneralAndroidUtilities.readText(EditPlaylistDialog.this, R.id.edit_playlist_new_name);
            // Renaming happens only when the field has text that differs from the current name; an
            // empty or unchanged field keeps the old name.
            if( GeneralUtilities.hasData(candidate) && false == candidate.equals(playlist.getName()) ) {
                Library library = Repository.getLibrary();               
                while( library.getPlaylistByName(candidate) != null )
                    {
                    // append a bracketed counter until the name is unique
                    candidate = GeneralUtilities.incrementFileNameUsingBrackets(candidate);
                    }
                playlist.setName(candidate);
            }
                
            // The playlist's book collection is rebuilt from scratch. It is cleared first and then
            // filled with the keys of the checked rows, so unchecked books drop out.
            long[] checkedIds = listView.getCheckItemIds();
            playlist.getBooks().clear();
                
            for( long id : checkedIds )
            {
                // Each id is used as a row position in the map, and ids with no entry are skipped
                // instead of adding a null key.
                Integer bookKey = booksShownInList.get((int)id);
                if(bookKey != null)
                    playlist.getBooks().add(bookKey);
            }
            
            // The Playlist object has already been changed in place by the time the dialog closes
            // here.
            dismiss();
        }
    }
    
    private class RemoveListener implements View.OnClickListener
    {
        private class YesAction
            implements GeneralAndroidUtilities.DialogYesAction
        {
            @Override
            public void performAction()
            {
                // The flag is set before dismissing, so anything reacting to the dismissal already
                // sees isRemove return true.
                remove = true;
                EditPlaylistDialog.this.dismiss();
            }
        }
        
        @Override
        public void onClick( View v )
        {
            // Removal needs a yes/no confirmation, and only the yes action is supplied, so only
            // that answer changes state here.
            AlertDialog.Builder dialog = GeneralAndroidUtilities.buildYesNoDialog(
                getContext(), 
                "Remove playlist " + playlist.getName() + "?", 
                getContext().getString(R.string.yes), 
                getContext().getString(R.string.no), 
                new YesAction());
            dialog.show();
        }
    }
}
