package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Keeps the typed number across the dial pad's view re-creation; DialPadFragment writes every edit
 * here and restores its display from it.
 */
public class DialPadViewModel extends ViewModel {
    public final MutableLiveData<String> phoneNumber = new MutableLiveData<>("");
}
