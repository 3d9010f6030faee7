// Stand-in for the banner view of Google's Mobile Ads SDK, which is not served here:
// a plain view that the layout inflates, drawn as a solid strip of a standard banner's height;
// it requests and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    static final int BANNER_HEIGHT_DP = 50;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF5C6BC0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Does nothing here, while the SDK's AdView requests and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
