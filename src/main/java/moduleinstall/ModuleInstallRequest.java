/*
 * Holds the list of optional APIs to install and an optional executor, both checked in the
 * constructor; Builder collects APIs one at a time and then builds the request. The list must be
 * non-null and non-empty, so build fails if addApi was never called. A non-null executor also
 * requires a non-null listener.
 */
package moduleinstall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.zac;

public final class ModuleInstallRequest {

    public final List apis;
    public final Executor executor;

    public ModuleInstallRequest(List apis, InstallStatusListener listener,
            Executor executor, boolean filterByHasMultipleUsers, zac options) {
        // Preconditions throws NullPointerException for a null list and IllegalArgumentException
        // for an empty one.
        Preconditions.checkNotNull(apis, "APIs must not be null.");
        Preconditions.checkArgument(!apis.isEmpty(), "APIs must not be empty.");
        if (executor != null) {
            Preconditions.checkNotNull(listener,
                    "Listener must not be null when listener executor is set.");
        }
        // The list object is shared with the Builder, so APIs added after build also appear in
        // requests already built.
        this.apis = apis;
        this.executor = executor;
    }

    public static ModuleInstallRequest.Builder newBuilder() {
        return new ModuleInstallRequest.Builder();
    }

    public List getApis() {
        return this.apis;
    }

    public InstallStatusListener getListener() {
        return null;
    }

    public Executor getExecutor() {
        return executor;
    }

    public static class Builder {

        /**
         * This same final list is handed to every request that build creates.
         */
        public final List apis = new ArrayList<>();
        public Executor executor;

        public ModuleInstallRequest.Builder addApi(OptionalModuleApi api) {
            this.apis.add(api);
            return this;
        }

        public ModuleInstallRequest build() {
            return new ModuleInstallRequest(
                    this.apis, null, executor, true, null);
        }
    }
}
