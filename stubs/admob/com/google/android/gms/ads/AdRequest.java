/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, which is not rebuilt here). It holds only
 * the members the app calls, shows no ads and fetches nothing, so that the app's own code runs.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
