/*
 * Holds two mutable flags with getters; only pending has a setter, so enabled changes only through
 * its public field.
 */
package app.lifecycle;

public final class FlagHolder {
    public boolean enabled;
    public boolean pending;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isPending() {
        return this.pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }
}
