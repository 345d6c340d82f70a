// Stand-in for Google Mobile Ads (not served here): no ad network; a loaded banner is a plain grey "Ad" box.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF333333);
        setBackgroundColor(0xFFDDDDDD);
    }
}
