/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, which is not rebuilt here). It holds only
 * the members the app calls, shows no ads and fetches nothing, so that the app's own code runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty view in place of the banner. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
