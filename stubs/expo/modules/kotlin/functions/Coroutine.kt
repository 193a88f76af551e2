// Stands in for Expo's AsyncFunction builder and its infix `Coroutine`: a function whose body runs as
// a coroutine (with the coroutine's scope as `this`), its arguments converted from the JS values by
// their types.
package expo.modules.kotlin.functions

import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AsyncFunctionBuilder internal constructor(val name: String) {
    internal var types: List<KType> = emptyList()
    internal var body: (suspend CoroutineScope.(List<Any?>) -> Any?)? = null

    @PublishedApi
    internal fun set(types: List<KType>, body: suspend CoroutineScope.(List<Any?>) -> Any?) {
        this.types = types
        this.body = body
    }

    /** Converts the JS arguments to the body's types, or throws ERR_INVALID_ARGS_NUMBER / ERR_ARGUMENT_CAST. */
    internal fun convert(args: List<Any?>): List<Any?> {
        val required = types.indexOfLast { !it.isMarkedNullable } + 1
        if (args.size < required || args.size > types.size) {
            throw CodedException("ERR_INVALID_ARGS_NUMBER", "Received ${args.size} arguments, but $required to ${types.size} were expected", null)
        }
        return types.mapIndexed { i, t -> fromJs(args.getOrNull(i), t, "argument $i") }
    }
}

/** A JS value as [type]: String, Boolean, Double (any number), Int, Map from an object, null only when nullable. */
internal fun fromJs(value: Any?, type: KType, what: String): Any? {
    if (value == null) {
        if (type.isMarkedNullable) return null
    } else when (type.classifier) {
        String::class -> if (value is String) return value
        Boolean::class -> if (value is Boolean) return value
        Double::class -> if (value is Number) return value.toDouble()
        Int::class -> if (value is Number && value.toDouble() == value.toInt().toDouble()) return value.toInt()
        Map::class -> if (value is Map<*, *> && value.keys.all { it is String }) return value
        Any::class -> return value
    }
    val name = (type.classifier as? KClass<*>)?.simpleName + if (type.isMarkedNullable) "?" else ""
    throw CodedException("ERR_ARGUMENT_CAST", "Cannot cast $what ($value) to $name", null)
}

@Suppress("FunctionName")
infix fun <R> AsyncFunctionBuilder.Coroutine(block: suspend CoroutineScope.() -> R) =
    set(emptyList()) { block() }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified P0, R> AsyncFunctionBuilder.Coroutine(noinline block: suspend CoroutineScope.(P0) -> R) =
    set(listOf(typeOf<P0>())) { block(it[0] as P0) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified P0, reified P1, R> AsyncFunctionBuilder.Coroutine(noinline block: suspend CoroutineScope.(P0, P1) -> R) =
    set(listOf(typeOf<P0>(), typeOf<P1>())) { block(it[0] as P0, it[1] as P1) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified P0, reified P1, reified P2, R> AsyncFunctionBuilder.Coroutine(
    noinline block: suspend CoroutineScope.(P0, P1, P2) -> R,
) = set(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { block(it[0] as P0, it[1] as P1, it[2] as P2) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunctionBuilder.Coroutine(
    noinline block: suspend CoroutineScope.(P0, P1, P2, P3) -> R,
) = set(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    block(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunctionBuilder.Coroutine(
    noinline block: suspend CoroutineScope.(P0, P1, P2, P3, P4) -> R,
) = set(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    block(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
}
