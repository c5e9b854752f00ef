// Stand-in for the hooks of the com.heapanalytics.android:heap-android-client client SDK that the bundled
// instrumentation specs call. The real SDK records events here; this stand-in only does what the
// instrumented app needs: the replaced call still happens.
package com.heapanalytics.android.internal;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

public final class HeapInternal {
    private HeapInternal() {
    }

    public static void onClick(View view) {
    }

    public static void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
