/*
 * Stores a target, a payload and a timestamp so one of three static callbacks runs later; run
 * casts the stored objects to what the chosen callback needs.
 */
package com.elralin.app.card;

import android.content.res.Configuration;

import io.sentry.android.core.AppComponentsBreadcrumbsIntegration;
import io.sentry.android.replay.capture.BufferCaptureStrategy;

import kotlin.jvm.functions.Function2;

/** Runs one of several timestamped callbacks, selected by kind. */
@SuppressWarnings("all")
public final class CardReplayTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long timestamp;
    /**
     * A String for kind 0, a Configuration for kind 1, otherwise a Function2.
     */
    public final Object config;
    public CardReplayTask(Object target, Object config, long timestamp, int kind) { this.kind = kind; this.target = target; this.config = config; this.timestamp = timestamp; }
    /**
     * Always sets kind 1, so objects built here go to the breadcrumbs callback.
     */
    public CardReplayTask(io.sentry.android.core.AppComponentsBreadcrumbsIntegration integration, long time, android.content.res.Configuration configuration) { kind = 1; target = integration; timestamp = time; config = configuration; }
    @Override public final void run() {
        switch (kind) {
            case 0: CardReaderPlugin.sendSlowOpEvent((CardReaderPlugin)this.target, (String)this.config, this.timestamp); break;
            case 1: { AppComponentsBreadcrumbsIntegration target = (AppComponentsBreadcrumbsIntegration) this.target;
            Configuration config = (Configuration) this.config;
            AppComponentsBreadcrumbsIntegration.b(target, timestamp, config); break; } 
            // Every kind besides 0 and 1 lands here; a target that is not a BufferCaptureStrategy
            // throws ClassCastException at this point.
            default: BufferCaptureStrategy.d((BufferCaptureStrategy)this.target, (Function2)this.config, this.timestamp); break;
        }
    }
}
