// Stand-in for SwipeLayout of the swipe-layout library (com.daimajia.swipe), which no reachable
// repository serves: only the members app/esim/list calls. The last child is the surface; a
// horizontal drag of it reveals the bottom view given to addDrag, and the release opens or closes.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Right }

    /** PullOut: the bottom view slides in with the surface. */
    public enum ShowMode { PullOut }

    public enum Status { Open, Close, Middle }

    private final List<SimpleSwipeListener> swipeListeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private View bottomView;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    /** How far the surface is moved left of its laid-out place: 0 closed, -bottom width open. */
    private int offset;
    private Status lastStatus = Status.Close;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return bottomView != null && child == getSurfaceView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return bottomView.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int closedLeft = child.getLeft() - offset;
                return Math.max(closedLeft - bottomView.getWidth(), Math.min(closedLeft, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                offset += dx;
                if (showMode == ShowMode.PullOut) {
                    bottomView.offsetLeftAndRight(dx);
                }
                dispatchStatus();
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                int width = bottomView.getWidth();
                float minVelocity = dragHelper.getMinVelocity();
                boolean open = xvel < -minVelocity || (xvel <= minVelocity && offset < -width / 2);
                dragHelper.settleCapturedViewAt(releasedChild.getLeft() - offset - (open ? width : 0),
                        releasedChild.getTop());
                invalidate();
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /** With this on, a tap on the surface of a row that is not closed closes it. */
    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    /** The child revealed at the given edge when the surface is dragged away from it. */
    public void addDrag(DragEdge edge, View child) {
        bottomView = child;
        requestLayout();
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        swipeListeners.add(listener);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        return bottomView != null && offset == -bottomView.getWidth() ? Status.Open : Status.Middle;
    }

    /** Slides the surface back over the bottom view. */
    public void close() {
        close(true);
    }

    /** Closes with the slide, or at once when smooth is false. */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth) {
            if (dragHelper.smoothSlideViewTo(surface, surface.getLeft() - offset, surface.getTop())) {
                invalidate();
            }
            return;
        }
        dragHelper.abort();
        surface.offsetLeftAndRight(-offset);
        if (bottomView != null && showMode == ShowMode.PullOut) {
            bottomView.offsetLeftAndRight(-offset);
        }
        offset = 0;
        dispatchStatus();
        invalidate();
    }

    private void dispatchStatus() {
        Status status = getOpenStatus();
        if (status == lastStatus) {
            return;
        }
        lastStatus = status;
        for (SimpleSwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (status == Status.Open) {
                listener.onOpen(this);
            } else if (status == Status.Close) {
                listener.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (bottomView == null || surface == null || surface == bottomView) {
            return;
        }
        surface.offsetLeftAndRight(offset);
        if (showMode == ShowMode.PullOut) {
            // The bottom view sits just right of the surface, out of sight while closed.
            bottomView.layout(surface.getRight(), bottomView.getTop(),
                    surface.getRight() + bottomView.getMeasuredWidth(), bottomView.getBottom());
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (bottomView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean dragging = dragHelper.shouldInterceptTouchEvent(ev);
        // A tap on the surface of an open row comes here instead of to the surface's children.
        return dragging || (clickToClose && getOpenStatus() != Status.Close
                && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && dragHelper.isViewUnder(getSurfaceView(), (int) ev.getX(), (int) ev.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (bottomView == null) {
            return super.onTouchEvent(ev);
        }
        // Until the move passes the touch slop the touch stays a tap or a long press.
        if (dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING
                && !dragHelper.shouldInterceptTouchEvent(ev)) {
            super.onTouchEvent(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && clickToClose
                    && getOpenStatus() != Status.Close) {
                close();
            }
            return true;
        }
        cancelLongPress();
        setPressed(false);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }
}
