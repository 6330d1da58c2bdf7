/*
 * Adapts one stored object to many unrelated callback and wrapper interfaces, picking the role by
 * which constructor built the instance. Each constructor stores a `delegate` of one runtime type
 * and sets `kind`. Each interface method casts `delegate` back to the type it needs, so calling a
 * method that does not match the constructor used throws `ClassCastException`. The roles include
 * content-info wrapping, image-plane and image-proxy forwarding, web message conversion, animation
 * spec forwarding, profile install result logging, running a flow body, a depth-sorted node set,
 * camera feature group resolution and keyboard and focus helpers. The only state is `kind` and
 * `delegate`, both fixed at construction except that `delegate` stays writable.
 */
package app.bridge

import app.delegates.c2_2
import app.delegates.h1_2
import app.delegates.i1_2
import app.delegates.l1_2
import app.delegates.p_2
import app.delegates.v0_2
import app.delegates.w1_2
import app.delegates.x_2
import app.delegates.y_2
import android.content.ClipData
import android.content.Context
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.ContentInfo
import android.view.Surface
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JsPromptResult
import android.webkit.WebView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.d0_2
import androidx.core.view.e2_2
import androidx.core.view.u0_2
import androidx.core.view.v_2
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import b1.l0_2
import b1.m0_2
import b1.r_2
import b1.s_2
import cb.o_2
import com.getcapacitor.MessageHandler
import d3.f0_2
import d3.v1_2
import g0.a0_2
import g0.c1_2
import g0.d1_2
import g0.l2_2
import app.wrapper.q_2
import app.bridge.f_2
import app.bridge.k_2
import org.apache.cordova.i0_2
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.util.Objects
import java.util.concurrent.Executor
import kotlin.coroutines.coroutineContext

/**
 * Only `onFailure`, `onSuccess`, `toString`, `getNode` and the vector constructor branch on
 * `kind`. Every other method relies only on the cast of `delegate` succeeding.
 */
