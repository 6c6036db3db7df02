package moduleinstall;

import android.content.Context;

import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.internal.zay;

public abstract class ModuleInstallClients {

    /**
     * Every call builds a new client around the given context; nothing is cached or shared.
     */
    public static ModuleInstallClient create(Context context) {
        return new zay(context);
    }
}
