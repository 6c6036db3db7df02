/*
 * Callback that receives the integer index of a clicked item.
 */
package app.esim.list;

public interface OnIndexClickListener {
    void onItemClick(int index);
}
