package com.pelnotia.tst;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host setting for Robolectric: lets ViewFlipper's own showNext/showPrevious run, so its animations start and end. */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
