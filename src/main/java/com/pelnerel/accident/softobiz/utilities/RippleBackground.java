/*
 * A plain RelativeLayout subtype with the two standard constructors; the one taking an
 * AttributeSet lets layouts inflate it from XML.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The frame the map editor keeps for the ripple behind its delete button. The editor only looks it
 * up, so it lays out its children like any RelativeLayout.
 */
public class RippleBackground extends RelativeLayout {

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
