package app.esim.list;

/**
 * What ProfileAdapter holds to reach the eSIM screen; the rows cast it to esim.ui.ActivityHolder.
 */
public interface ProfileItemListener {
}
