/*
 * Keeps one Session and one int counter as program-wide static state.
 */
package app.config;

public abstract class AppSettings {
    public static Session session;
    public static int counter;
}
