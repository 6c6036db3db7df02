/*
 * Abstract WeakReference base constructed with a null referent, so get returns null from the
 * start.
 */
package app.cache;

import java.lang.ref.WeakReference;

public abstract class WeakValueRef extends WeakReference {
    protected WeakValueRef() {
        super(null);
    }
}
