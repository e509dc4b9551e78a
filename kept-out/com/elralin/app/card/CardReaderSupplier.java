/*
 * Defers one argument-less CardReaderPlugin call until invoke and returns that call's result, so a
 * caller can pick the operation by a stored number.
 */
package com.elralin.app.card;

import callback.SupplierCallback;

/** Invokes one of several argument-less CardReaderPlugin calls, selected by kind. */
@SuppressWarnings("all")
public final class CardReaderSupplier implements SupplierCallback {
    public final int kind;
    public final CardReaderPlugin plugin;
    public CardReaderSupplier(CardReaderPlugin plugin, int kind) { this.kind = kind; this.plugin = plugin; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return CardReaderPlugin.listAvailableReaders(plugin);
            case 1: return CardReaderPlugin.closeReaderOnDetach(plugin);
            case 2: return CardReaderPlugin.disconnectReader(plugin);
            case 3: return CardReaderPlugin.stopMonitoring(plugin);
            case 4: return CardReaderPlugin.startMonitoring(plugin);
            // Any kind outside 0 to 4, negatives included, forces a reader state check instead of
            // failing.
            default: return CardReaderPlugin.checkReaderStateForced(plugin);
        }
    }
}
