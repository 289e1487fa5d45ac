/*
 * Shows the help page bundled in the app's assets in a WebView; if loading throws, it logs the
 * error and shows the exception message as plain text instead.
 */
package com.solrivan.abp.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.MainLogger;

public class HelpActivity extends Activity {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.web);
    WebView web = (WebView) findViewById(R.id.help_view);
    try {
      web.loadUrl("file:///android_asset/help.html");
    }
    catch (Exception e) {
      MainLogger.throwable(e, "Cannot load help: %s", e);
      web.loadData("Error loading help: " + e.getMessage(), "text/plain", "UTF-8");
    }

  }
}
