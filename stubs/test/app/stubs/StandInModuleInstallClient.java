// Stand-in for the Play services app's optional-module install, absent under Robolectric. Its tasks
// are complete at once; whether the modules are available or already installed, and the status
// updates the install request's listener gets, are set by a test's own calls.
package app.stubs;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StandInModuleInstallClient implements ModuleInstallClient {
    /** The answer of areModulesAvailable; null makes the check fail. */
    public Boolean modulesAvailable = false;
    /** Whether installModules answers "already installed" (session 0); null makes the request fail. */
    public Boolean alreadyInstalled = false;
    public InstallStatusListener listener;
    public int unregisterCalls;

    /** Sends the install request's listener an update with this ModuleInstallStatusUpdate.InstallState. */
    public void sendInstallState(int installState) {
        // Session 1 is the session installModules reports when the modules are not already
        // installed.
        listener.onInstallStatusUpdated(new ModuleInstallStatusUpdate(1, installState, null, null, 0));
    }

    private static <T> Task<T> answer(Boolean value, T result) {
        return value == null ? Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR)) : Tasks.forResult(result);
    }

    /**
     * The apis named are ignored: one preset answer covers any modules, where Play services checks
     * each one.
     */
    @Override
    public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        return answer(modulesAvailable, new ModuleAvailabilityResponse(Boolean.TRUE.equals(modulesAvailable), 0));
    }

    @Override
    public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        listener = request.getListener();
        return answer(alreadyInstalled, new ModuleInstallResponse(Boolean.TRUE.equals(alreadyInstalled) ? 0 : 1));
    }

    @Override
    public Task<Boolean> unregisterListener(InstallStatusListener installStatusListener) {
        // The listener is kept, so sendInstallState still reaches it, where Play services stops
        // sending updates once a listener is unregistered.
        unregisterCalls++;
        return Tasks.forResult(installStatusListener == listener);
    }

    /**
     * Like the three methods below, this throws instead of doing what Play services would.
     */
    @Override
    public Task<Void> deferredInstall(OptionalModuleApi... apis) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<ModuleInstallIntentResponse> getInstallModulesIntent(OptionalModuleApi... apis) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> releaseModules(OptionalModuleApi... apis) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        throw new UnsupportedOperationException();
    }
}
