/*
 * Example app code for the class visitors to rewrite: a lambda click listener, a page load, and
 * two listener classes whose interface methods injection specs can target.
 */
package com.example.heapapp;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

/**
 * The example app's screen: a lambda click listener and a page load that Heap's replacement
 * spec names.
 */
public class CheckoutScreen {
    public void bind(View payButton, WebView receipt) {
        // No class file implements this lambda's listener, so the lambda visitor hooks it rather
        // than the injection visitor.
        payButton.setOnClickListener(view -> view.setEnabled(false));
        receipt.loadUrl("https://example.com/receipt");
    }
}

/** A click listener class. */
class SaveButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        view.setSelected(true);
    }
}

/** An item click listener, which only newer client SDKs hook. */
class ProductListListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.setSelected(true);
    }
}
