// Stand-in for the device's keyguard, as Robolectric's ShadowKeyguardManager has it, but taking a null
// callback in requestDismissKeyguard as Android does (there is then nobody to tell the outcome), where
// the stock shadow calls it and fails. The PIN, PUK and STK screens ask so from their onCreate.
package system;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

@Implements(KeyguardManager.class)
public class KeyguardShadow extends ShadowKeyguardManager {
    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) super.requestDismissKeyguard(activity, callback);
    }
}
