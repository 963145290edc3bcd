/*
 * Draws a row of bars along the bottom edge of a view and gives each bar a new random height on
 * every draw, so the row flickers like an equalizer without reading any audio. A self-reposting
 * Runnable drives the motion: each run schedules the next one 150 ms ahead and invalidates the
 * view, which makes onDraw draw new heights from the shared Random. The XML constructor and
 * onWindowVisibilityChanged start that loop, each removing any pending copy first, and visibility
 * GONE stops it. setColor changes the one shared Paint that every bar is drawn with and forces a
 * redraw. Bar x positions go through dpToPx, while bar heights, the 30-pixel floor and the corner
 * radius stay in raw pixels.
 */
package jn.jmobilemediaapp.musicplayer.tone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

/**
 * Heights come only from random, so the bars carry no information about playback. The view needs a
 * height of at least 30 px, or onDraw draws nothing at all.
 */
public class MusicVisualizer extends View {

    /**
     * One Random shared by every frame. Each onDraw call takes 81 values from it, one per bar,
     * left to right. No seed is given, so the sequence differs between instances and runs.
     */
    Random random = new Random();
    /**
     * The single Paint used for all bars. Its color stays at the Paint default, opaque black,
     * until setColor is called. onDraw sets its style on every pass.
     */
    Paint paint = new Paint();

