/*
 * Holds the PUK activity as a PukInputListener and adds no methods of its own.
 */
package app.simcard.ui;

import app.stk.ui.PukInputListener;

import com.cmcc.travelerdialer.simcard.PukInputActivity;

/**
* PUK输入监听器
*/
public final class PukCallback implements PukInputListener {
    public final PukInputActivity activity;

    public PukCallback(PukInputActivity activity) {
        this.activity = activity;
    }
}
