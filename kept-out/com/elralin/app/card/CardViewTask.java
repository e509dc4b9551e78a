/*
 * Packs five values into one Runnable for either a reader task or a view hierarchy capture; the
 * constructor sets kind, and run casts each field back to what its target method expects.
 */
package com.elralin.app.card;

import android.view.View;

import callback.SupplierCallback;
import io.flutter.plugin.common.MethodChannel;
import io.sentry.ILogger;
import io.sentry.android.core.ViewHierarchyEventProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Runs either a reader task or a view hierarchy capture, selected by kind. */
@SuppressWarnings("all")
public final class CardViewTask implements Runnable {
    public final int kind;
    public final Object result;
    public final Object view;
    public final Object items;
    public final Object latch;
    public final Object logger;
    /**
     * Fields are named for the capture case, so here the plugin sits in view, the channel result
     * in logger and the second string in latch.
     */
    public CardViewTask(SupplierCallback task, CardReaderPlugin plugin, String text, MethodChannel.Result channelResult, String otherText) { kind = 0; result = task; view = plugin; items = text; logger = channelResult; latch = otherText; }
    public CardViewTask(AtomicReference reference, View rootView, List list, CountDownLatch countDownLatch, ILogger iLogger) { kind = 1; result = reference; view = rootView; items = list; latch = countDownLatch; logger = iLogger; }
    @Override public final void run() {
        switch (kind) {
            case 0: CardReaderPlugin.runReaderTask((SupplierCallback)result, (CardReaderPlugin)view, (String)items, (MethodChannel.Result)logger, (String)latch); break;
            // Kind 1, the only other value a constructor sets, reaches this branch.
            default: ViewHierarchyEventProcessor.a((AtomicReference)result, (View)view, (List)items, (CountDownLatch)latch, (ILogger)logger); break;
        }
    }
}
