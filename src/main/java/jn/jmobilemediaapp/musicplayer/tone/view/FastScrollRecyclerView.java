/*
 * Overlays a scroll position indicator only while the list is moving. draw paints the list first,
 * then a fixed-height thumb whose top tracks the scroll fraction, then a round bubble with the
 * adapter's section name. onScrollStateChanged invalidates the view, so once scrolling is idle the
 * next draw skips the overlay. The thumb and bubble take no touch; they only show the position.
 */
package jn.jmobilemediaapp.musicplayer.tone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that, while it scrolls, draws a thumb at its right edge and, when its adapter is
 * a SectionedAdapter, a bubble with the section name of the first visible row beside the thumb.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * An adapter that names the section (e.g. the first letter) of each position.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every size below is in dp times this density, so the thumb, the bubble and the 24dp text
        // keep their size across screens.
        density = context.getResources().getDisplayMetrics().density;
        thumbPaint.setColor(Color.GRAY);
        popupPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setThumbColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setPopupBgColor(int color) {
        popupPaint.setColor(color);
        invalidate();
    }

    /** Redraws once the list stops, so the thumb and bubble go away. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // This is the scrollable distance in pixels. Zero or less means the content fits and there
        // is nothing to show, and the check also keeps the division below away from zero.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (getScrollState() == SCROLL_STATE_IDLE || range <= 0) {
            return;
        }
        float thumbHeight = 48 * density;
        // Maps an offset of 0..range onto 0..height-thumbHeight. For example, height 1000, a 96 px
        // thumb and an offset of half the range give a top of 452, so the thumb never leaves the
        // view.
        float top = (getHeight() - thumbHeight) * computeVerticalScrollOffset() / range;
        canvas.drawRect(getWidth() - 6 * density, top, getWidth(), top + thumbHeight, thumbPaint);

        if (getAdapter() instanceof SectionedAdapter && getLayoutManager() instanceof LinearLayoutManager) {
            // The section shown is that of the first row that is even partly visible, not the row
            // beside the thumb.
            int position = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            if (position != NO_POSITION) {
                float size = 56 * density;
                float right = getWidth() - 16 * density;
                // The bubble's centre follows the thumb's centre but stays at least one radius
                // below the top, so the circle is not cut off when the thumb sits at the top.
                float centerY = Math.max(top + thumbHeight / 2, size / 2);
                canvas.drawCircle(right - size / 2, centerY, size / 2, popupPaint);
                // Subtracting half of descent plus ascent (ascent is negative) puts the text's
                // vertical middle on the circle's centre.
                canvas.drawText(((SectionedAdapter) getAdapter()).getSectionName(position), right - size / 2,
                        centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }
}
