package app.util

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import com.google.firebase.encoders.FieldDescriptor
import com.google.firebase.encoders.proto.AtProtobuf
import security.ConscryptSupport
import validation.Preconditions
import parsing.ParserState
import boxing.IntBoxer
import checks.Checks
import kotlin.jvm.internal.Intrinsics
import format.LongFormatter
import keys.ValueKey
import text.ErrorFormatter
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/**
 * The int argument is ignored.
 */
fun isConscryptAbsent(int: Int): Boolean {
	return !ConscryptSupport.isAvailable()
}

/**
 * True when Conscrypt is absent or reports a FIPS build; any reflection failure counts as not
 * FIPS. The int is ignored.
 */
fun isConscryptFipsBuild(int: Int): Boolean {
	if (ConscryptSupport.isAvailable()) {
		var isFipsBuild = try {
			val cls = Class.forName("org.conscrypt.Conscrypt")
			val method = cls.getMethod("isBoringSslFIPSBuild")
			method.invoke(null) as Boolean
		} catch (e: Exception) {
			ConscryptSupport.logger.info("Conscrypt is not available or does not support checking for FIPS build.")
			false
		}
		if (!isFipsBuild) {
			return false
		}
	}
	return true
}

/**
 * Int.hashCode is the value itself: hashInts(3, 4, 31) = 217; overflow wraps.
 */
fun hashInts(int: Int, int2: Int, int3: Int): Int {
	return (int.hashCode() + int2) * int3
}

/**
 * Long.hashCode xors the high and low 32 bits, so hashIntLong(1, 31, 5L) = (5 + 1) * 31 = 186.
 */
fun hashIntLong(int: Int, int2: Int, long: Long): Int {
	return (long.hashCode() + int) * int2
}

fun hashValueKey(valueKey: ValueKey, int: Int, int2: Int): Int {
	return (valueKey.hashCode() + int) * int2
}

fun createChecked(str: String): ParserState {
	Preconditions.checkNotNull(str)
	return ParserState()
}

fun withTag(int: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
	return builder.withProperty(AtProtobuf.builder().tag(int).build()).build()
}

/**
 * Example: (3, 4, "x=", ",") gives "x=3,4".
 */
fun concatWithInts(int: Int, int2: Int, string: String, separator: String): String {
	return StringBuilder(string).append(int).append(separator).append(int2).toString()
}

fun concatIntString(int: Int, string: String): String {
	return StringBuilder(string).append(int.toString()).toString()
}

fun concatTwo(string: String, string2: String): String {
	return "$string$string2"
}

fun concatThree(string: String, string2: String, string3: String): String {
	return string + string2 + string3
}

fun appendAll(builder: StringBuilder, string: String, string2: String, string3: String, string4: String): String {
	builder.append(string)
	builder.append(string2)
	builder.append(string3)
	builder.append(string4)
	return builder.toString()
}

fun buildIntString(int: Int, string: String, string2: String): StringBuilder {
	return StringBuilder(string).append(int).append(string2)
}

fun concatToBuilder(string: String, string2: String): StringBuilder {
	return StringBuilder().append(string).append(string2)
}

fun buildThreeStrings(string: String, string2: String, string3: String): StringBuilder {
	return StringBuilder(string).append(string2).append(string3)
}

fun validateFive(int: Int, int2: Int, int3: Int, int4: Int, int5: Int) {
	Checks.check(int)
	Checks.check(int2)
	Checks.check(int3)
	Checks.check(int4)
	Checks.check(int5)
}

fun throwParameterNull(int: Int, string: String) {
	// Only zero throws; any other value returns with no effect.
	if (int == 0) {
		val stackTrace = Thread.currentThread().stackTrace
		var helperName: String = object {}.javaClass.enclosingClass.name
		var i = 0
		// Skip to this function's frame, then past all frames of its class to reach the caller
		while (stackTrace[i].className != helperName) {
			i++
		}
		while (stackTrace[i].className == helperName) {
			i++
		}
		// The first frame past this file's frames is the method whose parameter was null.
		var caller = stackTrace[i]
		var message = ErrorFormatter.concat("Parameter specified as non-null is null: method ", caller.className, ".",
			caller.methodName, ", parameter ").append(string).toString()
		var exception = NullPointerException(message)
		// Strips this file's frames so the trace starts at that caller.
		Intrinsics.sanitizeStackTrace(exception, helperName)
		throw exception
	}
}

fun putBoxedPair(int: Int, hashMap: HashMap<String, Any>, string: String, int2: Int, string2: String) {
	hashMap.put(string, IntBoxer.box(int))
	hashMap.put(string2, IntBoxer.box(int2))
}

fun appendLong(long: Long, sb: StringBuilder, string: String) {
	sb.append(LongFormatter.format(long))
	sb.append(string)
}

// Releases the resource in the way its type requires
fun closeResource(`object`: AutoCloseable?) {
	if (`object` is AutoCloseable) {
		`object`.close()
		return
	}
	if (`object` is ExecutorService) {
		// The common pool is shared, so it is left running.
		if (`object` === ForkJoinPool.commonPool()) return
		if (!`object`.isTerminated()) {
			`object`.shutdown()
			var interrupted = false
			while (true) {
				try {
					// Waits in one-day slices and leaves the loop only once the executor has
					// terminated.
					if (`object`.awaitTermination(1L, TimeUnit.DAYS)) {
						break
					}
				} catch (e: InterruptedException) {
					// The first interrupt escalates to shutdownNow; later interrupts just keep
					// waiting for termination.
					if (!interrupted) {
						`object`.shutdownNow()
						interrupted = true
					}
				}
			}
			if (interrupted) {
				// Restores the interrupt status swallowed while waiting.
				Thread.currentThread().interrupt()
				return
			}
		}
		return
	}
	if (`object` is TypedArray) {
		`object`.recycle()
	} else if (`object` is MediaMetadataRetriever) {
		`object`.release()
	} else {
		// Any other type, including null, raises IllegalArgumentException.
		if (!(`object` is MediaDrm)) {
			throw IllegalArgumentException(
			)
		}
		`object`.release()
		return
	}
}

/**
 * Only null passes; anything else throws ClassCastException.
 */
fun requireNull(`object`: Any?) {
	if (`object` != null) {
		throw ClassCastException()
	}
}

fun concatStrings(string: String, string2: String, string3: String): String {
	return StringBuilder(string).append(string2).append(string3).toString()
}
