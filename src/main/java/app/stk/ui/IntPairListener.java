/*
 * Listener receiving two int values, named sstate and substate.
 */
package app.stk.ui;

public interface IntPairListener {

    void onResult(int sstate, int substate);
}
