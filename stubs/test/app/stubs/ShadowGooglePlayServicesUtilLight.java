// Stand-in for the Play services app, absent under Robolectric (where the real check answers
// SERVICE_INVALID): every availability check answers the status a test sets, SUCCESS unless it sets
// another.
package app.stubs;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    public static int status = ConnectionResult.SUCCESS;

    /**
     * Both arguments are ignored, so no minApkVersion yields SERVICE_VERSION_UPDATE_REQUIRED here,
     * as the real check can.
     */
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return status;
    }

    @Resetter
    public static void reset() {
        status = ConnectionResult.SUCCESS;
    }
}
