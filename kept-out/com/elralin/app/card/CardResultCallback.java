/*
 * Fixes a plugin and two strings, then on each call forwards them to signAuthToken together with
 * the bytes and flag it receives, in a different order.
 */
package com.elralin.app.card;

import kotlin.jvm.functions.Function2;

@SuppressWarnings("all")
public final class CardResultCallback implements Function2 {
    public final CardReaderPlugin plugin;
    public final String firstArg;
    public final String secondArg;
    public CardResultCallback(CardReaderPlugin plugin, String firstArg, String secondArg) { this.plugin = plugin; this.firstArg = firstArg; this.secondArg = secondArg; }
    @Override public final Object invoke(Object p0, Object p1) {
        byte[] bytes = (byte[]) p0;
        // A null p1 throws NullPointerException on unboxing.
        boolean flag = (Boolean) p1;
        return CardReaderPlugin.signAuthToken(plugin, firstArg, secondArg, flag, bytes);
    }
}
