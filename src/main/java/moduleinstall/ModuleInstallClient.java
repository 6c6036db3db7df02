package moduleinstall;

import F3.l_2;

import com.google.android.gms.common.api.g_2;

public interface ModuleInstallClient {

    /**
     * Varargs lets callers pass zero, one or many APIs in a single call.
     */
    l_2 checkAvailability(g_2... apis);

    l_2 installModules(ModuleInstallRequest request);
}
