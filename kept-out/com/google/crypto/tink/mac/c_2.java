/*
 * Lets one small object serve as a MAC primitive factory, a primitive constructor or a supplier
 * that may throw; each method forwards to a single static helper picked by variant and returns its
 * result.
 */
package com.google.crypto.tink.mac;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.KeysetHandleInterface;
import com.google.crypto.tink.internal.LegacyProtoKey;
import com.google.crypto.tink.internal.PrimitiveConstructor;
import com.google.crypto.tink.internal.PrimitiveWrapper;
import com.google.crypto.tink.internal.TinkBugException;
import com.google.crypto.tink.mac.internal.ChunkedHmacImpl;
import com.google.crypto.tink.mac.internal.LegacyFullMac;
import com.google.crypto.tink.subtle.PrfMac;

import java.security.GeneralSecurityException;

/**
 * One class backs three interfaces, and variant decides what each method calls. Each method covers only
 * its own values and sends all others to its default branch. A value meant for another method
 * never fails; it silently runs that default.
 */
@SuppressWarnings("all")
public final class c_2 implements PrimitiveWrapper.PrimitiveFactory, PrimitiveConstructor.PrimitiveConstructionFunction, TinkBugException.ThrowingSupplier {
    /**
     * Set once; the listed values split by method, with 0 to 3 for create, 4, 5, 11 and 12 for
     * constructPrimitive, and 6 to 10, 13 and 15 to 18 for get.
     */
    public final int variant;

    public c_2(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object create(KeysetHandleInterface.Entry entry) throws GeneralSecurityException {
        switch (variant) {
            case 0: return MacConfigurationV0$1.b(entry);
            case 1: return MacConfigurationV0$1.a(entry);
            case 2: return MacConfigurationV1$1.a(entry);
            // Variant 3 and every unlisted value go to MacConfigurationV1$1.b.
            default: return MacConfigurationV1$1.b(entry);
        }
    }


    @Override
    public final Object get() throws GeneralSecurityException {
        switch (variant) {
            case 6: return AesCmacKeyManager.e();
            case 7: return AesCmacKeyManager.c();
            case 8: return HmacKeyManager.b();
            case 9: return HmacKeyManager.a();
            case 10: return HmacKeyManager.c();
            case 13: return HmacKeyManager.d();
            case 15: return PredefinedMacParameters.c();
            case 16: return PredefinedMacParameters.d();
            case 17: return PredefinedMacParameters.b();
            case 18: return PredefinedMacParameters.e();
            // Variant 14, unlisted above, lands here like any other unlisted value.
            default: return PredefinedMacParameters.a();
        }
    }

    @Override
    public final Object constructPrimitive(Key key) throws GeneralSecurityException {
        switch (variant) {
            // A key of another class makes this cast, and the HmacKey and LegacyProtoKey casts
            // below, throw ClassCastException.
            case 4: return AesCmacKeyManager.d((AesCmacKey) key);
            case 5: return AesCmacKeyManager.b((AesCmacKey) key);
            case 11: return new ChunkedHmacImpl((HmacKey) key);
            case 12: return PrfMac.create((HmacKey) key);
            // Unlisted variants treat the key as a LegacyProtoKey.
            default: return LegacyFullMac.create((LegacyProtoKey) key);
        }
    }
}
