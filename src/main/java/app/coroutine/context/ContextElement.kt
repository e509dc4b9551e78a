package app.coroutine.context

import kotlin.coroutines.CoroutineContext

internal abstract class ContextElement(
    final override val key: CoroutineContext.Key<*>
) : CoroutineContext.Element {
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // A lone element is a context holding only itself. The unchecked cast relies on a matching
        // key being typed to E.
        return if (this.key == key) this as E else
            null
    }

    final override fun <R> fold(
        initial: R,
        operation: Function2<R, CoroutineContext.Element, R>
    ): R {
        // Visits this single element exactly once.
        return operation(initial, this)
    }

    // Removing this element leaves this package's EmptyCoroutineContext, which CombinedContext
    // looks for when it collapses a chain to its lone element.
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (this.key == key) EmptyCoroutineContext else this
}
