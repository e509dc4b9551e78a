/*
 * Lets one class serve as several unrelated callbacks. Each override casts the stored delegate to
 * the type its helper expects and passes it on with the callback's own arguments. kind matters
 * only in the two methods that branch on it; the other overrides ignore it. Callers must pair each
 * delegate with the interface method and kind that will be invoked, because any other pairing
 * fails the cast with a ClassCastException.
 */
package com.elralin.app.card

import android.view.View
import com.acs.smartcard.Reader
import io.flutter.util.ViewUtils
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutterPlugin
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils
import kotlin.jvm.internal.o_2

// Shared callback; kind selects which target the wrapped delegate is forwarded to.
class DelegatingCallback(
    @JvmField val delegate: Any,
    @JvmField val kind: Int,
) : Reader.OnStateChangeListener,
    ScopeCallback,
    HintUtils.SentryHintFallback,
    Scope.IWithPropagationContext,
    y3.b_2,
    ViewUtils.ViewVisitor {

    /**
     * The argument is not used; the result is the delegate itself, cast to the return type.
     */
    override fun a(value: a4.c_2): a4.e_2 = delegate as a4.e_2

    override fun accept(propagationContext: PropagationContext) {
        TracingUtils.b(delegate as IScope, propagationContext)
    }

    override fun onStateChange(slotNum: Int, prevState: Int, currState: Int) {
        CardReaderPlugin.onReaderStateChange(delegate as CardReaderPlugin, slotNum, prevState, currState)
    }

    /**
     * Kinds 1 through 6 each pick a helper with its own delegate type; every other kind, including
     * 0 and 7, treats the delegate as a PropagationContext.
     */
    override fun run(scope: IScope) {
        when (kind) {
            1 -> SentryGestureListener.e(delegate as SentryGestureListener, scope)
            2 -> SentryGestureListener.d(delegate as Array<ITransaction>, scope)
            3 -> BufferCaptureStrategy.a(delegate as BufferCaptureStrategy, scope)
            4 -> SessionCaptureStrategy.b(delegate as SessionCaptureStrategy, scope)
            5 -> SentryFlutterPlugin.Companion.b(delegate as String, scope)
            6 -> SentryFlutterReplayRecorder.b(delegate as o_2, scope)
            else -> TracingUtils.c(scope, delegate as PropagationContext)
        }
    }

    /**
     * Only kind 7 uses the logger path; every other kind expects the delegate to be a nullable
     * consumer.
     */
    override fun accept(hint: Any?, clazz: Class<*>) {
        when (kind) {
            7 -> HintUtils.a(delegate as ILogger, hint, clazz)
            else -> HintUtils.b(delegate as HintUtils.SentryNullableConsumer<Any?>, hint, clazz)
        }
    }

    /**
     * The delegate must be an array of classes; the Boolean result is whatever ViewUtils.a
     * returns.
     */
    override fun run(view: View): Boolean {
        return ViewUtils.a(delegate as Array<Class<*>>, view)
    }
}
