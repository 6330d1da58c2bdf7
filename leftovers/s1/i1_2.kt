/*
 * Holds an integer kind in s and an untyped payload in Q, and does unrelated jobs depending on
 * which payload it was built with: each method casts Q to the type it needs, so a caller must only
 * use methods that match the constructor and kind used. The constructors pick the kind and
 * payload, some choosing by API level. The companion helpers read media rows from a Cursor (column
 * lookup, date, size) and map uri open failures to the plugin's exceptions. Instance methods cover
 * Reed-Solomon error correction, pointer change tracking, capture session failure cleanup, preview
 * surface requests, key=value joining and IO-dispatched uri calls.
 */
package s1

import app.delegates.f2_2
import android.content.ContentResolver
import android.database.Cursor
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.DynamicRangeProfiles
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Rational
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk
import com.getcapacitor.PluginCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * Implements several callback interfaces at once; onFailure switches on s, and the others read Q
 * directly, so behaviour depends entirely on the pair given at construction.
 */
class i1_2 : j0.c_2, u7.d2_2, a0.q1_2, g0.v1_2 {

    /**
     * Kind tag set once by the constructor; onFailure relies on it, with kind 2 taking its own
     * branch and every other kind the capture session branch.
     */
    @JvmField
    val s: Int

    /**
     * Payload whose real type depends on the constructor; methods cast it without checks, so a
     * mismatch surfaces as a ClassCastException at the call.
     */
    @JvmField
    var Q: Any? = null

    constructor(kind: Int, flag: Boolean) {
        s = kind
    }

    constructor(target: Any?, kind: Int) {
        s = kind
        Q = target
    }

    /**
     * Kind 20, with Q holding what the quirks lookup returns for
     * CaptureSessionOnClosedNotCalledQuirk, which may be null.
     */
    constructor(quirks: g0.u1_2) {
        s = 20
        Q = quirks.b(CaptureSessionOnClosedNotCalledQuirk::class.java)
    }

