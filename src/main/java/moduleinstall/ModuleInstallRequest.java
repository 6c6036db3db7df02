package moduleinstall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import com.google.android.gms.common.api.g_2;

import l3.l_2;

public final class ModuleInstallRequest {

    public final List apis;
    public final Executor executor;

    /**
     * Rejects a null or empty API list. A listener is required only when an executor is given; a
     * null executor allows a null listener.
     */
    public ModuleInstallRequest(List apis, ModuleInstallListener listener,
            Executor executor, boolean filterByHasMultipleUsers, ModuleInstallOptions options) {
        l_2.l(apis, "APIs must not be null.");
        l_2.b(!apis.isEmpty(), "APIs must not be empty.");
        if (executor != null) {
            l_2.l(listener,
                    "Listener must not be null when listener executor is set.");
        }
        // The list is kept by reference, so later changes to it show through getApis.
        this.apis = apis;
        this.executor = executor;
    }

    public static ModuleInstallRequest.Builder newBuilder() {
        return new ModuleInstallRequest.Builder();
    }

    public List getApis() {
        return this.apis;
    }

    public ModuleInstallListener getListener() {
        return null;
    }

    public Executor getExecutor() {
        return executor;
    }

    public static class Builder {

        public final List apis = new ArrayList<>();
        public Executor executor;

        public ModuleInstallRequest.Builder addApi(g_2 api) {
            this.apis.add(api);
            return this;
        }

        /**
         * Builds from the builder's own list, so addApi must be called before build to pass the
         * non-empty check. Requests built from one builder share that list.
         */
        public ModuleInstallRequest build() {
            return new ModuleInstallRequest(
                    this.apis, null, executor, true, null);
        }
    }
}
