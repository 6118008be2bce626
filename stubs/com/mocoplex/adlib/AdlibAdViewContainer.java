/*
 * Stand-in for the adlib ad mediation SDK (com.mocoplex.adlib), which no registry serves: the ad
 * box of a layout, left empty because the stand-in loads no ad.
 */
package com.mocoplex.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdlibAdViewContainer extends FrameLayout {
    public AdlibAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
