// Stand-in for React Native's JS engine (Hermes, native) under Robolectric. Instead of loading the
// bundle on a new thread, the manager "boots" with no JavaScript: a bare bridge context, posted to
// the main thread, becomes its current context and is announced to its ReactInstanceEventListeners.
// Without a JS instance it has no native modules. React Native's Java side (HeadlessJsTaskContext)
// then runs on it; nothing runs in JS, so a root view is never handed to a JS app to render and
// stays React Native's empty root view.
package app.stubs;

import android.os.Handler;
import android.os.Looper;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ReactRoot;
import java.util.Collection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @RealObject private ReactInstanceManager manager;

    @Implementation
    protected void runCreateReactContextOnNewThread(
            @ClassName("com.facebook.react.ReactInstanceManager$ReactContextInitParams") Object initParams) {
        // This runs only when the test lets the main looper run, whereas React Native builds the
        // context on a background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            ReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication()) {
                @Override
                public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
                    return null;
                }
            };
            ReflectionHelpers.setField(manager, "mCurrentReactContext", context);
            Collection<ReactInstanceEventListener> listeners =
                    ReflectionHelpers.getField(manager, "mReactInstanceEventListeners");
            for (ReactInstanceEventListener listener : listeners.toArray(new ReactInstanceEventListener[0])) {
                listener.onReactContextInitialized(context);
            }
        });
    }

    /**
     * Does nothing, where React Native attaches the root view and starts its JS app.
     */
    @Implementation
    protected void attachRootViewToInstance(ReactRoot reactRoot) {
    }
}
