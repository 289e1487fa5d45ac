/*
 * Opens help from the player's menu through Host and checks that its WebView last loaded the
 * help.html asset. It then reads that same asset and checks that it has a second-level heading for
 * each of four screens.
 */
package com.solrivan.abp.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.solrivan.abp.Host;
import com.solrivan.abp.trial.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Help from the player's menu shows the bundled page, which tells of each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpFromTheMenuShowsTheBundledPage() throws Exception {
        Host host = new Host();
        shadowOf(host.launch()).clickMenuItem(R.id.menu_help);
        Activity help = host.follow();

        WebView view = help.findViewById(R.id.help_view);
        assertEquals("file:///android_asset/help.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream page = help.getAssets().open("help.html")) {
            String text = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // Each name must appear as an exact h2 heading, so a name that turns up only in body
            // text does not pass.
            for (String screen : new String[]{"Player", "Library", "Settings", "Statistics"}) {
                assertTrue(screen, text.contains("<h2>" + screen + "</h2>"));
            }
        }
    }
}
