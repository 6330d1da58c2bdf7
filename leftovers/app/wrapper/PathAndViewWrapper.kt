package app.wrapper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.view.e1_2
import app.barcode.scan.BarcodeScanError
import app.delegates.ImageFrame
import appbar.ToolbarMenuClicker
import boundary.BoundaryReflection
import common.BitMatrix
import compat.VersionImpl
import decoder.BarcodeDecoder
import defaults.Defaults
import detector.AlignmentPattern
import detector.AlignmentPatternFinder
import detector.ResultPoint
import drawscope.DrawContext
import emoji.EditTextHelper
import emoji.TextViewHelper
import exceptions.NotFoundException
import flow.Flow
import flow.FlowCollector
import flow.ForwardingCollector
import flow.MutableStateFlow
import flow.SourceFlow
import flowinternal.NullSurrogate
import futures.AsyncFunction
import futures.FutureChain
import futures.Futures
import futures.ListFuture
import graphics.Color
import graphics.throwIllegalArgumentException
import java.util.concurrent.atomic.AtomicBoolean
import math.MathUtils
import menu.CascadingMenuInfo
import menu.CascadingMenuPopup
import menu.MenuBuilder
import menu.MenuBuilderCallback
import menu.MenuItemImpl
import menu.MenuPresenterCallback
import menu.SubMenuBuilder
import node.currentValueOf
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import pager.PageChangeListener
import ripple.LocalContentColor
import ripple.LocalRippleConfiguration
import ripple.RippleConfiguration
import ripple.RippleNode
import ripple.StaticColor
import scanner.BarcodeResultFilter
import scanner.ScanErrorCallback
import scanner.ScanResultAdapter
import splash.SplashScreenImpl31
import util.Preconditions
import vector.PowerTables
import widget.ActionMenuPresenter
import widget.MenuItemHoverListener
import widget.ToolbarMenuItemClickListener
import widget.WebViewFactory

/**
 * Holds one delegate in [target], picked by [kind], and forwards each interface call to it.
 * [parsePathData] uses [target] as its growable float buffer.
 */
