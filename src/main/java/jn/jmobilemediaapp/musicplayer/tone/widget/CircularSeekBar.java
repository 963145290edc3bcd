/*
 * Draws a faint full circle as the track and an accent-coloured arc over it whose sweep is
 * progress out of 100, starting at twelve o'clock. Progress comes only from code through
 * setProgress, which redraws and tells the listener with fromUser false. Nothing in this class
 * calls the listener's start or stop tracking callbacks.
 */
package jn.jmobilemediaapp.musicplayer.tone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jn.jmobilemediaapp.musicplayer.tone.R;

/**
 * A ring whose arc, clockwise from the top, shows a progress from 0 to 100. It takes no touch.
 */
public class CircularSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private static final int MAX = 100;
    private static final float STROKE_DP = 8;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    private int progress;
    private OnSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp converted to pixels. Both paints share this width, so the arc lies exactly on the
        // track.
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(64, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.colorAccent));
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** The screens turn touch off; the ring takes none either way. */
    public void setIsTouchEnabled(boolean touchEnabled) {
    }

    /**
     * The value is stored as given. At 100 the arc closes the ring, and the callback fires even
     * when the value has not changed.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is pulled in by half the stroke width because a stroke is centred on its path
        // and would otherwise be clipped at the view's edge.
        float inset = trackPaint.getStrokeWidth() / 2;
        float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
        ring.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);
        canvas.drawOval(ring, trackPaint);
        // -90 degrees is the top. For example, progress 25 sweeps 90 degrees clockwise, ending at
        // three o'clock.
        canvas.drawArc(ring, -90, 360f * progress / MAX, false, progressPaint);
    }
}
