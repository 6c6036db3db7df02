// Stand-in for the AMap SDK's MapView: the view that shows an AMap (see AMap for what the stand-in draws).
// The map reports itself loaded once the view is attached to a window after onCreate; it locates only
// between onResume and onPause.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final AMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedState) {
        post(map::loaded);
    }

    public void onResume() {
        resumed = true;
        map.updateLocating();
    }

    public void onPause() {
        resumed = false;
        map.updateLocating();
    }

    public void onDestroy() {
        onPause();
        map.setOnMapLoadedListener(null);
    }

    boolean isResumed() {
        return resumed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
        return true;
    }
}
