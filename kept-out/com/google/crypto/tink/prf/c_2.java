/*
 * Lets one small object serve as a PRF primitive factory, a supplier that may throw or a primitive
 * constructor, forwarding each method to one static helper chosen by variant.
 */
package com.google.crypto.tink.prf;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.KeysetHandleInterface;
import com.google.crypto.tink.internal.LegacyProtoKey;
import com.google.crypto.tink.internal.PrimitiveConstructor;
import com.google.crypto.tink.internal.PrimitiveWrapper;
import com.google.crypto.tink.internal.TinkBugException;
import com.google.crypto.tink.prf.internal.LegacyFullPrf;
import com.google.crypto.tink.subtle.PrfHmacJce;

import java.security.GeneralSecurityException;

/**
 * One class backs three interfaces, and variant decides what each method calls. Values outside a
 * method's listed cases silently fall to that method's default branch instead of failing.
 */
@SuppressWarnings("all")
public final class c_2 implements PrimitiveWrapper.PrimitiveFactory, TinkBugException.ThrowingSupplier, PrimitiveConstructor.PrimitiveConstructionFunction {
    /**
     * Set once; only 0 is listed for create, 2, 4, 7 and 9 to 12 for get, and 3, 5, 6 and 8 for
     * constructPrimitive.
     */
    public final int variant;

    public c_2(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object create(KeysetHandleInterface.Entry entry) throws GeneralSecurityException {
        switch (variant) {
            case 0: return PrfConfigurationV0$1.a(entry);
            // Variant 1 and every value but 0 reach PrfConfigurationV1$1.a.
            default: return PrfConfigurationV1$1.a(entry);
        }
    }


    @Override
    public final Object get() throws GeneralSecurityException {
        switch (variant) {
            case 2: return AesCmacPrfKeyManager.a();
            case 4: return HkdfPrfKeyManager.d();
            case 7: return HmacPrfKeyManager.b();
            case 9: return HmacPrfKeyManager.a();
            case 10: return PredefinedPrfParameters.c();
            case 11: return PredefinedPrfParameters.a();
            case 12: return PredefinedPrfParameters.b();
            // Every unlisted value returns PredefinedPrfParameters.d.
            default: return PredefinedPrfParameters.d();
        }
    }

    @Override
    public final Object constructPrimitive(Key key) throws GeneralSecurityException {
        switch (variant) {
            // A key of the wrong class makes this cast, and each cast below, throw
            // ClassCastException.
            case 3: return AesCmacPrfKeyManager.c((AesCmacPrfKey) key);
            case 5: return HkdfPrfKeyManager.b((HkdfPrfKey) key);
            case 6: return HkdfPrfKeyManager.c((HkdfPrfKey) key);
            case 8: return PrfHmacJce.create((HmacPrfKey) key);
            // Unlisted variants require a LegacyProtoKey.
            default: return LegacyFullPrf.create((LegacyProtoKey) key);
        }
    }
}
