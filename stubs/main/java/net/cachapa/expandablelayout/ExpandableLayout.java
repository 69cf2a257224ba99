/*
 * Stand-in for the ExpandableLayout library, which no registry reachable here serves. Written from
 * this project's callers: a FrameLayout whose toggle() shows or hides its content. A layout that
 * starts collapsed says so with android:visibility="gone".
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Flips visibility at once, unlike the library, which animates between collapsed and expanded.
     */
    public void toggle() {
        setVisibility(isExpanded() ? GONE : VISIBLE);
    }
}
