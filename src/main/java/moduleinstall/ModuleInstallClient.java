package moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;

/**
 * Offers two calls that each return a Play services Task: one checks whether optional APIs are
 * available and the other installs them.
 */
public interface ModuleInstallClient {

    Task checkAvailability(OptionalModuleApi... apis);

    Task installModules(ModuleInstallRequest request);
}
