/*
 * Gathers static one-line helpers that build platform objects, cast untyped values to platform
 * callback types, read a ComponentDialog's back-invocation dispatcher and write single fields on
 * Configuration and WindowManager.LayoutParams. The methods share no state and need no call order,
 * and each does one platform operation and returns its result directly.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.Configuration
import android.graphics.RenderNode
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/**
 * Most overloads share the name m, so the argument types alone choose which one runs.
 */
object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun m(
        string: String?,
        charSequence: CharSequence?,
        n: Int,
    ): NotificationChannel =
        NotificationChannel(string, charSequence, n)

    @JvmStatic
    public fun m(string: String?): RenderNode =
        RenderNode(string)

    @JvmStatic
    public fun m(
        n: Int,
        n2: Int,
        string: String?,
    ): MultiResolutionStreamInfo =
        MultiResolutionStreamInfo(n, n2, string)

    @JvmStatic
    public fun m(
        size: Size?,
        charSequence: Class<*>?,
    ): OutputConfiguration =
        OutputConfiguration(size, charSequence)

    /**
     * A null argument returns null, while a non-null object of another type throws
     * ClassCastException instead of returning null.
     */
    @JvmStatic
    public fun m(obj: Any?): WindowInsetsAnimationControlListener? =
        obj as WindowInsetsAnimationControlListener?

    @JvmStatic
    public fun m(): InspectionCompanion.UninitializedPropertyMapException =
        InspectionCompanion.UninitializedPropertyMapException()

    @JvmStatic
    public fun castToOnBackInvokedCallback(obj: Any?): OnBackInvokedCallback? =
        obj as OnBackInvokedCallback?

    @JvmStatic
    public fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher =
        componentDialog.onBackInvokedDispatcher

    @JvmStatic
    public fun doNothing() {
        // This is intentionally empty.
    }

    @JvmStatic
    public fun m(configuration: Configuration, n: Int) {
        // The value n is stored as given, with no range check here.
        configuration.colorMode = n
    }

    @JvmStatic
    public fun m(
        layoutParams: WindowManager.LayoutParams,
        n: Int,
    ) {
        // As with colorMode, n goes straight into the field without validation.
        layoutParams.layoutInDisplayCutoutMode = n
    }
}
