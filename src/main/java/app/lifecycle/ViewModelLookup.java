package app.lifecycle;

import androidx.lifecycle.O_2;

public interface ViewModelLookup {
    /**
     * Resolves an O_2 by its string key.
     */
    O_2 getViewModel(String key);
}
