/*
 * Holds a coroutine context as a chain of nodes, each pairing one element with the context to its
 * left. Lookup walks from the outermost node inward. Fold visits the innermost element first.
 * Removal rebuilds only the nodes above the removed element. Equality and hashing ignore the order
 * of elements, so two chains with the same elements match however they were built.
 */
package app.coroutine.context

import app.util.ContextFolder
import java.io.Serializable
import kotlin.coroutines.CoroutineContext

internal class CombinedContext(
    private val element: CoroutineContext.Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // Looping instead of recursing keeps a long chain from costing stack depth.
        var cur: CombinedContext = this

        while (true) {
            val found = cur.element[key]

            if (found != null) {
                return found
            }

            val next = cur.left

            if (next is CombinedContext) {
                cur = next

                continue
            }

            // The innermost left is not a node, so it answers the lookup itself.
            return next[key]
        }
    }

    override fun <R> fold(
        initial: R,
        operation: Function2<R, CoroutineContext.Element, R>
    ): R {
        // Folding the left side first hands the innermost element to operation first, so node(C,
        // node(B, A)) gives the elements to operation as A, B, C.
        return operation(this.left.fold(initial, operation), this.element)
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (this.element[key] != null) {
            // Dropping this node removes its element, and the rest of the chain is reused as it
            // is.
            return this.left
        } else {
            val newLeft = this.left.minusKey(key)
            // Getting the same instance back means the key was absent further in, so this node is
            // returned unchanged rather than rebuilt.
            return if (newLeft === this.left) {
                this
            } else if (newLeft === EmptyCoroutineContext || newLeft === kotlin.coroutines.EmptyCoroutineContext) {
                // Collapses to the lone element so no node is left holding an empty context, this
                // package's or, from an element outside it, the standard library's.
                this.element
            } else
                CombinedContext(
                    this.element,
                    newLeft
                )
        }
    }

    // Equal when both chains have the same length and every element of this one is found in the other
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is CombinedContext) {
                // A node whose left is not a node holds two elements, so counting starts at 2;
                // node(C, node(B, A)) counts 3.
                var size = 2
                var that: CombinedContext = other

                while (that.left is CombinedContext) {
                    ++size
                    that = that.left
                }

                var thisContext: CombinedContext = this
                var cur = 2

                while (thisContext.left is CombinedContext) {
                    ++cur
                    thisContext = thisContext.left
                }

                if (cur == size) {
                    var node: CombinedContext = this
                    var containsAll = false

                    while (true) {
                        val current: CoroutineContext.Element = node.element
                        // Each element of this chain must be exactly what other returns for its
                        // key.
                        if (other[current.key] != current) {
                            containsAll = false
                            break
                        }

                        val nextLeft = node.left
                        if (nextLeft !is CombinedContext) {
                            // The innermost left is taken to be a single element; minusKey keeps
                            // that shape by collapsing onto the element instead of wrapping an
                            // empty context.
                            val last: CoroutineContext.Element = nextLeft as CoroutineContext.Element
                            containsAll = other[last.key] == last
                            break
                        }

                        node = nextLeft
                    }

                    if (containsAll) {
                        return true
                    }
                }

                return false
            }

            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // A sum of element hashes does not depend on order, which matches equals.
        return this.left.hashCode() + this.element.hashCode()
    }

    override fun toString(): String {
        return "[" + (this.fold("", ContextFolder(3))) + "]"
    }
}
