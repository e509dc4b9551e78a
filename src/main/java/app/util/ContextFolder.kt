package app.util

import kotlin.coroutines.CoroutineContext

/**
 * The fold step of CombinedContext.toString: joins the elements' texts with ", ", oldest first.
 * CombinedContext puts the brackets round the result. The kind that its caller passes selects
 * nothing: this is the only step.
 */
internal class ContextFolder(@Suppress("UNUSED_PARAMETER") kind: Int) :
    Function2<String, CoroutineContext.Element, String> {
    override fun invoke(acc: String, element: CoroutineContext.Element): String =
        if (acc.isEmpty()) element.toString() else "$acc, $element"
}
