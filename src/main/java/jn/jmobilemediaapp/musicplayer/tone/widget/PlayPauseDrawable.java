/*
 * Draws one filled path made of two four-corner shapes whose corners are interpolated between the
 * PLAY and PAUSE tables by progress. animateToPlay and animateToPause either drive progress with a
 * 200 ms ValueAnimator or set it at once. Each change invalidates the drawable so its host redraws
 * it. The paint's alpha and colour filter are the only styling hooks; the base colour stays white.
 */
package jn.jmobilemediaapp.musicplayer.tone.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The play/pause icon, drawn in white (a colour filter tints it): a play triangle that folds into
 * two pause bars and back. The triangle is drawn as two quads, each of which turns into one bar.
 */
public class PlayPauseDrawable extends Drawable {

    private static final long ANIMATION_DURATION = 200;

    /** The two quads' corners (x, y in a unit square) as a play triangle pointing right. */
    private static final float[] PLAY = {
            0.2f, 0.1f, 0.55f, 0.3f, 0.55f, 0.7f, 0.2f, 0.9f,
            0.55f, 0.3f, 0.9f, 0.5f, 0.9f, 0.5f, 0.55f, 0.7f};

    /** The same corners as two pause bars. */
    private static final float[] PAUSE = {
            0.15f, 0.1f, 0.4f, 0.1f, 0.4f, 0.9f, 0.15f, 0.9f,
            0.6f, 0.1f, 0.85f, 0.1f, 0.85f, 0.9f, 0.6f, 0.9f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /** 0 shows play, 1 shows pause, values between are the fold. */
    private float progress;
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void animateToPlay(boolean animate) {
        moveTo(0f, animate);
    }

    public void animateToPause(boolean animate) {
        moveTo(1f, animate);
    }

    /** A new move cancels a running one and starts from where that one had got to. */
    private void moveTo(float target, boolean animate) {
        if (animator != null) {
            // Cancelling stops the old animator's updates, so two animators never write progress
            // at once.
            animator.cancel();
        }
        if (animate) {
            // Starting from the current progress rather than from 0 or 1 lets a reversal midway
            // turn back smoothly instead of snapping.
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
            animator.start();
        } else {
            // Without animation the icon jumps straight to the end shape, and the cancelled
            // animator above can no longer change it.
            progress = target;
            invalidateSelf();
        }
    }

    /** The icon fills the largest square centred in the bounds. */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For example, bounds of 100 by 60 at the origin give a 60 px square with left 20 and top
        // 0, so the icon is centred and not stretched.
        float size = Math.min(bounds.width(), bounds.height());
        float left = bounds.exactCenterX() - size / 2;
        float top = bounds.exactCenterY() - size / 2;
        path.reset();
        // Each step reads one corner (two floats). At progress 0 the corner is PLAY's, at 1 it is
        // PAUSE's, and in between it is a mix: at 0.5, (0.2, 0.1) and (0.15, 0.1) give (0.175,
        // 0.1).
        for (int i = 0; i < PLAY.length; i += 2) {
            float x = left + size * (PLAY[i] + (PAUSE[i] - PLAY[i]) * progress);
            float y = top + size * (PLAY[i + 1] + (PAUSE[i + 1] - PLAY[i + 1]) * progress);
            // Every 8 floats make one quad. Indices 0 and 8 start a new subpath, and 6 and 14 are
            // each quad's last corner, where the subpath is closed.
            if (i % 8 == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            if (i % 8 == 6) {
                path.close();
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the shapes are painted and the rest of the bounds stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
