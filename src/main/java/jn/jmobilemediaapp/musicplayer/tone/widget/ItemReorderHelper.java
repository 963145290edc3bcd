/*
 * Holds the state of at most one drag at a time. onInterceptTouchEvent starts a drag on a down
 * over a handle by copying the row into a bitmap. onTouchEvent moves that bitmap with the finger
 * and ends the drag on up or cancel, and onDrawOver paints the bitmap above the rows. A non-null
 * floatingRow is the shared sign that a drag is on: endDrag clears it, and edge scrolling and the
 * scroll listener act only while it is set. The real row stays in place under the picture until
 * the listener changes the data.
 */
package jn.jmobilemediaapp.musicplayer.tone.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-and-drop reordering of a RecyclerView's rows by a handle view in each row. Added to the
 * list as its item decoration (draws the dragged row under the finger), its item touch listener
 * (picks up the row whose handle is touched and drops it where the finger is lifted) and the
 * scroll listener from createScrollListener (keeps the list scrolling while a row is held at an edge).
 * The rows do not move by themselves: the OnItemMovedListener hears of each drop.
 */
public class ItemReorderHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    /**
     * Must be set before any drag can start. Each row is searched for a view with this id, and a
     * row without one can never be dragged.
     */
    private int handleId;
    private OnItemMovedListener onItemMovedListener;

    /** The dragged row's adapter position, NO_POSITION when no row is dragged. */
    private int fromPosition = RecyclerView.NO_POSITION;
    /** A picture of the dragged row, drawn at floatingTop. */
    private Bitmap floatingRow;
    private int floatingLeft;
    private float floatingTop;
    /** The finger's distance below the dragged row's top when it was picked up. */
    private float grabOffset;
    /**
     * The last finger y in the list's coordinates. It serves both as the drop point and as the
     * test for edge scrolling.
     */
    private float fingerY;

    public void setHandleId(int handleId) {
        this.handleId = handleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener onItemMovedListener) {
        this.onItemMovedListener = onItemMovedListener;
    }

    /** The listener that goes on scrolling the list while the dragged row is held at an edge. */
    public RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A smooth scroll started by scrollIfAtEdge ends in the idle state. Checking again
                // there while a row is still held repeats the step until the finger leaves the
                // edge or the list cannot scroll further.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && floatingRow != null) {
                    scrollIfAtEdge(recyclerView);
                }
            }
        };
    }

    /** A touch on a row's handle starts a drag of that row; every later event is the drag's. */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // Once a drag is on, every later event is claimed so that it reaches onTouchEvent;
            // with no drag, moves and ups pass through to the list as normal.
            return floatingRow != null;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return false;
        }
        View handle = row.findViewById(handleId);
        if (handle == null) {
            return false;
        }
        Rect handleBounds = new Rect();
        handle.getDrawingRect(handleBounds);
        // getDrawingRect gives the handle's bounds in its own coordinates. This shifts them into
        // the list's coordinates so they can be tested against the event's x and y.
        rv.offsetDescendantRectToMyCoords(handle, handleBounds);
        if (!handleBounds.contains((int) e.getX(), (int) e.getY())) {
            return false;
        }
        fromPosition = rv.getChildAdapterPosition(row);
        // The picture is taken once at pickup, so later changes to the real row do not show on the
        // dragged copy.
        floatingRow = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatingRow));
        floatingLeft = row.getLeft();
        floatingTop = row.getTop();
        // Keeps the picture under the finger at the spot where it was grabbed instead of jumping
        // its top to the finger. For example, a touch at 320 on a row whose top is 300 gives an
        // offset of 20, so with the finger at 500 the picture's top is 480.
        grabOffset = e.getY() - row.getTop();
        fingerY = e.getY();
        // Returning true makes the list send this gesture's following events to onTouchEvent
        // instead of to its children.
        return true;
    }

    /** The row follows the finger; on lifting, it is moved to the row under the finger. */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        fingerY = e.getY();
        // Updated before the switch, so the drop on ACTION_UP uses the point where the finger
        // lifted.
        floatingTop = fingerY - grabOffset;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Scrolls only from idle, so each move does not restart a smooth scroll already
                // running; the scroll listener carries on once that scroll ends.
                if (floatingRow != null && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollIfAtEdge(rv);
                }
                break;
            case MotionEvent.ACTION_UP:
                int to = positionAt(rv, fingerY);
                // A drop on the row's own position, or where no row is found, reports nothing; the
                // drag ends either way.
                if (to != RecyclerView.NO_POSITION && to != fromPosition && onItemMovedListener != null) {
                    onItemMovedListener.onItemMoved(fromPosition, to);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Redraws so that onDrawOver paints the picture at its new top, or not at all once endDrag
        // has run.
        rv.invalidate();
    }

    /** A child that keeps the gesture for itself ends the drag without a move. */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // When a child claims the gesture, the drag ends without calling the listener, so nothing
        // moves.
        if (disallowIntercept) {
            endDrag();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (floatingRow != null) {
            c.drawBitmap(floatingRow, floatingLeft, floatingTop, null);
        }
    }

    private void endDrag() {
        fromPosition = RecyclerView.NO_POSITION;
        // Clearing floatingRow is what stops the drawing, the intercepting and the edge scrolling.
        floatingRow = null;
    }

    /**
     * The adapter position of the row that holds y; above the first row the first, below the
     * last row the last (rows are laid out top to bottom in child order).
     */
    private int positionAt(RecyclerView rv, float y) {
        // With no rows laid out there is no drop target.
        if (rv.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int position = rv.getChildAdapterPosition(rv.getChildAt(0));
        // Keeps the last child whose top is at or above y. For example, with tops 0, 100 and 200,
        // y 150 gives the second row; y above 0 keeps the first row and y past 200 keeps the last.
        for (int i = 1; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (y >= child.getTop()) {
                position = rv.getChildAdapterPosition(child);
            }
        }
        return position;
    }

    /** Scrolls by one row height when the finger is within one row height of an edge. */
    private void scrollIfAtEdge(RecyclerView rv) {
        // The held row's height serves as both the edge band and the scroll step. For example,
        // with 120 px rows the list scrolls 120 px whenever the finger is within 120 px of the top
        // or bottom.
        int step = floatingRow.getHeight();
        // canScrollVertically stops the requests once the list is at its end, so the idle listener
        // does not keep scrolling there.
        if (fingerY < step && rv.canScrollVertically(-1)) {
            rv.smoothScrollBy(0, -step);
        } else if (fingerY > rv.getHeight() - step && rv.canScrollVertically(1)) {
            rv.smoothScrollBy(0, step);
        }
    }
}
