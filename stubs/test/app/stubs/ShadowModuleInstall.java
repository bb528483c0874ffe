// Stand-in for the Play services app's optional-module install, absent under Robolectric:
// ModuleInstall.getClient hands out StandInModuleInstallClient, fresh for each test.
package app.stubs;

import android.content.Context;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ModuleInstall.class)
public class ShadowModuleInstall {
    public static StandInModuleInstallClient client = new StandInModuleInstallClient();

    @Implementation
    protected static ModuleInstallClient getClient(Context context) {
        return client;
    }

    @Resetter
    public static void reset() {
        client = new StandInModuleInstallClient();
    }
}
