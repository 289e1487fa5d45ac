/*
 * Shows a list for choosing a playlist filter: an entire-library entry, the playlist names in
 * sorted order, and a final create-new entry. createDialogData must run before showing to rebuild
 * the rows and reset the result. Picking any other row stores its text and dismisses. Picking
 * create-new opens an input dialog whose OK stores the typed name and dismisses, while its cancel
 * clears the result and cancels. The caller reads the outcome through getPlaylist.
 */
package com.solrivan.abp.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrivan.abp.ds.Playlist;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPlaylistDialog extends Dialog
{
    private ListAdapter adapter = null;
    
    private ListView listView = null;
    
    /**
     * Holds the chosen row text, a typed new name, or null. It can equal the entire-library string
     * rather than a real playlist name.
     */
    private String playlist = null;
    
    private class ListAdapter extends ArrayAdapter<String>
    {
        private ListAdapter()
        {
            super (SelectPlaylistDialog.this.getContext(),
                    android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A recycled row is reused, and a fresh row is inflated only when the list offers
            // none.
            if( null == convertView) {
                LayoutInflater inflater = 
                    (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }
            
            TextView tv = (TextView) convertView.findViewById( android.R.id.text1 );
            
            // alternate row shading
            int toneLevel = 64;
            // Even positions get the darker grey and odd positions the lighter one, so row 0 is
            // rgb(32,32,32) and row 1 is rgb(64,64,64), both with white text.
            if( position % 2 == 0 )
                toneLevel = 32;
            
            tv.setBackgroundColor(Color.rgb(toneLevel, toneLevel, toneLevel));
            tv.setTextColor(Color.WHITE);
            // Text is set only for in-range positions; otherwise the row keeps whatever text its
            // recycled view had.
            if( position >= 0 && position < getCount() )
                tv.setText( getItem(position) );
            
            return convertView;
        }
    }
    
    public SelectPlaylistDialog( Context context )
    {
        super(context);
        
        setTitle(context.getString(R.string.title_select_playlist));

        this.setContentView(R.layout.select_playlist);
        this.adapter = new ListAdapter();
        this.listView = (ListView) this.findViewById( R.id.select_playlist_playlists);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                MainLogger.warn("Clicked view %s, item %d, id %d", view, position, id);
                if( position >= 0 && position < adapter.getCount() ) {
                    // The clicked text is stored before the create-new check, so that entry's
                    // label stays the result until the input dialog replaces it or clears it.
                    playlist = adapter.getItem(position);
                    
                    Context context = getContext();
                    if( playlist.equals(
                            context.getString(R.string.item_create_new_playlist)) ) {
                        Dialog dialog = 
                            GeneralAndroidUtilities.buildYesNoDialogWithInput(
                                context, 
                                "New Playlist Name", 
                                "",
                                null,
                                context.getString(R.string.ok),
                                context.getString(R.string.cancel), 
                                new ApproveNewPlaylistListener(),
                                new CancelNewPlaylistListener());
                        dialog.show();
                    } else {
                        dismiss();
                    }
                }
            }
        });
    }
    
    private class ApproveNewPlaylistListener
        implements GeneralAndroidUtilities.InputDialogAction
    {
        @Override
        public void performAction( String input )
        {
            // The typed text becomes the result as given, and this list dialog closes along with
            // the prompt.
            playlist = input;
            dismiss();
        }
    }

    private class CancelNewPlaylistListener
        implements GeneralAndroidUtilities.InputDialogAction
    {
        @Override
        public void performAction( String input )
        {
            // Cancelling the name prompt also cancels this dialog and leaves the result null.
            playlist = null;
            cancel();
        }
    }

    /**
     * Call this after creating and before showing to build list of playlist filters.
     */
    public void createDialogData()
    {
        // Resetting here makes a reused dialog report null until the user picks again.
        playlist = null;
        
        adapter.clear();
        adapter.add(getContext().getString(R.string.entire_library));


        List<String> names = new ArrayList<String>();
        for( Playlist playlist : Repository.getLibrary().getPlaylists() )
            {
            names.add(playlist.getName());
            }
        
        
        
        // Only the playlist names are sorted; the entire-library row stays first and create-new is
        // appended last. For example, playlists B and A give entire library, A, B, create new.
        Collections.sort(names);
        
        for( String name : names )
            {
            adapter.add(name);
            }

        adapter.add(getContext().getString(R.string.item_create_new_playlist));
    }
    
    /**
     * Return the result.  null indicates user did not pick a playlist.
     */
    public String getPlaylist()
    {
        return playlist;
    }
    
    
}
