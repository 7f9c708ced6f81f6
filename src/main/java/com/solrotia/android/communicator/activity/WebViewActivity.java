package com.solrotia.android.communicator.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.util.AnalyticsHelper;

/**
 * A page based on the app's assets that runs the given scripts in order: an entry ending in ".js"
 * is a script file under assets, any other is script code.
 */
public class WebViewActivity extends Activity {
    /**
     * Kept from onCreate so onResume can report it each time the page returns to the foreground.
     */
    private String screenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(getString(R.string._EXTRA_WV_TITLE)));
        screenName = getIntent().getStringExtra(getString(R.string._EXTRA_WV_SCREEN_NAME));
        WebView webView = new WebView(this);
        // Without this none of the page's scripts would run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(
                getIntent().getBooleanExtra(getString(R.string._EXTRA_WV_VERT_SCROLL), false));
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body>");
        for (String script : getIntent().getStringArrayExtra(getString(R.string._EXTRA_WV_SCRIPTS))) {
            // File names are HTML-encoded for the src attribute. Inline code has "</" turned into
            // "<\/" so that a "</script>" inside a string cannot end the element early, while
            // JavaScript reads "<\/" the same as "</".
            page.append(script.endsWith(".js")
                    ? "<script src=\"" + TextUtils.htmlEncode(script) + "\"></script>"
                    : "<script>" + script.replace("</", "<\\/") + "</script>");
        }
        page.append("</body></html>");
        // The asset base URL lets relative script sources load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", page.toString(), "text/html", "UTF-8",
                null);
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so returning to the page counts again.
        AnalyticsHelper.trackScreen(screenName);
    }
}
