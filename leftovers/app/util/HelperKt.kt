/*
 * Small stand-alone helpers that check for Conscrypt and its FIPS build, combine hashes,
 * concatenate strings, box map values, throw the standard null-parameter exception and release
 * resources. The functions share no state and need no call order; each works only on its arguments
 * and the helper classes it calls.
 */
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

fun isConscryptAbsent(ignored: Int): Boolean {
	return !ConscryptSupport.isAvailable()
}

fun isConscryptFipsBuild(ignored: Int): Boolean {
	if (ConscryptSupport.isAvailable()) {
		// Reflection is used so that this code needs no compile-time link to the Conscrypt class;
		// any failure to find or call the method is logged and counted as a non-FIPS build.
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

fun hashInts(value: Int, addend: Int, multiplier: Int): Int {
	// Int.hashCode() is the value itself, so hashInts(5, 1, 31) gives (5 + 1) * 31 = 186; overflow
	// wraps silently.
	return (value.hashCode() + addend) * multiplier
}

fun hashIntLong(addend: Int, multiplier: Int, value: Long): Int {
	// Long.hashCode() folds the high and low 32 bits with xor before the same add-then-multiply
	// step.
	return (value.hashCode() + addend) * multiplier
}

fun hashValueKey(valueKey: ValueKey, addend: Int, multiplier: Int): Int {
	return (valueKey.hashCode() + addend) * multiplier
}

fun createChecked(input: String): ParserState {
	Preconditions.checkNotNull(input)
	return ParserState()
}

fun withTag(tag: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
	return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build()
}

fun concatWithInts(first: Int, second: Int, prefix: String, separator: String): String {
	// For example, concatWithInts(3, 4, "x=", ",") yields "x=3,4".
	return StringBuilder(prefix).append(first).append(separator).append(second).toString()
}

fun concatIntString(value: Int, prefix: String): String {
	return StringBuilder(prefix).append(value.toString()).toString()
}

fun concatTwo(first: String, second: String): String {
	return "$first$second"
}

fun concatThree(first: String, second: String, third: String): String {
	return first + second + third
}

fun appendAll(builder: StringBuilder, first: String, second: String, third: String, fourth: String): String {
	builder.append(first)
	builder.append(second)
	builder.append(third)
	builder.append(fourth)
	// The result includes whatever the builder already held before these four appends.
	return builder.toString()
}

fun buildIntString(value: Int, prefix: String, suffix: String): StringBuilder {
	return StringBuilder(prefix).append(value).append(suffix)
}

fun concatToBuilder(first: String, second: String): StringBuilder {
	return StringBuilder().append(first).append(second)
}

fun buildThreeStrings(first: String, second: String, third: String): StringBuilder {
	return StringBuilder(first).append(second).append(third)
}

fun validateFive(first: Int, second: Int, third: Int, fourth: Int, fifth: Int) {
	Checks.check(first)
	Checks.check(second)
	Checks.check(third)
	Checks.check(fourth)
	Checks.check(fifth)
}

fun throwParameterNull(value: Int, paramName: String) {
	// Only a zero value triggers the throw; any other value returns with no effect.
	if (value == 0) {
		val stackTrace = Thread.currentThread().stackTrace
		// The anonymous object's enclosing class is the class that holds this function, whose
		// frames the loops below skip.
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
			caller.methodName, ", parameter ").append(paramName).toString()
		var exception = NullPointerException(message)
		// Strips this file's frames so the trace starts at that caller.
		Intrinsics.sanitizeStackTrace(exception, helperName)
		throw exception
	}
}

fun putBoxedPair(firstValue: Int, map: HashMap<String, Any>, firstKey: String, secondValue: Int, secondKey: String) {
	// If both keys are equal, the second put replaces the first value.
	map.put(firstKey, IntBoxer.box(firstValue))
	map.put(secondKey, IntBoxer.box(secondValue))
}

fun appendLong(value: Long, builder: StringBuilder, suffix: String) {
	builder.append(LongFormatter.format(value))
	builder.append(suffix)
}

// Releases the resource in the way its type requires
fun closeResource(resource: AutoCloseable?) {
	if (resource is AutoCloseable) {
		resource.close()
		return
	}
	if (resource is ExecutorService) {
		// The shared common pool is never shut down here.
		if (resource === ForkJoinPool.commonPool()) return
		if (!resource.isTerminated()) {
			resource.shutdown()
			var interrupted = false
			// The loop waits in one-day steps until termination. The first interrupt switches to
			// shutdownNow, and later interrupts keep waiting.
			while (true) {
				try {
					if (resource.awaitTermination(1L, TimeUnit.DAYS)) {
						break
					}
				} catch (e: InterruptedException) {
					if (!interrupted) {
						resource.shutdownNow()
						interrupted = true
					}
				}
			}
			// The interrupt is swallowed while waiting, so the thread's flag is set again here for
			// callers.
			if (interrupted) {
				Thread.currentThread().interrupt()
				return
			}
		}
		return
	}
	if (resource is TypedArray) {
		resource.recycle()
	} else if (resource is MediaMetadataRetriever) {
		resource.release()
	} else {
		// Any other type, including null, reaches this branch and fails with an
		// IllegalArgumentException.
		if (!(resource is MediaDrm)) {
			throw IllegalArgumentException(
			)
		}
		resource.release()
		return
	}
}

fun requireNull(value: Any?) {
	// Any non-null value is rejected with a ClassCastException.
	if (value != null) {
		throw ClassCastException()
	}
}

fun concatStrings(first: String, second: String, third: String): String {
	return StringBuilder(first).append(second).append(third).toString()
}
