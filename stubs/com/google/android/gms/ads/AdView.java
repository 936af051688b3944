// Stand-in for the Google Mobile Ads SDK's AdView. The ad service is not rebuilt: this view
// serves no ad, so loadAd does nothing and the kept listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Serves nothing. */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }
}
