package app.coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

internal object EmptyCoroutineContext : CoroutineContext, Serializable {
    /** Returns the given [initial] value. */
    override fun <R> fold(
        initial: R,
        operation: Function2<R, CoroutineContext.Element, R>
    ): R = initial

    /** Always returns `null`. */
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        null

    /** Returns the specified [context]. */
    override fun plus(context: CoroutineContext): CoroutineContext = context

    /** Always returns this empty context. */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

    /**
     * 0 is neutral in the sum CombinedContext.hashCode builds, so an empty context adds nothing.
     */
    override fun hashCode(): Int = 0
    override fun toString(): String = "EmptyCoroutineContext"
}
