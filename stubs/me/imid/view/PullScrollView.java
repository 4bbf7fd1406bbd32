// Replacement for the me.imid.view custom views (not published): a ScrollView that, when pulled
// down at its top past a threshold and released, calls its onRefreshListener. The arrow shows
// while pulling (turned over once far enough), the tips text while refreshing, until stopRefresh.
package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A pull is tracked from ACTION_DOWN, or from the first move while scrolled to the top, and moves
 * below that start point are consumed to show the arrow, which turns 180 degrees past 60 dp.
 * Releasing past 60 dp sets refreshing, so later touches go straight to plain scrolling until
 * stopRefresh; a cancel never starts a refresh.
 */
public class PullScrollView extends ScrollView {
    public interface onRefreshListener {
        void refresh();
    }

    private ImageView arrow;
    private TextView tips;
    private boolean noPull;
    private onRefreshListener listener;
    private boolean refreshing;
    private float startY = -1;

    public PullScrollView(Context context) {
        super(context);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The header views; they are hidden until a pull. */
    public void setParameter(ImageView arrow, TextView tips) {
        this.arrow = arrow;
        this.tips = tips;
        showHeader(false, false);
    }

    /** true: pulling does nothing. */
    public void setNopull(boolean noPull) {
        this.noPull = noPull;
    }

    public void setOnRefreshListener(onRefreshListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        showHeader(false, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (noPull || refreshing) {
            return super.onTouchEvent(event);
        }
        float threshold = 60 * getResources().getDisplayMetrics().density;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = getScrollY() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY < 0 && getScrollY() == 0) {
                    startY = event.getY();
                }
                if (startY >= 0 && event.getY() > startY) {
                    showHeader(true, false);
                    if (arrow != null) {
                        arrow.setRotation(event.getY() - startY > threshold ? 180 : 0);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean pulled = startY >= 0 && event.getY() - startY > threshold
                        && event.getAction() == MotionEvent.ACTION_UP;
                startY = -1;
                if (pulled) {
                    refreshing = true;
                    showHeader(false, true);
                    if (listener != null) {
                        listener.refresh();
                    }
                    return true;
                }
                showHeader(false, false);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void showHeader(boolean showArrow, boolean showTips) {
        if (arrow != null) {
            arrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        }
        if (tips != null) {
            tips.setVisibility(showTips ? View.VISIBLE : View.GONE);
        }
    }
}