class PathAndViewWrapper : Flow, CallbackToFutureAdapter.Resolver<Any?>, AsyncFunction, MenuItemHoverListener,
    MenuPresenterCallback, MenuBuilderCallback, WebViewFactory, DataStore, PageChangeListener {
    /**
     * Selects the role of this wrapper. Several methods branch on it: attachCompleter treats 2 as
     * FutureChain and anything else as ListFuture, currentSize treats 17 as RippleNode and
     * anything else as StaticColor, and decodeBarcode treats 25 as the image-based decoder and
     * anything else as the pixel-based one. Each constructor except the (value, kind) and (kind,
     * flag) ones fixes it.
     */
    val kind: Int
    /**
     * The single delegate. Every forwarding method casts it to the type it needs, so calling a
     * method that does not match the stored object throws ClassCastException. parsePathData swaps
     * this for a larger FloatArray when its buffer fills.
     */
    var target: Any? = null

    /**
     * Leaves target null, so a delegate must be assigned before any forwarding method is used.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Wraps an already-built delegate under any kind, so the caller must keep kind and the
     * delegate's type consistent with the methods it will call.
     */
    constructor(value: Any?, kind: Int) {
        this.kind = kind
        target = value
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 7 stores Defaults.INITIAL and kind 28 stores a VersionImpl chosen by SDK level.
        // Every other kind gets a MutableStateFlow seeded with UnInitialized, which getState and
        // setState expect; setState always overwrites UnInitialized with the first state it
        // receives.
        target = when (kind) {
            7 -> Defaults.INITIAL
            // On API 28 (P) and later the delegate is VersionImpl(2); on earlier releases it is
            // VersionImpl(3).
            28 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) VersionImpl(2) else VersionImpl(3)
            else -> MutableStateFlow(UnInitialized)
        }
    }

    constructor(value: Boolean) {
        kind = 13
        // Kind 13 holds an AtomicBoolean that starts with the given value.
        target = AtomicBoolean(value)
    }

    constructor(context: Activity) {
        kind = 22
        // On API 31 (S) and later the SplashScreenImpl31 subclass is used; older releases get the
        // base class, built from the same Activity.
        val impl: android.support.v4.media.e_2 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SplashScreenImpl31(context) else android.support.v4.media.e_2(context)
        target = impl.apply {
            // h() is called once on the chosen instance before it is stored, so callers receive it
            // in that state.
            h()
        }
    }

    constructor(view: TextView) {
        kind = 24
        // Kind 24 wraps the TextView in a TextViewHelper; the EditText constructor below uses kind
        // 23 and EditTextHelper.
        target = TextViewHelper(view)
    }

    constructor(view: EditText) {
        kind = 23
        target = EditTextHelper(view)
    }

    override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? =
        (target as DataStore).updateData { transform(it) }

    /**
     * The delegate function runs synchronously on the calling thread and its result is wrapped in
     * an already completed future. If the function throws, the exception leaves apply directly
     * rather than becoming a failed future.
     */
    override fun apply(input: Any?) = Futures.immediateFuture((target as arch.Function).apply(input))

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        // Closing a submenu first closes the root of its parent menu with false, and only then
        // notifies the presenter's callback. A plain MenuBuilder skips that step.
        when (menu) {
            is SubMenuBuilder -> menu.parentMenu.getRootMenu().close(false)
        }
        (target as ActionMenuPresenter).callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        val presenter = target as ActionMenuPresenter
        // The presenter's own top-level menu is never reported as an opened submenu. For other
        // menus the cast below throws if the menu is not a SubMenuBuilder.
        if (subMenu === presenter.menu) return false
        // Fails fast when the submenu carries no item
        (subMenu as SubMenuBuilder).item!!
        // Without a presenter callback the submenu open is reported as not handled.
        return presenter.callback?.onOpenSubMenu(subMenu) ?: false
    }

    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface =
        BoundaryReflection.castToSuppLibClass(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        ) as WebViewProviderBoundaryInterface

    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) {
        // Cancels only the delayed work that onItemHoverEnter posted with this menu as its token.
        // Pending posts for other menus stay queued.
        with(target as CascadingMenuPopup) { submenuHandler.removeCallbacksAndMessages(menu) }
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        (target as ActionMenuView).n0?.onMenuModeChange(menu)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        // Returns false at once when the view's s0 is null; otherwise s0 must be a
        // ToolbarMenuItemClickListener or the cast throws.
        val listener = (target as ActionMenuView).s0 ?: return false
        val toolbar: Toolbar = (listener as ToolbarMenuItemClickListener).toolbar
        // The checks short-circuit: toolbar.y0.a(item) is tried first. Only when it returns false,
        // and toolbar.A0 is non-null, is the action bar window callback asked with
        // FEATURE_OPTIONS_PANEL. A null A0 yields false.
        return toolbar.y0.a(item) || (toolbar.A0?.let {
            (it as ToolbarMenuClicker).actionBar.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        } ?: false)
    }

    /**
     * Binds the resolver's completer to the delegate future; the returned string is only a
     * descriptive tag.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? = when (kind) {
        2 ->
            (target as FutureChain).run {
                // Attaching a second completer fails this check, so each FutureChain can be
                // resolved through exactly one completer.
                Preconditions.checkState(this.completer == null, "The result can only set once!")
                this.completer = completer
                "FutureChain[$this]"
            }
        else ->
            (target as ListFuture).run {
                // Same single-completer rule for ListFuture. The tag here is formatted from this
                // wrapper, not from the future.
                Preconditions.checkState(this.completer == null, "The result can only set once!")
                this.completer = completer
                "ListFuture[${this@PathAndViewWrapper}]"
            }
    }

    override val data: Flow
        get() = (target as DataStore).data

    override fun getStatics(): StaticsBoundaryInterface =
        BoundaryReflection.castToSuppLibClass(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface

    override fun getSupportedFeatures(): Array<String> =
        (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures

    /**
     * All three page callbacks are empty, so page events reaching this wrapper have no effect.
     */
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrolled(position: Int, offset: Float) {}

    /**
     * Averages two black-white-black run measurements taken in opposite directions between two
     * points. Example: runs of 70 and 84 pixels give (70 + 84) / 14 = 11. If one run is NaN the
     * other alone is divided by 7, and if both are NaN the result is NaN. target must be a
     * BitMatrix.
     */
    fun calculateModuleSizeOneWay(pattern: ResultPoint, otherPattern: ResultPoint): Float {
        val fromX = pattern.x.toInt()
        val fromY = pattern.y.toInt()
        val toX = otherPattern.x.toInt()
        val toY = otherPattern.y.toInt()
        val moduleSizeEst1 = sizeOfBlackWhiteBlackRunBothWays(fromX, fromY, toX, toY)
        // The second measurement starts from the other pattern's x at toY and heads back toward
        // the first pattern's x at fromY, so the two runs cover the line from both ends.
        val moduleSizeEst2 = sizeOfBlackWhiteBlackRunBothWays(otherPattern.x.toInt(), toY, pattern.x.toInt(), fromY)
        if (moduleSizeEst1.isNaN()) {
            return moduleSizeEst2 / 7.0f
        }
        if (moduleSizeEst2.isNaN()) {
            return moduleSizeEst1 / 7.0f
        }
        return (moduleSizeEst1 + moduleSizeEst2) / 14.0f
    }

    override suspend fun collect(collector: FlowCollector) {
        (target as SourceFlow).collect(ForwardingCollector(collector, 2))
    }

    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuItemImpl) {
        (target as CascadingMenuPopup).run {
            // Every pending submenu post is cancelled, whatever its menu, before a new one may be
            // scheduled, so at most one delayed post from here is pending after this call.
            submenuHandler.removeCallbacksAndMessages(null)
            val menus = showingMenus
            // Locates the hovered menu among the popup's showing menus by identity. If it is not
            // shown, nothing is posted.
            val index = menus.indexOfFirst { (it as CascadingMenuInfo).menu === menu }
            if (index != -1) {
                // Posts an e1_2 built from this wrapper, the next shown menu's info (null when the
                // hovered menu is the last one), the item and the menu. It runs 200 ms later and
                // uses the menu as its token, so onItemHoverExit can cancel it.
                submenuHandler.postAtTime(
                    e1_2(this@PathAndViewWrapper, menus.getOrNull(index + 1) as CascadingMenuInfo?, item, menu),
                    menu, SystemClock.uptimeMillis() + 200L
                )
            }
        }
    }

    companion object {
        /**
         * Parses SVG-like path data into path nodes; the float buffer is kept in [buffer]'s target
         * and replaced by a larger one when it fills up.
         */
        @JvmStatic
        fun parsePathData(buffer: PathAndViewWrapper, pathData: String): ArrayList<Any> {
            // Collects path nodes in source order; 'z'/'Z' adds one Close node and other commands
            // add one node per complete argument group.
            val list = ArrayList<Any>()
            // length is shrunk past trailing characters at or below ' ' and i is moved past
            // leading ones. All scanning, including nextFloat, stops at this trimmed length.
            var length = pathData.length
            var i = 0
            while (i < length && pathData[i] <= ' ') i++
            while (length > i && pathData[length - 1] <= ' ') length--

            fun pack(index: Int, value: Float): Long =
                (index.toLong() shl 32) or (value.toRawBits().toLong() and 0xFFFFFFFFL)

            // Parses the number at [start]; the result holds the end index in its upper 32 bits
            // and the float bits (NaN when there is no number) in its lower 32 bits.
            fun nextFloat(start: Int): Long {
                // At the end of the input the position is returned unchanged with NaN, which makes
                // the caller's argument loop stop.
                if (start == length) return pack(start, Float.NaN)
                var c = pathData[start]
                // Only '-' is taken as a sign. A leading '+' leaves zero digits, so it yields NaN
                // and ends the current command's argument list.
                val negative = c == '-'
                var digitsStart = start
                if (negative) {
                    digitsStart = start + 1
                    if (digitsStart == length) return pack(digitsStart, Float.NaN)
                    c = pathData[digitsStart]
                    // "-" followed by anything other than a digit or '.' is not a number; NaN is
                    // returned with the position just after the '-'.
                    if (c !in '0'..'9' && c != '.') return pack(digitsStart, Float.NaN)
                }
                val fullLength = pathData.length
                var significand = 0L
                var integerEnd = digitsStart
                // Integer digits accumulate into significand, and leading zeros count toward
                // digitCount, which the 19-digit check below corrects for.
                while (integerEnd != length && c in '0'..'9') {
                    significand = significand * 10 + (c.code - 48)
                    integerEnd++
                    c = if (integerEnd < fullLength) pathData[integerEnd] else '\u0000'
                }
                var digitCount = integerEnd - digitsStart
                var end: Int
                val fractionStart: Int
                var exponent: Int
                // Fraction digits are appended to the same significand. Example: "12.50" gives
                // significand 1250, exponent -2 and digitCount 4.
                if (integerEnd != length && c == '.') {
                    fractionStart = integerEnd + 1
                    end = fractionStart
                    // Reads four digits at once while four characters are left
                    while (length - end >= 4) {
                        // Packs four UTF-16 characters into four 16-bit lanes of one Long so they
                        // can be checked and converted together.
                        val raw = pathData[end].code.toLong() or
                                (pathData[end + 1].code.toLong() shl 16) or
                                (pathData[end + 2].code.toLong() shl 32) or
                                (pathData[end + 3].code.toLong() shl 48)
                        val subRaw = raw - 13511005043687472L
                        // fourDigits is -1 when the lane check finds a non-digit; the block loop
                        // then stops and the single-digit loop below finishes the fraction.
                        val fourDigits = if ((((raw + 19703549022044230L) or subRaw) and 0x7f007f007f007fL.inv()) != 0L) {
                            -1
                        } else {
                            ((subRaw * 281475406208040961L) ushr 48).toInt()
                        }
                        if (fourDigits < 0) break
                        // Appends the four decimal digits in one step, e.g. significand 12
                        // followed by "3456" becomes 123456.
                        significand = significand * 10000 + fourDigits
                        end += 4
                    }
                    // c is re-read here because the block loop advanced end without updating it.
                    c = if (end < fullLength) pathData[end] else '\u0000'
                    while (end != length && c in '0'..'9') {
                        significand = significand * 10 + (c.code - 48)
                        end++
                        c = if (end < fullLength) pathData[end] else '\u0000'
                    }
                    // exponent becomes minus the number of fraction digits, and subtracting it
                    // adds those digits to digitCount.
                    exponent = fractionStart - end
                    digitCount -= exponent
                } else {
                    end = integerEnd
                    fractionStart = end
                    exponent = 0
                }
                // Input such as "." or "-." has no digits at all and yields NaN, with the position
                // after the '.'.
                if (digitCount == 0) return pack(end, Float.NaN)

                var numberEnd: Int
                val explicitExponent: Int
                // OR-ing 0x20 accepts both 'e' and 'E'. Example: "1.5e-3" reaches here with
                // significand 15 and exponent -1, and leaves with exponent -4.
                if ((c.code or 0x20) == 'e'.code) {
                    numberEnd = end + 1
                    val sign = if (numberEnd < fullLength) pathData[numberEnd] else '\u0000'
                    val negativeExponent = sign == '-'
                    if (negativeExponent || sign == '+') {
                        numberEnd = end + 2
                    }
                    var digit = pathData[numberEnd].code
                    var parsedExponent = 0
                    while (numberEnd != length) {
                        digit -= 48
                        if (digit !in 0..9) break
                        // Exponent digits stop accumulating once the value reaches 1024, so a very
                        // long exponent cannot overflow the Int; such values end up in the slow
                        // toFloat path.
                        if (parsedExponent < 1024) {
                            parsedExponent = parsedExponent * 10 + digit
                        }
                        numberEnd++
                        digit = if (numberEnd < fullLength) pathData[numberEnd].code else 0
                    }
                    // The sign is applied after all digits are read; the exponent is then merged
                    // with the fraction's negative exponent.
                    if (negativeExponent) parsedExponent = -parsedExponent
                    explicitExponent = parsedExponent
                    exponent += explicitExponent
                } else {
                    numberEnd = end
                    explicitExponent = 0
                }

                // More than 19 significant digits: keep only the first ones and move the rest into the exponent
                var truncated = false
                // More than 19 digits may not fit in the Long significand. Leading zeros and '.'
                // are first discounted because they add no precision.
                if (digitCount > 19) {
                    var leading = pathData[digitsStart]
                    var position = digitsStart
                    while (numberEnd != length && (leading == '0' || leading == '.')) {
                        if (leading == '0') digitCount--
                        position++
                        leading = if (position < fullLength) pathData[position] else '\u0000'
                    }
                    // Still too many digits: the significand is rebuilt from the integer digits,
                    // then the fraction digits, stopping once it reaches 10^18. The exponent then
                    // counts the skipped digits plus the explicit exponent.
                    if (digitCount > 19) {
                        var digit = pathData[digitsStart].code
                        var index = digitsStart
                        significand = 0L
                        while (index != integerEnd && java.lang.Long.compareUnsigned(significand, 1000000000000000000L) < 0) {
                            digit -= 48
                            significand = significand * 10 + digit
                            index++
                            digit = if (index < fullLength) pathData[index].code else 0
                        }
                        if (java.lang.Long.compareUnsigned(significand, 1000000000000000000L) >= 0) {
                            exponent = integerEnd - index + explicitExponent
                        } else {
                            digit = pathData[fractionStart].code
                            index = fractionStart
                            while (index != end && java.lang.Long.compareUnsigned(significand, 1000000000000000000L) < 0) {
                                digit -= 48
                                significand = significand * 10 + digit
                                index++
                                digit = if (index < fullLength) pathData[index].code else 0
                            }
                            exponent = fractionStart - index + explicitExponent
                        }
                        // A truncated significand is no longer exact, so this flag keeps the
                        // number off the single multiply-or-divide fast path.
                        truncated = true
                    }
                }

                val value: Float
                // Fast path: a small exponent and a significand no larger than 16777216, so the
                // significand converts to Float exactly. Example: "12.5" gives significand 125 and
                // exponent -1, so 125 is divided by FLOAT_10_POW[1].
                if (-10 <= exponent && exponent < 11 && !truncated &&
                    java.lang.Long.compareUnsigned(significand, 16777216L) <= 0
                ) {
                    var result = significand.toFloat()
                    result = if (exponent < 0) {
                        result / PowerTables.FLOAT_10_POW[-exponent]
                    } else {
                        result * PowerTables.FLOAT_10_POW[exponent]
                    }
                    if (negative) result = -result
                    value = result
                } else if (significand == 0L) {
                    value = if (negative) -0.0f else 0.0f
                } else if (-126 <= exponent && exponent < 128) {
                    val pow10 = PowerTables.DOUBLE_10_POW_HIPREC[exponent + 325]
                    // significand is non-zero here because the zero case was taken above, so the
                    // shift always puts its highest set bit at bit 63.
                    val shift = java.lang.Long.numberOfLeadingZeros(significand)
                    val shifted = significand shl shift
                    val low = shifted and 0xFFFFFFFFL
                    val high = shifted ushr 32
                    val powLow = pow10 and 0xFFFFFFFFL
                    val powHigh = pow10 ushr 32
                    val cross = powHigh * low
                    val product = high * powHigh +
                            ((high * powLow + ((low * powLow) ushr 32) + (cross and 0xFFFFFFFFL)) ushr 32) +
                            (cross ushr 32)
                    // The product's top bit decides whether the mantissa is shifted right by 9 or
                    // by 10, and the normalizing exponent is corrected by the same choice.
                    val overshot = (product ushr 63).toInt()
                    val mantissa = product ushr (overshot + 9)
                    var normExponent = shift + (overshot xor 1)
                    val lowBits = product and 0x1FFL
                    // When the nine discarded bits are all ones, or all zeros with the mantissa's
                    // low bits equal to 01, rounding cannot be decided from this product. Those
                    // cases go to String.toFloat below.
                    if (lowBits != 511L && (lowBits != 0L || (3L and mantissa) != 1L)) {
                        // Adding one and dropping the extra low bit rounds the mantissa. A carry
                        // up to 9007199254740992 resets it to 4503599627370496 and shifts the
                        // exponent by one.
                        var rounded = (mantissa + 1L) ushr 1
                        if (rounded >= 9007199254740992L) {
                            normExponent--
                            rounded = 4503599627370496L
                        }
                        // Clears bit 52, the implicit leading one, so only the stored fraction
                        // bits go into the double.
                        val fraction = rounded and 0x10000000000000L.inv()
                        val biasedExponent = ((exponent * 217706L) shr 16) + 1024 + 63 - normExponent
                        // Only biased exponents in 1..2046 form a normal double here; anything
                        // else is parsed from the source text instead.
                        if (biasedExponent >= 1L && biasedExponent <= 2046L) {
                            val sign = if (negative) Long.MIN_VALUE else 0L
                            // Long.MIN_VALUE supplies the sign bit. The double is assembled from
                            // raw bits and then narrowed to Float.
                            value = Double.fromBits((biasedExponent shl 52) or fraction or sign).toFloat()
                        } else {
                            // The slow fallbacks parse exactly the characters from start to
                            // numberEnd, so the sign and exponent are included and the result
                            // matches String.toFloat.
                            value = pathData.substring(start, numberEnd).toFloat()
                        }
                    } else {
                        value = pathData.substring(start, numberEnd).toFloat()
                    }
                } else {
                    value = pathData.substring(start, numberEnd).toFloat()
                }
                // Returns the end position together with the value's bits; the caller continues
                // scanning from that position.
                return pack(numberEnd, value)
            }

            // Number of floats stored for the current command. It is reset for each command that
            // takes arguments.
            var count = 0
            while (i < length) {
                var command = '\u0000'
                var next = i
                // Skips ahead to the next command letter ('e' belongs to numbers)
                while (true) {
                    next = i + 1
                    command = pathData[i]
                    val lower = command.code or 0x20
                    if (lower in 'a'.code..'z'.code && lower != 'e'.code) break
                    if (next >= length) {
                        command = '\u0000'
                        break
                    }
                    i = next
                }
                if (command == '\u0000') {
                    i = next
                    continue
                }
                // 'z' and 'Z' take no arguments, so no numbers are read after them.
                if ((command.code or 0x20) != 'z'.code) {
                    count = 0
                    while (true) {
                        // Whitespace before a number is skipped. Commas are consumed only directly
                        // after a number, by the loop below.
                        if (next < length && pathData[next] <= ' ') {
                            next++
                            continue
                        }
                        // The end position from the packed result is kept even for NaN. For a
                        // command letter that position is unchanged, so the letter becomes the
                        // next command. Example: "M10,20L30 40" stores 10 and 20 for M and stops
                        // at 'L'.
                        val packed = nextFloat(next)
                        next = (packed ushr 32).toInt()
                        val value = Float.fromBits((packed and 0xFFFFFFFFL).toInt())
                        if (!value.isNaN()) {
                            // Precondition: buffer.target must already be a FloatArray of at least
                            // one element, because the first value is written before any growth
                            // happens.
                            val values = buffer.target as FloatArray
                            values[count++] = value
                            // Doubling as soon as the array is full keeps one free slot for the
                            // next write. Example: a 4-slot array grows to 8 when the fourth value
                            // is stored.
                            if (count >= values.size) {
                                val grown = FloatArray(count * 2)
                                buffer.target = grown
                                System.arraycopy(values, 0, grown, 0, values.size)
                            }
                        }
                        while (next < length && pathData[next] == ',') {
                            next++
                        }
                        if (next >= length || value.isNaN()) {
                            break
                        }
                    }
                }
                i = next

                // Re-read because the buffer may have been replaced while the arguments were read.
                val values = buffer.target as FloatArray
                // Arguments are consumed in fixed-size groups and any incomplete remainder is
                // dropped, e.g. "L 1 2 3" gives one LineTo. Each lowercase letter produces
                // relative nodes.
                when (command) {
                    'z', 'Z' -> list.add(vector.Close)
                    'm' -> {
                        // The first pair of m/M is the move; each further pair becomes a line of
                        // the same relativity, e.g. "M0 0 5 5" gives MoveTo then LineTo.
                        val last = count - 2
                        if (last >= 0) {
                            list.add(vector.RelativeMoveTo(values[0], values[1]))
                            for (k in 2..last step 2) {
                                list.add(vector.RelativeLineTo(values[k], values[k + 1]))
                            }
                        }
                    }
                    'M' -> {
                        val last = count - 2
                        if (last >= 0) {
                            list.add(vector.MoveTo(values[0], values[1]))
                            for (k in 2..last step 2) {
                                list.add(vector.LineTo(values[k], values[k + 1]))
                            }
                        }
                    }
                    't' -> {
                        for (k in 0..count - 2 step 2) {
                            list.add(vector.RelativeReflectiveQuadTo(values[k], values[k + 1]))
                        }
                    }
                    'T' -> {
                        for (k in 0..count - 2 step 2) {
                            list.add(vector.ReflectiveQuadTo(values[k], values[k + 1]))
                        }
                    }
                    'l' -> {
                        for (k in 0..count - 2 step 2) {
                            list.add(vector.RelativeLineTo(values[k], values[k + 1]))
                        }
                    }
                    'L' -> {
                        for (k in 0..count - 2 step 2) {
                            list.add(vector.LineTo(values[k], values[k + 1]))
                        }
                    }
                    'h' -> {
                        for (k in 0..count - 1) {
                            list.add(vector.RelativeHorizontalTo(values[k]))
                        }
                    }
                    'H' -> {
                        for (k in 0..count - 1) {
                            list.add(vector.HorizontalTo(values[k]))
                        }
                    }
                    'v' -> {
                        for (k in 0..count - 1) {
                            list.add(vector.RelativeVerticalTo(values[k]))
                        }
                    }
                    'V' -> {
                        for (k in 0..count - 1) {
                            list.add(vector.VerticalTo(values[k]))
                        }
                    }
                    'c' -> {
                        for (k in 0..count - 6 step 6) {
                            list.add(vector.RelativeCurveTo(values[k], values[k + 1], values[k + 2], values[k + 3], values[k + 4], values[k + 5]))
                        }
                    }
                    'C' -> {
                        for (k in 0..count - 6 step 6) {
                            list.add(vector.CurveTo(values[k], values[k + 1], values[k + 2], values[k + 3], values[k + 4], values[k + 5]))
                        }
                    }
                    's' -> {
                        for (k in 0..count - 4 step 4) {
                            list.add(vector.RelativeReflectiveCurveTo(values[k], values[k + 1], values[k + 2], values[k + 3]))
                        }
                    }
                    'S' -> {
                        for (k in 0..count - 4 step 4) {
                            list.add(vector.ReflectiveCurveTo(values[k], values[k + 1], values[k + 2], values[k + 3]))
                        }
                    }
                    'q' -> {
                        for (k in 0..count - 4 step 4) {
                            list.add(vector.RelativeQuadTo(values[k], values[k + 1], values[k + 2], values[k + 3]))
                        }
                    }
                    'Q' -> {
                        for (k in 0..count - 4 step 4) {
                            list.add(vector.QuadTo(values[k], values[k + 1], values[k + 2], values[k + 3]))
                        }
                    }
                    'a' -> {
                        for (k in 0..count - 7 step 7) {
                            // Values 3 and 4 become the two arc flags: any value other than 0.0f
                            // counts as true.
                            list.add(vector.RelativeArcTo(values[k], values[k + 1], values[k + 2], values[k + 3].compareTo(0.0f) != 0, values[k + 4].compareTo(0.0f) != 0, values[k + 5], values[k + 6]))
                        }
                    }
                    'A' -> {
                        for (k in 0..count - 7 step 7) {
                            list.add(vector.ArcTo(values[k], values[k + 1], values[k + 2], values[k + 3].compareTo(0.0f) != 0, values[k + 4].compareTo(0.0f) != 0, values[k + 5], values[k + 6]))
                        }
                    }
                    else -> throw IllegalArgumentException("Unknown command for: $command")
                }
            }
            return list
        }
    }

    /**
     * Searches a square window of half-width allowanceFactor × module size around the estimated
     * position. Example: module size 4 and factor 4 give allowance 16; with estAlignmentX 10 the
     * window starts at 0 and is 26 wide. target must be a BitMatrix.
     */
    @Throws(NotFoundException::class)
    fun findAlignmentInRegion(overallEstModuleSize: Float, estAlignmentX: Int, estAlignmentY: Int, allowanceFactor: Float): AlignmentPattern {
        // Look for an alignment pattern (3 modules in size) around where it should be
        val allowance = (allowanceFactor * overallEstModuleSize).toInt()
        val alignmentAreaLeftX: Int = Math.max(0, estAlignmentX - allowance)
        val image = target as BitMatrix
        val alignmentAreaWidth = Math.min(image.width - 1, estAlignmentX + allowance) - alignmentAreaLeftX
        val minimumSize = 3.0f * overallEstModuleSize
        // A window narrower or shorter than three module sizes cannot contain the pattern, so the
        // search fails at once.
        if (alignmentAreaWidth.toFloat() < minimumSize) {
            throw NotFoundException.getNotFoundInstance()
        }

        val alignmentAreaTopY: Int = Math.max(0, estAlignmentY - allowance)
        val alignmentAreaHeight = Math.min(image.height - 1, estAlignmentY + allowance) - alignmentAreaTopY
        if (alignmentAreaHeight.toFloat() < minimumSize) {
            throw NotFoundException.getNotFoundInstance()
        }

        val finder = AlignmentPatternFinder(image, alignmentAreaLeftX, alignmentAreaTopY,
            alignmentAreaWidth, alignmentAreaHeight, overallEstModuleSize)
        val startX = finder.startX
        val maxJ = finder.width + startX
        val height = finder.height
        val middleRow = height / 2 + finder.startY

        // Lengths of the current white, black and white runs along the row, indexed by
        // currentState.
        val stateCount = IntArray(3)

        // Rows are visited middle first and then alternately outward: offsets 0, -1, +1, -2, +2
        // and so on.
        for (iGen in 0 until height) {
            // Search from middle outwards
            val y = middleRow + if (iGen and 0x01 == 0) (iGen + 1) / 2 else -((iGen + 1) / 2)
            stateCount[0] = 0
            stateCount[1] = 0
            stateCount[2] = 0
            var x = startX
            // Burn off leading white pixels before anything else; if we start in the middle of
            // a white run, it doesn't make sense to count its length, since we don't know if the
            // white run continued to the left of the start point
            while (x < maxJ && !image.get(x, y)) {
                x++
            }

            // Because leading white is burned off, the first pixel seen is black, and state 0 is
            // skipped with stateCount[0] left at 0.
            var currentState = 0
            while (x < maxJ) {
                if (image.get(x, y)) {
                    // Black pixel
                    when (currentState) {
                        1 -> stateCount[1]++
                        2 -> {
                            if (finder.foundPatternCross(stateCount)) { // Found the alignment pattern
                                val estAlignment = finder.handlePossibleCenter(y, x, stateCount)
                                if (estAlignment != null) {
                                    return estAlignment
                                }
                            }
                            // When the check fails, the last white run becomes the leading white
                            // and this black pixel starts a new middle run, so a pattern straight
                            // after a failed candidate is still found.
                            stateCount[0] = stateCount[2]
                            stateCount[1] = 1
                            stateCount[2] = 0
                            currentState = 1
                        }
                        else -> stateCount[++currentState]++
                    }
                } else { // White pixel
                    if (currentState == 1) { // Counting black pixels
                        currentState++
                    }
                    stateCount[currentState]++
                }
                x++
            }
            // A pattern that reaches the right edge of the window is checked with maxJ as its end
            // column.
            if (finder.foundPatternCross(stateCount)) { // Found the alignment pattern
                val estAlignment = finder.handlePossibleCenter(y, maxJ, stateCount)
                if (estAlignment != null) {
                    return estAlignment
                }
            }
        }

        // Couldn't find an alignment pattern exactly where it should be, so broaden search
        val possibleCenters = finder.possibleCenters
        if (possibleCenters.isEmpty()) {
            throw NotFoundException.getNotFoundInstance()
        }
        return (possibleCenters[0] as AlignmentPattern)
    }

    fun currentSize(): Long {
        when (kind) {
            17 -> {
                // Kind 17 resolves a ripple color from the node; any other kind returns the
                // StaticColor's fixed value.
                val node = target as RippleNode
                var color = node.colorProducer.currentSize()
                // 16L marks "no color": fall back to the ripple configuration, then to the content color
                if (color == 16L) {
                    val configuration = node.currentValueOf(LocalRippleConfiguration) as RippleConfiguration?
                    if (configuration != null) {
                        color = configuration.color
                        // A configuration color that is also 16L is skipped, so the local content
                        // color decides.
                        if (color != 16L) {
                            return color
                        }
                    }
                    color = (node.currentValueOf(LocalContentColor) as Color).value
                }
                return color
            }
            else -> return (target as StaticColor).color
        }
    }

    /**
     * Null is returned as-is; any non-null value that is not a State makes the cast throw.
     */
    fun getState(): State? = (target as MutableStateFlow).value as State?

    fun resizeFromCorners(anchorX: Float, anchorY: Float, lastX: Float, lastY: Float) {
        // The size Long holds the width's float bits in its upper 32 bits and the height's in its
        // lower 32 bits. Each side shrinks by its anchor plus last inset, and the canvas then
        // moves by the anchor. Example: 100×50 with anchor (10,5) and last (20,5) becomes 70×40,
        // translated by (10,5).
        val drawContext = target as DrawContext
        val canvas = drawContext.getCanvas()
        val w = Float.fromBits((drawContext.getSize() shr 32).toInt()) - (lastX + anchorX)
        val h = Float.fromBits((drawContext.getSize() and 0xFFFFFFFFL).toInt()) - (lastY + anchorY)
        val size = (w.toRawBits().toLong() shl 32) or (h.toRawBits().toLong() and 0xFFFFFFFFL)
        // Written as a negated >= test, so a NaN width or height is rejected along with negative
        // ones.
        if (!(Float.fromBits((size shr 32).toInt()) >= 0f && Float.fromBits((size and 0xFFFFFFFFL).toInt()) >= 0f)) {
            throwIllegalArgumentException("Width and height must be greater than or equal to zero")
        }
        drawContext.setSize(size)
        canvas.translate(anchorX, anchorY)
    }

    /**
     * Translating to the pivot, scaling and translating back keeps the pivot fixed. Example: pivot
     * (50,50) with scale 2 sends (60,50) to (70,50). The pivot uses the same packed-float layout
     * as the draw size.
     */
    fun transformAroundPoint(scaleX: Float, scaleY: Float, pivot: Long) {
        val canvas = (target as DrawContext).getCanvas()
        val pivotX = (pivot shr 32).toInt()
        val pivotY = (pivot and 0xFFFFFFFFL).toInt()
        canvas.translate(Float.fromBits(pivotX), Float.fromBits(pivotY))
        canvas.scale(scaleX, scaleY)
        canvas.translate(-Float.fromBits(pivotX), -Float.fromBits(pivotY))
    }

    fun decodeBarcode(
        cameraInput: ImageFrame,
        inputAsBitmap: Bitmap,
        onResult: ScanResultAdapter,
        onError: ScanResultAdapter
    ) {
        // Kind 25 passes the frame and bitmap straight to the decoder. Any other kind converts the
        // bitmap to pixels first. Exceptions thrown synchronously on either path are logged by
        // message and reported to onError as that path's library error.
        when (kind) {
            25 -> {
                try {
                    (target as BarcodeDecoder).decodeImage(
                        cameraInput,
                        inputAsBitmap,
                        BarcodeResultFilter(this, onResult),
                        ScanErrorCallback(onError, 0)
                    )
                } catch (e: Exception) {
                    e.message?.let { Log.e("OSBARCMLKitWrapper", it) }
                    onError.invoke(BarcodeScanError.MLKIT_LIBRARY_ERROR)
                }
            }
            else -> {
                val decoder = (target as BarcodeDecoder)

                try {
                    var rotatedBitmap = inputAsBitmap
                    // We may need to rotate the image
                    val rotationDegrees = cameraInput.imageInfo.rotationDegrees
                    // Only quarter turns are corrected; 0 and 180 degrees use the bitmap
                    // unchanged.
                    if (rotationDegrees == 90 || rotationDegrees == 270) {
                        // Rotate image
                        val matrix = Matrix()
                        matrix.postRotate(rotationDegrees.toFloat())
                        // Creates a rotated copy with filtering on. For 90 or 270 degrees its
                        // width and height are swapped relative to the input.
                        rotatedBitmap = Bitmap.createBitmap(
                            rotatedBitmap,
                            0,
                            0,
                            rotatedBitmap.width,
                            rotatedBitmap.height,
                            matrix,
                            true
                        )
                    }
                    val width = rotatedBitmap.width
                    val height = rotatedBitmap.height
                    // One int per pixel, row by row with stride equal to the width, matching the
                    // width and height passed to decodePixels.
                    val pixels = IntArray(width * height)
                    rotatedBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                    decoder.decodePixels(
                        pixels,
                        width,
                        height,
                        BarcodeResultFilter(onResult),
                        ScanErrorCallback(onError, 1)
                    )
                } catch (e: Exception) {
                    e.message?.let { Log.e("OSBARCZXingWrapper", it) }
                    onError.invoke(BarcodeScanError.ZXING_LIBRARY_ERROR)
                }
            }
        }
    }

    /**
     * Walks the line and reports how far it gets through a black, white, black run. Example:
     * walking (0,0) to (10,0) over black 0–2, white 3–5, black 6–7 and white at 8 returns the
     * distance 8. NaN means the line ended before the third run started.
     */
    fun sizeOfBlackWhiteBlackRun(fromX: Int, fromY: Int, toX: Int, toY: Int): Float {
        // Mild variant of Bresenham's algorithm
        val steep = Math.abs(toY - fromY) > Math.abs(toX - fromX)
        var fromX = fromX
        var fromY = fromY
        var toX = toX
        var toY = toY
        // Swapping axes for steep lines makes x the axis that advances by one each step, so the
        // same loop serves every slope.
        if (steep) {
            var scratch = fromX
            fromX = fromY
            fromY = scratch
            scratch = toX
            toX = toY
            toY = scratch
        }

        val dx = Math.abs(toX - fromX)
        val dy = Math.abs(toY - fromY)
        var error = -dx / 2
        val xstep = if (fromX < toX) 1 else -1
        val ystep = if (fromY < toY) 1 else -1

        // In black pixels, looking for white, first or second time.
        var state = 0
        // Loop up until x == toX, but not beyond
        val xlimit = toX + xstep
        var x = fromX
        var y = fromY
        while (x != xlimit) {
            val realX = if (steep) y else x
            val realY = if (steep) x else y

            // Does current pixel mean we have moved white to black or vice versa?
            // Scanning black in state 0,2 and white in state 1, so if we find the wrong
            // color, advance to next state or end if we are in state 2 already
            if ((state == 1) == (target as BitMatrix).get(realX, realY)) {
                // A wrong color in state 2 means the third run has just ended, so the distance to
                // this pixel is the run length.
                if (state == 2) {
                    return MathUtils.distance(x, y, fromX, fromY)
                }
                state++
            }

            error += dy
            if (error > 0) {
                // The walk stops instead of stepping y past its end row.
                if (y == toY) {
                    break
                }
                y += ystep
                error -= dx
            }
            x += xstep
        }

        // Found black-white-black; give the benefit of the doubt that the next pixel outside the image
        // is "white" so this last point at (toX+xStep,toY) is the right ending. This is really a
        // small approximation; (toX+xStep,toY+yStep) might be really correct. Ignore this.
        return if (state == 2) {
            MathUtils.distance(toX + xstep, toY, fromX, fromY)
        } else Float.NaN
    }

    /**
     * Adds the run toward (toX,toY) to a run along the mirrored line from the same start. If
     * either half is NaN, the sum is NaN, which calculateModuleSizeOneWay checks for.
     */
    fun sizeOfBlackWhiteBlackRunBothWays(fromX: Int, fromY: Int, toX: Int, toY: Int): Float {
        val image = target as BitMatrix

        var result = sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY)

        // Now count other way -- don't run off image though of course
        var scale = 1.0f
        var otherToX = fromX - (toX - fromX)
        // A mirrored end off the image is clamped, and the other axis is scaled by the same
        // fraction to keep the slope. Example: fromX 5 and toX 20 give otherToX -10, so scale 5/15
        // and otherToX 0.
        if (otherToX < 0) {
            scale = fromX.toFloat() / (fromX - otherToX)
            otherToX = 0
        } else if (otherToX >= image.width) {
            scale = (image.width - 1 - fromX).toFloat() / (otherToX - fromX)
            otherToX = image.width - 1
        }
        var otherToY = (fromY - (toY - fromY) * scale).toInt()

        scale = 1.0f
        // The same clamping is applied to y, and x is then rescaled to match.
        if (otherToY < 0) {
            scale = fromY.toFloat() / (fromY - otherToY)
            otherToY = 0
        } else if (otherToY >= image.height) {
            scale = (image.height - 1 - fromY).toFloat() / (otherToY - fromY)
            otherToY = image.height - 1
        }
        otherToX = (fromX + (otherToX - fromX) * scale).toInt()

        result += sizeOfBlackWhiteBlackRun(fromX, fromY, otherToX, otherToY)

        // Middle pixel is double-counted this way; subtract 1
        return result - 1.0f
    }

    fun translate(dx: Float, dy: Float) {
        val drawContext = target as DrawContext
        // Moves only the canvas; the draw context's size is left unchanged.
        drawContext.getCanvas().translate(dx, dy)
    }

    /**
     * Compare-and-set loop on the state flow. UnInitialized and ReadException are always replaced,
     * Data only by a strictly higher version, and Final is never replaced. Example: Data at
     * version 3 keeps its value for a new version 3. A null or other value ends in the throwing
     * branch.
     */
    fun setState(newState: State) {
        val stateFlow = target as MutableStateFlow
        while (true) {
            val expected = stateFlow.value
            val current = expected as State?
            val next: Any? = when {
                current is ReadException || current == UnInitialized -> newState
                current is Data -> if (newState.version > current.version) newState else expected
                current is Final -> expected
                else -> throw NoWhenBranchMatchedException()
            }
            val nullValue = NullSurrogate.NULL
            // Nulls are exchanged for NullSurrogate.NULL in the comparison. A false result means
            // the loop rereads the value and decides again.
            if (stateFlow.updateState(expected ?: nullValue, next ?: nullValue)) {
                return
            }
        }
    }
}
