// Stand-in for the Flutter engine's method channel (io.flutter.plugin.common): only the members
// this app calls. Calls and results pass as plain objects through the stand-in messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    /** A call from the native side to Dart; the stand-in messenger records it. */
    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, method, arguments)
}

/**
 * One call from Dart. [arguments] is a Map for keyed arguments; [argument] reads a key without a
 * type check of its own, so a value of another type fails where the caller uses it.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }

    /** True for a key that is present, even with a null value. */
    fun hasArgument(key: String): Boolean = when (arguments) {
        null -> false
        is Map<*, *> -> arguments.containsKey(key)
        else -> throw ClassCastException("arguments are not a map")
    }
}

/** Carries channel traffic between the native side and Dart. */
interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun invokeMethod(channel: String, method: String, arguments: Any?)
}

/** Stand-in codec: the stand-in engine passes arguments as objects, so nothing is encoded. */
class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