open class CompatWrapper : WebMessageListenerBoundaryInterface, h1_2, j0.c_2<Any?>, androidx.core.view.c_2,
    androidx.core.view.e_2, m0_2<b1.n_2>, b6.b_2, bb.e_2<Any?>, v_2, d1_2, g7.b_2<Any>, i0_2 {

    // Selects which of the wrapped behaviours this instance provides.
    @JvmField
    val kind: Int

    /**
     * The runtime type of this object is set by the constructor, and each method assumes the type
     * it casts to. Replacing it later with an object of a different type breaks every method that
     * casts it.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Stores both values as given with no check. The view constructor uses this form with kind 7
     * to wrap a `View` on older API levels.
     */
    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Sets kind 8. On API 30 (R) and above, the delegate is a `d0_2` built from the view and 7,
     * with its `R` field also pointed at the view. Below API 30 it is a nested kind-7 wrapper
     * holding the view.
     */
    constructor(view: View) {
        kind = 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = d0_2(view, 7)
            controller.R = view
            delegate = controller
        } else {
            delegate = CompatWrapper(view, 7)
        }
    }

    /**
     * Sets kind 15. The input is copied first, so later writes to the caller's array do not reach
     * the list. A null array yields an empty `z0.w_2` created with 16.
     */
    constructor(values: LongArray?) {
        kind = 15
        val list: z0.w_2
        if (values != null) {
            val copy = values.copyOf()
            list = z0.w_2(copy.size)
            val start = list.b
            if (start < 0) {
                a1.a_2.d("")
            }
            // Appends the copied values at the end of the list, growing its storage when needed.
            if (copy.size != 0) {
                // The storage must hold `start` existing elements plus every copied one. For
                // example, `start` 0 and 5 values give a required size of 5.
                val newSize = copy.size + start
                val content = list.a
                if (content.size < newSize) {
                    // Capacity grows to the larger of the needed size and 1.5 times the old
                    // capacity. For example, an old capacity of 4 and a needed size of 5 give
                    // 4*3/2 = 6 slots.
                    list.a = content.copyOf(Math.max(newSize, content.size * 3 / 2))
                }
                val target = list.a
                val end = list.b
                // Moves any elements from `start` up to `end` forward by the number of copied
                // values, opening a gap at `start` for the new block.
                if (start != end) {
                    target.copyInto(target, copy.size + start, start, end)
                }
                copy.copyInto(target, start, 0, copy.size)
                // The size field grows by the count appended, so a later append starts after these
                // values.
                list.b += copy.size
            }
        } else {
            list = z0.w_2(16)
        }
        delegate = list
    }

    /**
     * Sets kind 14. `m` later runs this block with a wrapped collector.
     */
    constructor(block: suspend (bb.f_2<Any?>) -> kotlin.Unit) {
        kind = 14
        delegate = block
    }

    /**
     * Sets kind 6. `a`, `getFlags`, `u`, `t` and `toString` read this `ContentInfo`.
     */
    constructor(info: ContentInfo) {
        kind = 6
        delegate = info
    }

    /**
     * Sets kind 5. The delegate built here is what `n`, `setExtras`, `setFlags` and `build` cast
     * to `ContentInfo.Builder`.
     */
    constructor(data: ClipData, flags: Int) {
        kind = 5
        delegate = a6.a_2.g(data, flags)
    }

    /**
     * For kind 12, builds an `x_2` around a nested wrapper. That wrapper is kind 9 over the
     * vector, or kind 10 when the vector is null. Any other kind needs a non-null vector, because
     * `!!` throws on null. It then builds one `s_2` per component. For example, a vector with
     * `b()` = 3 gives a 3-element array, and the nested kind-9 wrapper reaches this same branch.
     */
    constructor(vector: b1.n_2?, kind: Int) {
        this.kind = kind
        when (kind) {
            12 -> {
                l0_2.a
                val animations = if (vector != null) CompatWrapper(vector, 9) else CompatWrapper(10)
                delegate = x_2(animations)
            }
            else -> {
                val count = vector!!.b()
                val specs = arrayOfNulls<s_2>(count)
                for (index in 0 until count) {
                    specs[index] = s_2(vector.a(index))
                }
                delegate = specs
            }
        }
    }

    /**
     * Kind 17 builds the `v1_2` set used by `addNode`, `removeNode` and `toString`. Kind 29 leaves
     * `delegate` null. Any other kind, such as the 10 passed from the vector constructor, holds a
     * single `s_2` built from 0.01f, which `getNode` returns.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            17 -> delegate = v1_2(d3.l_2.a)
            29 -> {
            }
            else -> delegate = s_2(0.01f)
        }
    }

    private fun ignoreFailure(e: Throwable) {
    }

    /**
     * Searches depth-first over every include or exclude choice for `features` from `index`
     * onward. Including a feature is always tried first, so earlier features win. For example, [A,
     * B] is checked as {A,B}, then {A}, then {B}, then {}, and the first supported set is
     * returned. Up to 2^n groups may be checked. `delegate` must be the `a0_2` camera info.
     */
    fun resolveFeatureGroup(sessionConfig: l1_2, features: ArrayList<Any?>, index: Int, selected: List<Any?>): e0.e_2 {
        if (index >= features.size) {
            // The set plus the list gives a set, so a selected feature already present in `U`
            // appears once.
            val merged = (sessionConfig.U as Set<Any?>) + selected
            a0.e_2.j(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + merged + ", useCases = " + (sessionConfig.S as List<*>)
            )
            val cameraInfo = delegate as a0_2
            val featureGroup = c0.c_2(merged)
            // The first feature that `b` rejects makes the whole group unsupported, and the
            // remaining features are not checked.
            for (feature in merged) {
                if (!(feature as b0.a_2).b(sessionConfig, cameraInfo)) {
                    a0.e_2.j("CameraInfoInternal", "$feature is not supported.")
                    return e0.b_2.a
                }
            }
            // Only these two exception types count as an unsupported group. Any other exception
            // from `O` propagates to the caller.
            try {
                k6.a_2.O(cameraInfo, sessionConfig, featureGroup)
            } catch (e: IllegalArgumentException) {
                a0.e_2.l("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return e0.b_2.a
            } catch (e: k0.e_2) {
                a0.e_2.l("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return e0.b_2.a
            }
            return e0.a_2(c0.c_2(merged))
        }
        val next = index + 1
        // Takes the branch that includes `features[index]` and returns its result at once if it
        // resolved.
        val withCurrent = resolveFeatureGroup(sessionConfig, features, next, selected + features[index])
        if (withCurrent is e0.a_2) {
            return withCurrent
        }
        // Reached only when including the current feature found no supported group, so the search
        // retries without it.
        return resolveFeatureGroup(sessionConfig, features, next, selected)
    }

    /**
     * A confirmed prompt passes `value` to the page. Otherwise the prompt is cancelled and `value`
     * is ignored.
     */
    fun deliverPromptResult(value: String?, confirmed: Boolean) {
        val result = delegate as JsPromptResult
        if (confirmed) {
            result.confirm(value)
            return
        }
        result.cancel()
    }

    /**
     * Does nothing when the delegate view is null. The `!!` throws if the input method service
     * lookup returns null. It hides the keyboard for the view's window token with flags 0.
     */
    fun hideKeyboard() {
        val targetView = delegate as View?
        if (targetView != null) {
            val manager = targetView.context.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager?
            manager!!.hideSoftInputFromWindow(targetView.windowToken, 0)
        }
    }

    /**
     * Below API 27 (O_MR1) the call is skipped, and the delegate is not even cast.
     */
    fun notifyVisibilityChanged(view: View, flags: Int, visible: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            (delegate as AutofillManager).notifyViewVisibilityChanged(view, flags, visible)
        }
    }

    /**
     * An unattached node is first reported through `a3.a_2.b` with a message, then removal is
     * still attempted. Returns the set's own removal result.
     */
    fun removeNode(node: f0_2): Boolean {
        if (!node.B()) {
            a3.a_2.b("DepthSortedSet.remove called on an unattached node")
        }
        return (delegate as v1_2).remove(node)
    }

    /**
     * Chooses a view to act on. It uses the target itself after requesting focus when it is in
     * edit mode or is a text editor. Otherwise it uses the currently focused view in the
     * hierarchy, falling back to the `android.R.id.content` root. The `p_2` runnable is posted
     * only when that view's window has focus.
     */
    fun requestViewFocus() {
        val targetView = delegate as View?
        if (targetView != null) {
            var viewToFocus: View?
            viewToFocus = if (targetView.isInEditMode || targetView.onCheckIsTextEditor()) {
                targetView.requestFocus()
                targetView
            } else {
                targetView.rootView.findFocus()
            }
            if (viewToFocus == null) {
                viewToFocus = targetView.rootView.findViewById(android.R.id.content)
            }
            if (viewToFocus != null && viewToFocus.hasWindowFocus()) {
                viewToFocus.post(p_2(viewToFocus, 4))
            }
        }
    }

    override fun a(): ClipData {
        return (delegate as ContentInfo).clip
    }

    /**
     * Registers a `y_2` built from this wrapper and `listener` on the `a0.d_2` delegate, to run on
     * `executor`.
     */
    override fun b(listener: c1_2, executor: Executor) {
        (delegate as a0.d_2).b(y_2(this, listener, 15), executor)
    }

    /**
     * Builds the platform `ContentInfo`, wraps it in a new kind-6 wrapper, then in `f_2`.
     */
    override fun build(): androidx.core.view.f_2 {
        return androidx.core.view.f_2(CompatWrapper((delegate as ContentInfo.Builder).build()))
    }

    override fun c(): Int {
        return (delegate as Image.Plane).rowStride
    }

    override fun close() {
        (delegate as a0.d_2).close()
    }

    /**
     * The returned proxy goes through `wrapImageProxy`, so a null result stays null.
     */
    override fun d(): i1_2? {
        return wrapImageProxy((delegate as a0.d_2).d())
    }

    override fun e(): Int {
        return (delegate as a0.d_2).e()
    }

    override fun f(): ByteBuffer {
        return (delegate as Image.Plane).buffer
    }

    override fun g() {
        (delegate as a0.d_2).g()
    }

    /**
     * Each call creates a new `c2_2` from the `Context` held in the delegate's `s` field and two
     * new `f0_2`-family instances. Nothing is cached between calls.
     */
    override fun get(): Any {
        val context = (delegate as g7.c_2).s as Context
        val wallClock = f0.e_2(16)
        val monotonicClock = f0.e_2(15)
        return c2_2(context, wallClock, monotonicClock, 14)
    }

    override fun getFlags(): Int {
        return (delegate as ContentInfo).flags
    }

    override fun getHeight(): Int {
        return (delegate as a0.d_2).getHeight()
    }

    /**
     * Advertises exactly these two feature names, which `onPostMessage` relies on to receive
     * listener messages and array-buffer payloads.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    override fun getSurface(): Surface? {
        return (delegate as a0.d_2).getSurface()
    }

    override fun getWidth(): Int {
        return (delegate as a0.d_2).getWidth()
    }

    /**
     * `h`, `i`, `j` and `s` all forward unchanged to the `x_2` built by the kind-12 vector
     * constructor.
     */
    override fun h(initialValue: b1.n_2, targetValue: b1.n_2, initialVelocity: b1.n_2): Long {
        return (delegate as x_2).h(initialValue, targetValue, initialVelocity)
    }

    override fun i(playTime: Long, initialValue: b1.n_2, targetValue: b1.n_2, initialVelocity: b1.n_2): b1.n_2 {
        return (delegate as x_2).i(playTime, initialValue, targetValue, initialVelocity)
    }

    override fun j(playTime: Long, initialValue: b1.n_2, targetValue: b1.n_2, initialVelocity: b1.n_2): b1.n_2 {
        return (delegate as x_2).j(playTime, initialValue, targetValue, initialVelocity)
    }

    override fun k() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Maps a result code to its constant name, and an unknown code logs an empty message.
     * Missing-profile, I/O and parse codes log at error level with `data`, which must then be a
     * `Throwable` or null. Every code is finally stored as the receiver's result code.
     */
    override fun l(resultCode: Int, data: Any?) {
        val msg: String = when (resultCode) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (resultCode != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND && resultCode != ProfileInstaller.RESULT_IO_EXCEPTION &&
            resultCode != ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            Log.d("ProfileInstaller", msg)
        } else {
            Log.e("ProfileInstaller", msg, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * The `finally` releases the wrapped collector even when the block throws or its coroutine is
     * cancelled.
     */
    override suspend fun m(collector: bb.f_2<Any?>) {
        val safeCollector = o_2(collector, coroutineContext)
        try {
            (delegate as suspend (bb.f_2<Any?>) -> kotlin.Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    override fun n(uri: Uri?) {
        a6.a_2.t(delegate as ContentInfo.Builder, uri)
    }

    /**
     * Kinds 2 and 3 close their resource only on failure, because `onSuccess` leaves them open.
     * Other kinds ignore failure.
     */
    override fun onFailure(t: Throwable) {
        when (kind) {
            2 -> (delegate as i1_2).close()
            3 -> (delegate as v0_2).close()
            else -> {
            }
        }
    }

    /**
     * Turns the raw invocation handlers into boundary interfaces through `ib.b_2.e` and wraps each
     * port in a `q_2`. When `k_2.a.b()` holds, payload type 0 becomes a string message and type 1
     * an array-buffer message. Any other payload type yields null, and the message is dropped.
     * Otherwise the plain data string is used. The reply proxy is then obtained through
     * `getOrCreatePeer`, and the message goes to the `MessageHandler` in the delegate's `a` field.
     */
    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        val messageBoundary =
            ib.b_2.e(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = messageBoundary.getPorts()
        val portCompats = arrayOfNulls<q_2>(ports.size)
        for (i in ports.indices) {
            val port = q_2(15, false)
            port.Q = ib.b_2.e(WebMessagePortBoundaryInterface::class.java, ports[i]) as WebMessagePortBoundaryInterface
            portCompats[i] = port
        }
        val webMessageCompat: l6.b_2?
        if (k_2.a.b()) {
            val payloadBoundary = ib.b_2.e(
                WebMessagePayloadBoundaryInterface::class.java,
                messageBoundary.getMessagePayload()
            ) as WebMessagePayloadBoundaryInterface
            webMessageCompat = when (payloadBoundary.getType()) {
                0 -> l6.b_2(payloadBoundary.getAsString(), portCompats)
                1 -> l6.b_2(payloadBoundary.getAsArrayBuffer(), portCompats)
                else -> null
            }
        } else {
            webMessageCompat = l6.b_2(messageBoundary.getData(), portCompats)
        }
        if (webMessageCompat != null) {
            val replyProxyBoundary: IsomorphicObjectBoundaryInterface =
                ib.b_2.e(JsReplyProxyBoundaryInterface::class.java, replyProxy) as JsReplyProxyBoundaryInterface
            val replyProxyCompat = replyProxyBoundary.getOrCreatePeer(
                com.google.firebase.installations.b_2(replyProxyBoundary, 1)
            ) as f_2
            MessageHandler.a(
                (delegate as com.getcapacitor.k_2).a as MessageHandler,
                view,
                webMessageCompat,
                sourceOrigin,
                isMainFrame,
                replyProxyCompat
            )
        }
    }

    /**
     * Kinds other than 2 and 3 run the `o0.f_2` delegate when the result arrives, and the result
     * value itself is ignored.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            2 -> {
            }
            3 -> {
            }
            else -> (delegate as o0.f_2).run()
        }
    }

    override fun p() {
        (delegate as x_2).javaClass
    }

    override fun q(): Int {
        return (delegate as Image.Plane).pixelStride
    }

    /**
     * Applies insets only when they differ from the stored `d0`. `Objects.equals` handles a null
     * first value. The status-bar background flag `e0` is set when `insets.d()` is above 0.
     * Drawing is skipped only when that flag is off and there is no background. The layout is
     * requested again only on change, and the insets are returned as given.
     */
    override fun r(view: View, insets: e2_2): e2_2 {
        val layout = delegate as CoordinatorLayout
        if (!Objects.equals(layout.d0, insets)) {
            layout.d0 = insets
            val drawStatusBarBackground = insets.d() > 0
            layout.e0 = drawStatusBarBackground
            layout.setWillNotDraw(!drawStatusBarBackground && layout.background == null)
            if (!insets.a.o()) {
                val childCount = layout.childCount
                for (i in 0 until childCount) {
                    val child = layout.getChildAt(i)
                    u0_2.a
                    if (child.fitsSystemWindows) {
                        (child.layoutParams as e4.c_2).javaClass
                    }
                }
            }
            layout.requestLayout()
        }
        return insets
    }

    override fun s(initialValue: b1.n_2, targetValue: b1.n_2, initialVelocity: b1.n_2): b1.n_2 {
        return (delegate as x_2).s(initialValue, targetValue, initialVelocity)
    }

    override fun setExtras(extras: Bundle?) {
        a6.a_2.u(delegate as ContentInfo.Builder, extras)
    }

    override fun setFlags(flags: Int) {
        a6.a_2.s(delegate as ContentInfo.Builder, flags)
    }

    override fun t(): ContentInfo {
        return delegate as ContentInfo
    }

    /**
     * Kind 6 prints the wrapped `ContentInfo` inside a prefix. Kind 17 shows the node set, and
     * every other kind uses the default object text.
     */
    override fun toString(): String {
        return when (kind) {
            6 -> "ContentInfoCompat{" + (delegate as ContentInfo) + "}"
            17 -> (delegate as v1_2).toString()
            else -> super.toString()
        }
    }

    override fun u(): Int {
        return (delegate as ContentInfo).source
    }

    override fun v(): Int {
        return (delegate as a0.d_2).v()
    }

    override fun w(): i1_2? {
        return wrapImageProxy((delegate as a0.d_2).w())
    }

    /**
     * As in `removeNode`, an unattached node is reported before the add proceeds.
     */
    fun addNode(node: f0_2) {
        if (!node.B()) {
            a3.a_2.b("DepthSortedSet.add called on an unattached node")
        }
        (delegate as v1_2).add(node)
    }

    /**
     * Kind 9 indexes the per-component array, so an out-of-range index throws. Kind 10 returns the
     * same `s_2` for any index. Other kinds cast the whole delegate to `r_2`.
     */
    fun getNode(index: Int): r_2 {
        return when (kind) {
            9 -> (delegate as Array<s_2>)[index]
            10 -> delegate as s_2
            else -> delegate as r_2
        }
    }

    companion object {
        /**
         * A null proxy gives null. Otherwise the result wraps the proxy with a `Size` from its
         * current width and height, plus metadata built from `l2_2.b` and the value
         * `imageProxy.l().c()`.
         */
        @JvmStatic
        fun wrapImageProxy(imageProxy: i1_2?): w1_2? {
            if (imageProxy == null) {
                return null
            }
            val emptyTags = l2_2.b
            return w1_2(
                imageProxy, Size(imageProxy.getWidth(), imageProxy.getHeight()), k0.c_2(
                    s0.h_2(
                        null, emptyTags, imageProxy.l().c()
                    )
                )
            )
        }
    }
}
