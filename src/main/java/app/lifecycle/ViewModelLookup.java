package app.lifecycle;

import androidx.lifecycle.ViewModel;

public interface ViewModelLookup {
    /**
     * Resolves a ViewModel by its string key.
     */
    ViewModel getViewModel(String key);
}