    /**
     * Kind 8; on API 28 and above the handler is not passed on, below it the handler is wrapped by
     * u.h_2 and given with the session.
     */
    constructor(session: CameraCaptureSession, handler: Handler) {
        s = 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Q = u.g_2(session, null)
        } else {
            Q = p5.a_2(session, u.h_2(handler))
        }
    }

    /**
     * Kind 10; like the session constructor, only pre-API-28 devices pass the wrapped handler,
     * while newer ones require a non-null device.
     */
    constructor(device: CameraDevice, handler: Handler) {
        s = 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Q = u.m_2(Objects.requireNonNull(device), null)
        } else {
            Q = u.l_2(device, u.n_2(handler))
        }
    }

    /**
     * Kinds 18, 19 and 21 get fixed payloads; any other kind gets an s4.d_2 built around this
     * object, so it sees the instance before the constructor returns.
     */
    constructor(kind: Int) {
        s = kind
        when (kind) {
            18 -> Q = w.a_2.a.b(SmallDisplaySizeQuirk::class.java)
            19 -> Q = w.a_2.a.b(ExtraSupportedSurfaceCombinationsQuirk::class.java)
            21 -> Q = z0.o_2(null)
            else -> Q = s4.d_2(this)
        }
    }

    companion object {

        /**
         * Returns a kind 14 wrapper around the converted profiles on API 33+ when the
         * characteristics report them; otherwise, including when the key yields null, it returns
         * the shared v.d_2.a value instead of a new object.
         */
        @JvmStatic
        fun E(characteristics: u.j): i1_2 {
            val sdk = Build.VERSION.SDK_INT
            var compat: i1_2? = null
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                val profiles = characteristics.a(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES) as DynamicRangeProfiles?
                if (profiles != null) {
                    r4.d_2.f(
                        sdk >= Build.VERSION_CODES.TIRAMISU,
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher."
                    )
                    compat = i1_2(v.c_2(profiles), 14)
                }
            }
            if (compat == null) {
                // Reached below API 33 and when no profiles are reported, so callers always get a
                // non-null result.
                return v.d_2.a
            }
            return compat
        }

        /** Index of the first of [columnNames] that the cursor has, or `null` if it has none. */
        @JvmStatic
        fun F(cursor: Cursor, columnNames: List<String>): Int? {
            for (columnName in columnNames) {
                // getColumnIndex gives -1 for an absent column; for example names ["datetaken",
                // "date_added"] where only date_added exists at index 3 yield 3.
                val columnIndex = cursor.getColumnIndex(columnName)
                if (columnIndex >= 0) {
                    return columnIndex
                }
            }
            return null
        }

        /** Date the media was taken, else the date it was added; 0 if neither can be read. */
        @JvmStatic
        fun G(cursor: Cursor): Long {
            // The first column that exists wins. If datetaken exists but is not a number, the
            // result is 0 without trying date_added; so is a null there.
            val columnIndex = F(cursor, listOf("datetaken", "date_added"))
            if (columnIndex != null) {
                val value: String? = cursor.getString(columnIndex)
                // A column holding "42" gives 42; an empty or text value gives null here and so 0
                // below.
                val date = value?.toLongOrNull()
                if (date != null) {
                    return date
                }
            }
            return 0L
        }

        /** Maps errors from opening a uri to the plugin's own exceptions. */
        @JvmStatic
        fun J(error: Throwable, uri: Uri): Throwable {
            if (error is FileNotFoundException) {
                return y9.o_2(uri.toString(), error)
            }
            if (error is UnsupportedOperationException) {
                return y9.s_2(error)
            }
            return error
        }

        /** Size of the content from the `_size` column, else from its file descriptor; 0 if unknown. */
        @JvmStatic
        @Throws(IOException::class)
        fun u(holder: i1_2, cursor: Cursor, uri: Uri): Long {
            val columnIndex = cursor.getColumnIndex("_size")
            var length: Long? = null
            // A missing, null or non-numeric _size column falls back to opening the content and
            // asking its descriptor.
            val size: Long? = if (columnIndex >= 0) {
                val value: String? = cursor.getString(columnIndex)
                value?.toLongOrNull()
            } else {
                null
            }
            if (size != null) {
                return size
            }
            // holder.Q must be a ContentResolver; the descriptor is closed by use even if reading
            // its length throws, and an open failure propagates as the declared IOException.
            val descriptor = (holder.Q as ContentResolver).openAssetFileDescriptor(uri, "r")
            if (descriptor != null) {
                length = descriptor.use { it.length }
            }
            // AssetFileDescriptor reports an unknown length as a negative value, so that case and
            // a null descriptor both end as 0.
            if (length != null && length >= 0L) {
                return length
            }
            return 0L
        }

        /**
         * A success passes through unchanged; a failure keeps its failure state but its exception
         * is replaced through J, so FileNotFoundException carries the uri text. holder is not
         * read.
         */
        @JvmStatic
        fun v(holder: i1_2, result: Result<Any?>, uri: Uri): Result<Any?> {
            val error = result.exceptionOrNull()
            if (error != null) {
                return Result.failure(J(error, uri))
            }
            return result
        }
    }

    fun A(id: Int): s4.c_2? {
        return null
    }

    /** Reed-Solomon decoding: corrects [received] in place and returns the number of corrected errors. */
    @Throws(y8.b_2::class)
    fun B(twoS: Int, received: IntArray): Int {
        // Starts as the caller's array; replaced by a trimmed copy only when leading zeros are
        // removed, while corrections are always written into received.
        var coefficients = received
        val field = Q as y8.a_2
        if (received.isEmpty()) {
            throw IllegalArgumentException()
        }
        val length = received.size
        // Example: [0, 0, 5, 3] becomes [5, 3], and an all-zero array becomes [0], so the highest
        // coefficient is non-zero unless the polynomial is zero.
        if (length > 1 && received[0] == 0) {
            // Leading zero coefficients are dropped
            var firstNonZero = 1
            while (firstNonZero < length && received[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == length) {
                coefficients = intArrayOf(0)
            } else {
                val trimmedLength = length - firstNonZero
                coefficients = IntArray(trimmedLength)
                System.arraycopy(received, firstNonZero, coefficients, 0, trimmedLength)
            }
        }
        // One syndrome per check symbol; coefficients are ordered highest degree first, so
        // evaluation runs Horner-style over the array.
        val syndromeCoefficients = IntArray(twoS)
        var noError = true
        for (i in 0 until twoS) {
            // Evaluation points are successive entries of field.a starting at offset field.g, so
            // field.g sets which power the generator polynomial begins at.
            val point = field.a[field.g + i]
            var evaluation: Int
            // At point 0 only the constant term survives, and at point 1 every power is 1 so the
            // value is the xor of all coefficients, since addition in this characteristic-2 field
            // is xor.
            if (point == 0) {
                evaluation = coefficients[coefficients.size - 1]
            } else if (point == 1) {
                evaluation = 0
                for (coefficient in coefficients) {
                    evaluation = evaluation xor coefficient
                }
            } else {
                evaluation = coefficients[0]
                for (j in 1 until coefficients.size) {
                    evaluation = field.b(point, evaluation) xor coefficients[j]
                }
            }
            // Stored in reverse so the first evaluation becomes the constant term of the syndrome
            // polynomial.
            syndromeCoefficients[twoS - 1 - i] = evaluation
            if (evaluation != 0) {
                noError = false
            }
        }
        // All syndromes zero means received is a codeword; it is returned untouched.
        if (noError) {
            return 0
        }
        var remainderLast = p5.a_2(field, syndromeCoefficients)
        val zero = field.c
        if (twoS < 0) {
            throw IllegalArgumentException()
        }
        // Coefficients [1, 0, ..., 0] of length twoS + 1 form x to the power twoS, the other
        // starting polynomial of the extended Euclidean algorithm.
        val monomialCoefficients = IntArray(twoS + 1)
        monomialCoefficients[0] = 1
        var remainder = p5.a_2(field, monomialCoefficients)
        // Ensures remainderLast has the higher degree before dividing; with twoS = 4 the monomial
        // has degree 4 and the syndrome polynomial at most 3, so they swap.
        if (remainder.r() >= remainderLast.r()) {
            val temp = remainder
            remainder = remainderLast
            remainderLast = temp
        }
        // t tracks the Bezout coefficient that becomes the error locator; it starts at field.d and
        // tLast at zero so the first step yields the quotient itself.
        var t = field.d
        var tLast = zero
        // Euclidean algorithm until the remainder's degree drops below twoS / 2
        while (remainder.r() * 2 >= twoS) {
            if (remainder.s()) {
                throw y8.b_2("r_{i-1} was zero")
            }
            val leadingInverse = field.a(remainder.p(remainder.r()))
            var quotient = zero
            // Long division of remainderLast by remainder: each pass removes the leading term
            // using scale times x to the power degreeDiff, accumulating that term into quotient.
            while (remainderLast.r() >= remainder.r() && !remainderLast.s()) {
                val degreeDiff = remainderLast.r() - remainder.r()
                val scale = field.b(remainderLast.p(remainderLast.r()), leadingInverse)
                if (degreeDiff < 0) {
                    throw IllegalArgumentException()
                }
                val term: p5.a_2
                if (scale == 0) {
                    term = zero
                } else {
                    val termCoefficients = IntArray(degreeDiff + 1)
                    termCoefficients[0] = scale
                    term = p5.a_2(field, termCoefficients)
                }
                quotient = quotient.h(term)
                val divisorCoefficients = remainder.R as IntArray
                val divisorField = remainder.Q as y8.a_2
                if (degreeDiff < 0) {
                    throw IllegalArgumentException()
                }
                val scaled: p5.a_2
                if (scale == 0) {
                    scaled = divisorField.c
                } else {
                    val divisorLength = divisorCoefficients.size
                    // Copying into a longer array shifts the divisor up by degreeDiff, because
                    // trailing zeros are the low-order coefficients.
                    val scaledCoefficients = IntArray(degreeDiff + divisorLength)
                    for (j in 0 until divisorLength) {
                        scaledCoefficients[j] = divisorField.b(divisorCoefficients[j], scale)
                    }
                    scaled = p5.a_2(divisorField, scaledCoefficients)
                }
                remainderLast = remainderLast.h(scaled)
            }
            val quotientField = quotient.Q as y8.a_2
            if (quotientField != t.Q) {
                throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
            }
            val product: p5.a_2
            // Polynomial product by convolution; a zero factor gives the zero polynomial directly,
            // since an empty coefficient product would be invalid.
            if (!quotient.s() && !t.s()) {
                val quotientCoefficients = quotient.R as IntArray
                val quotientLength = quotientCoefficients.size
                val tCoefficients = t.R as IntArray
                val tLength = tCoefficients.size
                val productCoefficients = IntArray(quotientLength + tLength - 1)
                for (i in 0 until quotientLength) {
                    val coefficient = quotientCoefficients[i]
                    for (j in 0 until tLength) {
                        productCoefficients[i + j] = productCoefficients[i + j] xor quotientField.b(coefficient, tCoefficients[j])
                    }
                }
                product = p5.a_2(quotientField, productCoefficients)
            } else {
                product = quotientField.c
            }
            // Adding (xor) the previous t gives the next coefficient, as subtraction equals
            // addition in this field.
            val nextT = product.h(tLast)
            if (remainderLast.r() >= remainder.r()) {
                throw IllegalStateException(
                    "Division algorithm failed to reduce polynomial? r: " + remainderLast
                            + ", rLast: " + remainder
                )
            }
            // Rotation for the next step: the reduced dividend becomes the new remainder and the
            // old divisor becomes remainderLast.
            val temp = remainderLast
            remainderLast = remainder
            remainder = temp
            tLast = t
            t = nextT
        }
        // The loop ended once twice the remainder degree fell below twoS, e.g. degree 1 for twoS =
        // 4; a zero constant term cannot be normalized.
        val sigmaTildeAtZero = t.p(0)
        if (sigmaTildeAtZero == 0) {
            throw y8.b_2("sigmaTilde(0) was zero")
        }
        val inverse = field.a(sigmaTildeAtZero)
        // Dividing both by t(0) makes sigma's constant term 1, giving the locator and evaluator
        // used by the Forney step below.
        val sigma = t.t(inverse)
        val omega = remainder.t(inverse)
        val numErrors = sigma.r()
        val errorLocations: IntArray
        // With one error sigma is 1 + X*x, so the location X is read directly; otherwise every
        // non-zero field element is tested as a root and each root's inverse is a location.
        if (numErrors == 1) {
            errorLocations = intArrayOf(sigma.p(1))
        } else {
            errorLocations = IntArray(numErrors)
            var found = 0
            var candidate = 1
            // Stops early once numErrors roots are found; fewer roots than the degree means more
            // errors than the code can correct.
            while (candidate < field.e && found < numErrors) {
                if (sigma.k(candidate) == 0) {
                    errorLocations[found] = field.a(candidate)
                    found++
                }
                candidate++
            }
            if (found != numErrors) {
                throw y8.b_2("Error locator degree does not match number of roots")
            }
        }
        val errorCount = errorLocations.size
        val errorMagnitudes = IntArray(errorCount)
        for (i in 0 until errorCount) {
            val xiInverse = field.a(errorLocations[i])
            var denominator = 1
            for (j in 0 until errorCount) {
                if (i != j) {
                    val term = field.b(errorLocations[j], xiInverse)
                    // Computes 1 + term by flipping the lowest bit, which equals term xor 1; e.g.
                    // 6 becomes 7 and 7 becomes 6.
                    denominator = field.b(denominator, if ((term and 1) == 0) term or 1 else term and 1.inv())
                }
            }
            val magnitude = field.b(omega.k(xiInverse), field.a(denominator))
            errorMagnitudes[i] = magnitude
            // When evaluation starts above the zeroth power, each magnitude needs an extra factor
            // of the inverse location.
            if (field.g != 0) {
                errorMagnitudes[i] = field.b(magnitude, xiInverse)
            }
        }
        for (i in errorLocations.indices) {
            val lastIndex = received.size - 1
            val location = errorLocations[i]
            if (location == 0) {
                throw IllegalArgumentException()
            }
            // field.b maps a location to its exponent, counted from the end; e.g. 10 symbols and
            // exponent 3 give index 6. Indices use received, so trimmed leading zeros do not shift
            // them.
            val position = lastIndex - field.b[location]
            if (position < 0) {
                throw y8.b_2("Bad error location")
            }
            received[position] = received[position] xor errorMagnitudes[i]
        }
        return errorLocations.size
    }

    /**
     * Runs the block on Dispatchers.IO so blocking content access stays off the caller's thread; C
     * and H differ only in the last number given to w9.c_2.
     */
    suspend fun C(uri: Uri): Result<Any?> {
        return withContext(Dispatchers.IO, w9.c_2(this, uri, null, 0) as suspend CoroutineScope.() -> Result<Any?>)
    }

    fun D(id: Int): s4.c_2? {
        return null
    }

    suspend fun H(uri: Uri): Result<Any?> {
        return withContext(Dispatchers.IO, w9.c_2(this, uri, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }

    /** State that is true at once when loading already succeeded, else set by the registered callback. */
    fun I(): a2_2 {
        val emojiCompat = n5.k_2.a()
        if (emojiCompat.b() == 1) {
            return m0.a_2(true)
        }
        // Created false and handed to the registered callback, which is the only code that can
        // change it; the state returns before loading finishes.
        val fontLoaded = b_2.l(false)
        emojiCompat.g(u3.f_2(fontLoaded, this))
        return fontLoaded
    }

    fun K(action: Int, flags: Int, arguments: Bundle?): Boolean {
        return false
    }

    /** Builds the changes for each pointer of [event], remembering the pointers that stay down. */
    fun L(event: p5.a_2, positionCalculator: e3.x_2): a0.d_2 {
        val previousData = Q as z0.o_2
        val pointers = event.Q as List<*>
        val changes = z0.o_2(pointers.size)
        val count = pointers.size
        for (index in 0 until count) {
            val pointer = pointers[index] as x2.l_2
            val id = pointer.a
            // previousData maps pointer ids to stored data; a stored value equal to z0.p_2.a is
            // treated the same as no entry.
            val position = a1.a_2.b(previousData.Q, previousData.S, id)
            var stored: Any? = null
            if (position >= 0) {
                stored = previousData.R[position]
                if (stored === z0.p_2.a) {
                    stored = null
                }
            }
            val previous = stored as x2.k_2?
            val previousTime: Long
            val previousPosition: Long
            val previousDown: Boolean
            // A pointer with no stored data reports its current time and position as previous and
            // previousDown as false, so its first change shows no movement.
            if (previous == null) {
                previousTime = pointer.b
                previousPosition = pointer.d
                previousDown = false
            } else {
                previousTime = previous.a
                previousDown = previous.c
                previousPosition = positionCalculator.D(previous.b)
            }
            val changeId = pointer.a
            changes.c(
                changeId,
                x2.j(
                    changeId, pointer.b, pointer.d, pointer.e, pointer.f, previousTime,
                    previousPosition, previousDown, pointer.g, pointer.i, pointer.j, pointer.k
                )
            )
            // Only pointers that are down are remembered, with pointer.c passed through
            // positionCalculator.D on the next event; a lifted pointer is removed so a reused id
            // starts fresh.
            val down = pointer.e
            if (down) {
                previousData.c(id, x2.k_2(pointer.b, pointer.c, down))
            } else {
                previousData.d(id)
            }
        }
        return a0.d_2(changes, event)
    }

    suspend fun M(uri: Uri, options: y9.a0_2?): Result<Any?> {
        return withContext(Dispatchers.IO, t6.h_2(this, uri, options, null, 2) as suspend CoroutineScope.() -> Result<Any?>)
    }

    override fun i(): g0.q0_2? {
        return Q as g0.q0_2?
    }

    /**
     * first is ignored; only second is passed to the function held in Q.
     */
    override fun k(first: Any?, second: Any?): Any? {
        return (Q as t7.j).apply(second)
    }

    override fun onFailure(throwable: Throwable) {
        // Kind 2 expects Q to be a t.s0_2; every other kind expects a t.j1_2.
        when (s) {
            2 -> {
                val session = Q as t.s0_2
                synchronized(session.a_3) {
                    session.d.p()
                    val state = t.y_2.l(session.j)
                    // A CancellationException is excluded so a cancelled open does not trigger the
                    // logging and the call to session.e(); both happen only for states 4 to 6.
                    if ((state == 4 || state == 5 || state == 6) && throwable !is CancellationException) {
                        a0.e_2.a0("CaptureSession", "Opening session with fail " + t.y_2.n(session.j), throwable)
                        session.e()
                    }
                }
            }

            else -> {
                val captureSession = Q as t.j1_2
                synchronized(captureSession.a_3) {
                    val deferrables = captureSession.k
                    if (deferrables != null) {
                        for (deferrable in deferrables as List<g0.t0_2>) {
                            deferrable.b()
                        }
                        // Cleared under the lock so a later failure does not call b() on the same
                        // deferrables twice.
                        captureSession.k = null
                    }
                }
                captureSession.u.g()
                val repository = captureSession.b
                repository.d(captureSession)
                // Removal from the repository's set happens under the repository's own lock, after
                // repository.d has been called with the session.
                synchronized(repository.b) {
                    (repository.e as LinkedHashSet<Any?>).remove(captureSession)
                }
            }
        }
    }

    override fun onSuccess(result: Any?) {
    }

    override fun t(request: f2_2) {
        // Off the main thread the request is reposted through the view's context executor and this
        // call returns; the reposted task runs the rest there.
        if (!a0.e_2.I()) {
            // Surface requests are handled on the main thread
            g4.c_2.c((Q as v0.j).context).execute(g2.b_2(this, request, 28))
            return
        }
        a0.e_2.j("PreviewView", "Surface requested by Preview.")
        val camera = request.d
        val previewView = Q as v0.j
        previewView.a0_3 = camera.p()
        val transformation = previewView.W
        val cropRect = camera.p().f()
        Rational(cropRect.width(), cropRect.height())
        // The crop rect is written under the transformation's lock because other code may read it
        // while the request is being served.
        synchronized(transformation) {
            transformation.b = cropRect
        }
        request.b(g4.c_2.c(previewView.context), androidx.media3.exoplayer.source.i_2(this, camera, request, 8))
        // A new implementation is built unless the current one is already v0.r_2 and v0.j.b
        // rejects the request; when v0.j.b accepts, the v0.t_2 variant is used.
        if (previewView.Q !is v0.r_2 || v0.j.b(request, previewView.s)) {
            val newImplementation: v0.k_2
            if (v0.j.b(request, previewView.s)) {
                val textureImplementation = v0.t_2(previewView, previewView.S)
                newImplementation = textureImplementation
                textureImplementation.i = false
                textureImplementation.k = AtomicReference()
            } else {
                newImplementation = v0.r_2(previewView, previewView.S)
            }
            previewView.Q = newImplementation
        }
        val controller = v0.c_2(camera.p(), previewView.U, previewView.Q)
        // The controller is published through V before being registered with camera.a(), then the
        // surface request goes to the chosen implementation.
        previewView.V.set(controller)
        camera.a().l(g4.c_2.c(previewView.context), controller)
        previewView.Q.e(request, androidx.media3.exoplayer.source.i_2(this, controller, camera, 9))
        // indexOfChild returns -1 when R is not attached, so repeated requests do not add the view
        // twice.
        if (previewView.indexOfChild(previewView.R) == -1) {
            previewView.addView(previewView.R)
        }
    }

    fun w(id: Int, item: s4.c_2?, text: String?, extras: Bundle?) {
    }

    /** Appends the entries as key=value pairs joined by the separator. */
    @Throws(IOException::class)
    fun x(builder: StringBuilder, iterator: Iterator<*>) {
        val joiner = Q as t7.k_2
        // Each key and value goes through t7.k_2.c; the separator from joiner.a goes only between
        // entries, so output is K1=V1<sep>K2=V2 and an empty iterator appends nothing.
        if (iterator.hasNext()) {
            val entry = iterator.next() as Map.Entry<*, *>
            builder.append(t7.k_2.c(entry.key))
            builder.append("=")
            builder.append(t7.k_2.c(entry.value))
            while (iterator.hasNext()) {
                builder.append(joiner.a as CharSequence)
                val nextEntry = iterator.next() as Map.Entry<*, *>
                builder.append(t7.k_2.c(nextEntry.key))
                builder.append("=")
                builder.append(t7.k_2.c(nextEntry.value))
            }
        }
    }

    /**
     * Q must be the PluginCall; it is resolved with no data.
     */
    fun y() {
        (Q as PluginCall).resolve()
    }

    /**
     * Same IO dispatch as M, passing a string instead of options; the last number given to t6.h_2
     * is the only other difference.
     */
    suspend fun z(uri: Uri, value: String?): Result<Any?> {
        return withContext(Dispatchers.IO, t6.h_2(this, uri, value, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }
}
