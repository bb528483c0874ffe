/*
 * A ReactActivityDelegate whose isFabricEnabled answer comes from the constructor flag instead of
 * the base class default.
 */
package app.reactnative.fabric

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class FabricActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    private val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName) {
    override fun isFabricEnabled(): Boolean = fabricEnabled
}
