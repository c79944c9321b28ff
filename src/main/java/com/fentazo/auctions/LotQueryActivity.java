/*
 * Shows the upcoming lots: on first creation it fills the window's content area with a single
 * lot-query fragment built for that URL.
 */
package com.fentazo.auctions;

import android.app.Activity;
import android.os.Bundle;

import com.fentazo.auctions.svc.AuctionsApiURLs;

/**
 * The app's start: the upcoming lots of the auction server.
 */
public class LotQueryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state means the fragment manager re-creates the fragment itself, and adding
        // here as well would put a second one on screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, LotQueryFragment.createInstance(AuctionsApiURLs.getUpcomingLotsURL()))
                    .commit();
        }
    }
}
