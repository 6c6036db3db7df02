// Stand-in for SimpleSwipeListener of the swipe-layout library (com.daimajia.swipe), which no
// reachable repository serves: the two events app/esim/list listens to, fired by the stand-in
// SwipeLayout when its surface comes fully open or fully closed.
package com.daimajia.swipe;

public abstract class SimpleSwipeListener {

    public abstract void onOpen(SwipeLayout layout);

    public abstract void onClose(SwipeLayout layout);
}
