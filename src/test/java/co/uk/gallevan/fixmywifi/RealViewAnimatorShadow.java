package co.uk.gallevan.fixmywifi;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test stand-in: replaces Robolectric's ViewAnimator shadow, whose own child index disagrees with
 * the one TextSwitcher.setText uses, so that the real ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {
}
