/*
 * Stand-in for the ad SDK's banner view, which no registry here serves: an empty view that can be
 * inflated from a layout and never shows an ad.
 */
package com.fsn.cauly;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CaulyAdView extends FrameLayout {
    public CaulyAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
