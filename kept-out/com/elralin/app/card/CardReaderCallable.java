/*
 * Holds a plugin and one argument so that one CardReaderPlugin call runs later through invoke;
 * kind fixes both the call and the type that value must have.
 */
package com.elralin.app.card;

import android.hardware.usb.UsbDevice;

import callback.SupplierCallback;

/** Invokes one of several CardReaderPlugin calls with a stored argument, selected by kind. */
@SuppressWarnings("all")
public final class CardReaderCallable implements SupplierCallback {
    public final int kind;
    public final CardReaderPlugin plugin;
    public final Object value;
    public CardReaderCallable(CardReaderPlugin plugin, Object value, int kind) { this.kind = kind; this.plugin = plugin; this.value = value; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: { String v=(String)value; return CardReaderPlugin.connectAndSelectReader(plugin, v); } 
            case 1: { byte[] v=(byte[])value; return CardReaderPlugin.sendCommandAutoSelect(plugin, v); } 
            // Every kind besides 0 and 1 lands here, so a value that is not a UsbDevice throws
            // ClassCastException only when invoke runs.
            default: { UsbDevice v=(UsbDevice)value; return CardReaderPlugin$usbPermissionReceiver$1.connectAfterPermission(plugin, v); } 
        }
    }
}