    // Redraws the view every 150 ms so the bars change height
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Scheduling the next run before invalidating keeps the chain going by itself, and
            // only removeCallbacks(refreshTask) ends it. If the task were posted twice without a
            // removal in between, two chains would each invalidate every 150 ms.
            postDelayed(this, 150);
            // invalidate only requests a redraw; onDraw runs later on the UI thread and draws the
            // new heights. Any other redraw, such as one from setColor, also gives every bar a new
            // height.
            invalidate();
        }
    };

    /**
     * Used when the view is created in code. This constructor does not post refreshTask itself, so
     * for such a view the redraw loop starts when onWindowVisibilityChanged reports VISIBLE.
     */
    public MusicVisualizer(Context context) {

        super(context);

        new MusicVisualizer(context, null);
    }

    /**
     * Constructor used when the view is inflated from layout XML. attrs only go to super; nothing
     * custom is read from them. View.post holds refreshTask in the view's run queue until the view
     * is attached to a window, so the first run comes after attachment.
     */
    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Removing before posting keeps at most one pending refreshTask. onWindowVisibilityChanged
        // does the same, so a later VISIBLE event replaces this post instead of adding a second
        // loop.
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    /**
     * Multiplies dp by the display density via TypedValue.applyDimension, then truncates toward
     * zero with the int cast, so fractions are dropped rather than rounded. At density 2.75, dp 10
     * gives 27.5 and becomes 27, while dp 17 gives 46.75 and becomes 46, so that bar is 19 px
     * wide. One frame calls this 162 times, twice per bar.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // FILL makes each bar solid. Because the style is set again on every pass, any other style
        // set on the shared paint is undone by the next frame.
        paint.setStyle(Paint.Style.FILL);
        // Below 30 px no bar height can be drawn (see the formula below), so nothing is drawn.
        if (getHeight() < 30) return;

        // 7dp wide bars every 10dp, each with a random height from the bottom edge
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Bar height is random.nextInt((int)(h / 1.5f) - 19) + 20 pixels, so it runs from 20
            // px up to about two thirds of the view height. For h = 150: the bound is 100 - 19 =
            // 81, the height is 20 to 100, and the top edge lies between 130 and 50. The view must
            // be at least 30 px tall, or the bound would be zero or less and nextInt would throw
            // IllegalArgumentException. At exactly 30 px every bar is 20 px high. Heights are in
            // raw pixels while x positions are in dp, so bars look shorter on denser screens for
            // the same view height. The corner radius of 30 is also in pixels and is not scaled by
            // density.
            canvas.drawRoundRect(dpToPx(0), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(7), getHeight(), 30f, 30f, paint);
            // Every bar repeats one pattern: the left edge is at dpToPx(10 * i), the right edge is
            // 7 dp further on, the bottom is getHeight(), and the top comes from that bar's own
            // nextInt call. At density 2 this second bar spans x = 20 to 34 px.
            canvas.drawRoundRect(dpToPx(10), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(17), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(20), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(27), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(30), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(37), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(40), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(47), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(50), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(57), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(60), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(67), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(70), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(77), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(80), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(87), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(90), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(97), getHeight(), 30f, 30f, paint);
            // Worked x example at density 1.5: 100 dp gives 150 px and 107 dp gives 160.5, which
            // truncates to 160, so this bar is 10 px wide and the gap to the next one starts at
            // 160 px.
            canvas.drawRoundRect(dpToPx(100), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(107), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(110), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(117), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(120), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(127), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(130), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(137), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(140), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(147), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(150), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(157), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(160), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(167), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(170), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(177), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(180), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(187), getHeight(), 30f, 30f, paint);
            // Worked height example for h = 60: (int)(60 / 1.5f) is 40 and the bound is 21.
            // nextInt returns 0 to 20, so the height is 20 to 40 px and the top edge lands between
            // 40 and 20.
            canvas.drawRoundRect(dpToPx(190), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(197), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(200), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(207), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(210), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(217), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(220), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(227), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(230), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(237), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(240), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(247), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(250), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(257), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(260), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(267), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(270), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(277), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(280), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(287), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(290), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(297), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(300), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(307), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(310), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(317), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(320), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(327), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(330), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(337), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(340), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(347), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(350), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(357), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(360), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(367), getHeight(), 30f, 30f, paint);
            // At density 2.625 this bar runs from 971.25, truncated to 971, to 989.625, truncated
            // to 989, so it is 18 px wide. Neighbouring bars can differ by a pixel because each
            // edge is truncated on its own.
            canvas.drawRoundRect(dpToPx(370), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(377), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(380), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(387), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(390), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(397), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(400), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(407), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(410), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(417), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(420), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(427), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(430), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(437), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(440), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(447), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(450), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(457), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(460), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(467), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(470), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(477), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(480), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(487), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(490), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(497), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(500), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(507), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(510), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(517), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(520), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(527), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(530), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(537), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(540), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(547), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(550), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(557), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(560), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(567), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(570), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(577), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(580), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(587), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(590), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(597), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(600), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(607), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(610), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(617), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(620), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(627), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(630), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(637), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(640), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(647), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(650), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(657), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(660), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(667), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(670), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(677), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(680), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(687), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(690), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(697), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(700), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(707), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(710), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(717), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(720), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(727), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(730), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(737), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(740), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(747), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(750), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(757), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(760), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(767), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(770), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(777), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(780), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(787), getHeight(), 30f, 30f, paint);
            canvas.drawRoundRect(dpToPx(790), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(797), getHeight(), 30f, 30f, paint);
            // Last of 81 bars, ending at 807 dp. The count and span are fixed and nothing reads
            // getWidth, so on a view narrower than 807 dp the bars past its right edge lie outside
            // the view's bounds. At density 3 the whole row spans 2421 px.
            canvas.drawRoundRect(dpToPx(800), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(807), getHeight(), 30f, 30f, paint);
        } else {
            // Before API 21 the drawRoundRect overload that takes four float edges and two radii
            // is not available, so this branch draws the same 81 bars with plain drawRect and
            // square corners. The x positions, the random height formula and the 30-pixel floor
            // match the other branch.
            canvas.drawRect(dpToPx(0), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(7), getHeight(), paint);
            canvas.drawRect(dpToPx(10), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(17), getHeight(), paint);
            canvas.drawRect(dpToPx(20), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(27), getHeight(), paint);
            canvas.drawRect(dpToPx(30), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(37), getHeight(), paint);
            canvas.drawRect(dpToPx(40), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(47), getHeight(), paint);
            canvas.drawRect(dpToPx(50), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(57), getHeight(), paint);
            canvas.drawRect(dpToPx(60), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(67), getHeight(), paint);
            canvas.drawRect(dpToPx(70), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(77), getHeight(), paint);
            canvas.drawRect(dpToPx(80), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(87), getHeight(), paint);
            canvas.drawRect(dpToPx(90), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(97), getHeight(), paint);
            canvas.drawRect(dpToPx(100), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(107), getHeight(), paint);
            canvas.drawRect(dpToPx(110), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(117), getHeight(), paint);
            canvas.drawRect(dpToPx(120), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(127), getHeight(), paint);
            canvas.drawRect(dpToPx(130), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(137), getHeight(), paint);
            canvas.drawRect(dpToPx(140), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(147), getHeight(), paint);
            canvas.drawRect(dpToPx(150), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(157), getHeight(), paint);
            canvas.drawRect(dpToPx(160), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(167), getHeight(), paint);
            canvas.drawRect(dpToPx(170), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(177), getHeight(), paint);
            canvas.drawRect(dpToPx(180), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(187), getHeight(), paint);
            canvas.drawRect(dpToPx(190), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(197), getHeight(), paint);
            canvas.drawRect(dpToPx(200), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(207), getHeight(), paint);
            canvas.drawRect(dpToPx(210), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(217), getHeight(), paint);
            canvas.drawRect(dpToPx(220), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(227), getHeight(), paint);
            canvas.drawRect(dpToPx(230), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(237), getHeight(), paint);
            canvas.drawRect(dpToPx(240), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(247), getHeight(), paint);
            canvas.drawRect(dpToPx(250), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(257), getHeight(), paint);
            canvas.drawRect(dpToPx(260), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(267), getHeight(), paint);
            canvas.drawRect(dpToPx(270), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(277), getHeight(), paint);
            canvas.drawRect(dpToPx(280), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(287), getHeight(), paint);
            canvas.drawRect(dpToPx(290), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(297), getHeight(), paint);
            canvas.drawRect(dpToPx(300), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(307), getHeight(), paint);
            canvas.drawRect(dpToPx(310), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(317), getHeight(), paint);
            canvas.drawRect(dpToPx(320), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(327), getHeight(), paint);
            canvas.drawRect(dpToPx(330), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(337), getHeight(), paint);
            canvas.drawRect(dpToPx(340), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(347), getHeight(), paint);
            canvas.drawRect(dpToPx(350), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(357), getHeight(), paint);
            canvas.drawRect(dpToPx(360), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(367), getHeight(), paint);
            canvas.drawRect(dpToPx(370), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(377), getHeight(), paint);
            canvas.drawRect(dpToPx(380), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(387), getHeight(), paint);
            canvas.drawRect(dpToPx(390), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(397), getHeight(), paint);
            canvas.drawRect(dpToPx(400), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(407), getHeight(), paint);
            canvas.drawRect(dpToPx(410), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(417), getHeight(), paint);
            canvas.drawRect(dpToPx(420), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(427), getHeight(), paint);
            canvas.drawRect(dpToPx(430), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(437), getHeight(), paint);
            canvas.drawRect(dpToPx(440), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(447), getHeight(), paint);
            canvas.drawRect(dpToPx(450), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(457), getHeight(), paint);
            canvas.drawRect(dpToPx(460), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(467), getHeight(), paint);
            canvas.drawRect(dpToPx(470), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(477), getHeight(), paint);
            canvas.drawRect(dpToPx(480), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(487), getHeight(), paint);
            canvas.drawRect(dpToPx(490), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(497), getHeight(), paint);
            canvas.drawRect(dpToPx(500), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(507), getHeight(), paint);
            canvas.drawRect(dpToPx(510), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(517), getHeight(), paint);
            canvas.drawRect(dpToPx(520), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(527), getHeight(), paint);
            canvas.drawRect(dpToPx(530), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(537), getHeight(), paint);
            canvas.drawRect(dpToPx(540), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(547), getHeight(), paint);
            canvas.drawRect(dpToPx(550), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(557), getHeight(), paint);
            canvas.drawRect(dpToPx(560), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(567), getHeight(), paint);
            canvas.drawRect(dpToPx(570), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(577), getHeight(), paint);
            canvas.drawRect(dpToPx(580), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(587), getHeight(), paint);
            canvas.drawRect(dpToPx(590), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(597), getHeight(), paint);
            canvas.drawRect(dpToPx(600), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(607), getHeight(), paint);
            canvas.drawRect(dpToPx(610), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(617), getHeight(), paint);
            canvas.drawRect(dpToPx(620), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(627), getHeight(), paint);
            canvas.drawRect(dpToPx(630), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(637), getHeight(), paint);
            canvas.drawRect(dpToPx(640), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(647), getHeight(), paint);
            canvas.drawRect(dpToPx(650), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(657), getHeight(), paint);
            canvas.drawRect(dpToPx(660), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(667), getHeight(), paint);
            canvas.drawRect(dpToPx(670), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(677), getHeight(), paint);
            canvas.drawRect(dpToPx(680), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(687), getHeight(), paint);
            canvas.drawRect(dpToPx(690), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(697), getHeight(), paint);
            canvas.drawRect(dpToPx(700), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(707), getHeight(), paint);
            canvas.drawRect(dpToPx(710), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(717), getHeight(), paint);
            canvas.drawRect(dpToPx(720), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(727), getHeight(), paint);
            canvas.drawRect(dpToPx(730), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(737), getHeight(), paint);
            canvas.drawRect(dpToPx(740), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(747), getHeight(), paint);
            canvas.drawRect(dpToPx(750), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(757), getHeight(), paint);
            canvas.drawRect(dpToPx(760), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(767), getHeight(), paint);
            canvas.drawRect(dpToPx(770), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(777), getHeight(), paint);
            canvas.drawRect(dpToPx(780), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(787), getHeight(), paint);
            canvas.drawRect(dpToPx(790), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(797), getHeight(), paint);
            // Mirrors the last rounded bar: 800 to 807 dp, with the same fixed count and the same
            // span regardless of the view's width.
            canvas.drawRect(dpToPx(800), getHeight() - (random.nextInt((int) (getHeight() / 1.5f) - 19) + 20), dpToPx(807), getHeight(), paint);
        }
    }

    /**
     * The framework calls this when the window holding the view changes visibility, including when
     * the view is attached. That is how a view built with the one-argument constructor gets its
     * loop started.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // VISIBLE restarts the loop from scratch. Any pending run is dropped and a new one is
        // posted with no delay, so the next redraw comes right away rather than after what was
        // left of an old 150 ms wait.
        if (visibility == VISIBLE) {
            removeCallbacks(refreshTask);
            post(refreshTask);
        } else if (visibility == GONE) {
            removeCallbacks(refreshTask);
        }
    }

    /**
     * Changes the shared paint, so every bar in every later frame uses the new color. The argument
     * is an ARGB int, so the alpha in its top byte applies to the bars as well.
     */
    public void setColor(int color) {
        paint.setColor(color);
        paint.setStrokeWidth(0.5f);
        // invalidate shows the new color on the next frame instead of waiting for the next
        // refreshTask run. Because it is invalidate and not postInvalidate, setColor has to be
        // called on the UI thread.
        invalidate();
    }
}
