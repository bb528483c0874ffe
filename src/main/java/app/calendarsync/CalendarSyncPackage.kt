/*
 * Registers the native side with React Native: each createNativeModules call returns a new
 * CalendarSyncBackgroundModule bound to the given context, and the package adds no view managers.
 */
package app.calendarsync

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.belmetia.CalendarSyncBackgroundModule

class CalendarSyncPackage : ReactPackage {
    override fun createNativeModules(
        reactContext: ReactApplicationContext
    ): List<NativeModule> {
        return listOf(CalendarSyncBackgroundModule(reactContext))
    }

    override fun createViewManagers(
        reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> {
        return emptyList()
    }
}
