/*
 * Extends Clock.Tickable with an attempt to advance to a time through a visitor, and a seek to a
 * time.
 */
package app.query;

import app.model.Visitor;

public interface ClockListener extends Clock.Tickable {

    boolean tryAdvance(long time, Visitor visitor);
    void seekTo(long time);

}
