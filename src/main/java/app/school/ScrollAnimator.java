/*
 * Performs one step of a scroll animation. It moves the ScrollView to a stored vertical offset
 * with x always at 0, then passes three ratios to the AnimationTask if one was given.
 */
package app.school;

import android.widget.ScrollView;

public final class ScrollAnimator implements Runnable {

    public final ScrollView scrollView;

    public final int scrollY;

    public final AnimationTask callback;

    public final float ratioX;

    public final float ratioY;

    public final float ratioZ;

    public ScrollAnimator(ScrollView scrollView, int scrollY, AnimationTask callback, float ratioX, float ratioY, float ratioZ) {
        this.scrollView = scrollView;
        this.scrollY = scrollY;
        this.callback = callback;
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        this.ratioZ = ratioZ;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, scrollY);
        // The callback runs only after scrollTo, so it sees the view at its new offset. A null
        // callback means the step only scrolls.
        if (callback != null) { callback.onStep(ratioX, ratioY, ratioZ); }
    }

}
