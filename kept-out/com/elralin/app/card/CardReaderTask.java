/*
 * Binds a reader name to one of three CardReaderPlugin actions so the action can run as a
 * Runnable; kind 0 posts an insertion and kind 1 expires a permission request.
 */
package com.elralin.app.card;

/** Runs one of several CardReaderPlugin actions on a reader name, selected by kind. */
@SuppressWarnings("all")
public final class CardReaderTask implements Runnable {
    public final int kind;
    public final CardReaderPlugin plugin;
    public final String name;
    public CardReaderTask(CardReaderPlugin plugin, String name, int kind) { this.kind = kind; this.plugin = plugin; this.name = name; }
    @Override public final void run() {
        switch (kind) {
            case 0: CardReaderPlugin.postCardInserted(plugin, name); break;
            case 1: CardReaderPlugin.expirePermissionRequest(plugin, name); break;
            // Every other kind, not only 2, posts a removal.
            default: CardReaderPlugin.postCardRemoved(plugin, name); break;
        }
    }
}
