/*
 * Lets a CardReaderPlugin action be handed to anything that takes a Runnable; kind 0 runs the
 * periodic state check and every other kind polls for a card.
 */
package com.elralin.app.card;

/** Runs one of two periodic CardReaderPlugin actions, selected by kind. */
@SuppressWarnings("all")
public final class CardReaderRunnable implements Runnable {
    public final int kind;
    public final CardReaderPlugin plugin;
    public CardReaderRunnable(CardReaderPlugin plugin, int kind) { this.kind = kind; this.plugin = plugin; }
    @Override public final void run() {
        switch (kind) {
            case 0: CardReaderPlugin.periodicStateCheck(plugin); break;
            default: CardReaderPlugin.pollCard(plugin); break;
        }
    }
}
