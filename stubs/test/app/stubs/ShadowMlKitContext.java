// Stand-in for ML Kit's start-up provider, which Robolectric does not start from the manifest:
// MlKitContext is initialised on first use, from the registrars the manifest lists.
package app.stubs;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MlKitContext.class)
public class ShadowMlKitContext {
    @Implementation
    protected static MlKitContext getInstance() {
        // Never fails for want of start-up, where ML Kit's getInstance throws until it has been
        // initialised.
        return MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    }
}
