// Stand-in for the host runtime's io.dcloud.uts types, which no registry serves: only the members
// that the module calls, written from its callers.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

/** Marks a field that the host's JSON bridge never leaves null. */
annotation class JsonNotNull

/** Base of the plain objects that the module hands to the page. */
open class UTSObject

/** A JavaScript array: a list that is counted by length and grows by push. */
open class UTSArray<E> : ArrayList<E>() {
	val length: Number get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return length
	}

	companion object {
		/** Each byte as a number 0..255, as a page reads a byte array. */
		fun fromNative(bytes: ByteArray): UTSArray<Number> {
			val array = UTSArray<Number>()
			for (byte in bytes) {
				array.push(byte.toInt() and 0xFF)
			}
			return array
		}
	}
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.push(*items)
	return array
}

/** A JavaScript Map. */
open class Map<K, V> {
	private val entries = LinkedHashMap<K, V>()

	fun has(key: K): Boolean = entries.containsKey(key)

	fun get(key: K): V? = entries[key]

	fun set(key: K, value: V): Map<K, V> {
		entries[key] = value
		return this
	}

	fun clear() = entries.clear()
}

object UTSNumber {
	fun from(value: Int): Number = value
}

private fun Number.isWhole() = this is Int || this is Short || this is Byte

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** JavaScript addition: integers stay Int while they fit, anything else is a Double. */
operator fun Number.plus(other: Number): Number {
	if (isWhole() && other.isWhole()) {
		val sum = toLong() + other.toLong()
		if (sum in Int.MIN_VALUE..Int.MAX_VALUE) {
			return sum.toInt()
		}
	}
	return toDouble() + other.toDouble()
}

operator fun Number.inc(): Number = this + 1

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

/** Runs the callback once on the main looper after the delay in milliseconds; answers its id. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
	val id = ++lastTimerId
	val runnable = Runnable {
		timers.remove(id)
		callback()
	}
	timers[id] = runnable
	timerHandler.postDelayed(runnable, timeout.toLong())
	return id
}

fun clearTimeout(id: Number) {
	timers.remove(id.toInt())?.let { timerHandler.removeCallbacks(it) }
}

object console {
	fun log(vararg values: Any?) {
		println(values.joinToString(" "))
	}
}

/**
 * A JavaScript function handed over the bridge. The host implements invoke; fnJS keeps the Kotlin
 * function that the module builds around it the first time.
 */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract operator fun invoke(vararg args: Any?)
}
