/*
 * Stand-in for the PKI smart card behind the ACS reader (a device, not rebuilt here). The host
 * side gives it its PIN, its RSA private key and the X.509 certificate for that key. It answers the
 * APDUs the plugin sends: the SE version, SELECT of the PKI applet, VERIFY of the PIN, GET DATA of
 * the certificate (tag DF24: four bytes of DER length, then the zlib-deflated DER) and of the key
 * metadata (tag DF20), MSE SET of the signing algorithm, and PSO signing, plain or chained with
 * CLA 0x10. Algorithm 0x57 pads the data with PKCS#1 v1.5 before the RSA operation, 0x17 takes a
 * whole modulus-sized block as it is. Answers longer than 256 bytes are chained with 61xx and
 * GET RESPONSE.
 */
package com.acs.smartcard;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class StandInCard {
    private static final byte[] PKI_AID = {
        (byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x97, 0x42, 0x54, 0x46, 0x59
    };
    private static final int SW_OK = 0x9000;
    private static final int ALG_PKCS1 = 0x57;
    private static final int ALG_RAW = 0x17;

    private final int[] version;
    private final byte[] pin;
    private final RSAPrivateKey key;
    private final byte[] certificateObject;

    private boolean selected;
    private boolean pinVerified;
    private int algorithm = -1;
    private final ByteArrayOutputStream signInput = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];

    /** version is "major.minor.patch", as the SE version command reports it. */
    public StandInCard(String version, String pin, RSAPrivateKey key, byte[] certificateDer) {
        this.version = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
        this.pin = pin.getBytes(StandardCharsets.UTF_8);
        this.key = key;
        this.certificateObject = tlv(0xDF24, compressedCertificate(certificateDer));
    }

    byte[] answerToReset() {
        return new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    }

    synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        if (ins == 0xC0) {
            return nextChunk(apdu.length > 4 ? apdu[4] & 0xFF : 0);
        }
        pending = new byte[0];
        if (cla == 0x88 && ins == 0x08) {
            ByteBuffer out = ByteBuffer.allocate(12);
            for (int part : version) {
                out.putInt(part);
            }
            return reply(out.array());
        }
        byte[] data = commandData(apdu);
        switch (ins) {
            case 0xA4:
                selected = startsWith(data, PKI_AID);
                pinVerified = false;
                algorithm = -1;
                return status(selected ? SW_OK : 0x6A82);
            case 0x20:
                if (!selected) {
                    return status(0x6985);
                }
                pinVerified = Arrays.equals(data, pin);
                return status(pinVerified ? SW_OK : 0x6300);
            case 0xCB:
                return getData(data);
            case 0x22:
                if (!selected) {
                    return status(0x6985);
                }
                int alg = data.length > 2 ? data[2] & 0xFF : -1;
                if (alg != ALG_PKCS1 && alg != ALG_RAW) {
                    return status(0x6A80);
                }
                algorithm = alg;
                signInput.reset();
                return status(SW_OK);
            case 0x2A:
                return sign(cla, data);
            default:
                return status(0x6D00);
        }
    }

    private byte[] getData(byte[] tagList) {
        if (!selected) {
            return status(0x6985);
        }
        int tag = tagList.length >= 4 ? ((tagList[2] & 0xFF) << 8) | (tagList[3] & 0xFF) : -1;
        if (tag == 0xDF24) {
            return reply(certificateObject);
        }
        if (tag == 0xDF20) {
            int bits = key.getModulus().bitLength();
            return reply(tlv(0xDF20, new byte[] {(byte) 0x81, (byte) (bits >> 8), (byte) bits}));
        }
        return status(0x6A88);
    }

    private byte[] sign(int cla, byte[] data) {
        if (!pinVerified) {
            return status(0x6982);
        }
        if (algorithm < 0) {
            return status(0x6985);
        }
        signInput.write(data, 0, data.length);
        if ((cla & 0x10) != 0) {
            return status(SW_OK);
        }
        byte[] input = signInput.toByteArray();
        signInput.reset();
        int k = (key.getModulus().bitLength() + 7) / 8;
        byte[] block;
        if (algorithm == ALG_PKCS1) {
            if (input.length > k - 11) {
                return status(0x6A80);
            }
            block = new byte[k];
            block[1] = 0x01;
            Arrays.fill(block, 2, k - input.length - 1, (byte) 0xFF);
            System.arraycopy(input, 0, block, k - input.length, input.length);
        } else {
            block = input;
        }
        BigInteger m = new BigInteger(1, block);
        if (block.length != k || m.compareTo(key.getModulus()) >= 0) {
            return status(0x6A80);
        }
        return reply(unsigned(m.modPow(key.getPrivateExponent(), key.getModulus()), k));
    }

    private byte[] reply(byte[] data) {
        pending = data;
        return nextChunk(0);
    }

    /** Sends up to le bytes (0 is 256) of the waiting answer, with 61xx while more waits. */
    private byte[] nextChunk(int le) {
        int n = Math.min(le == 0 ? 256 : le, pending.length);
        byte[] out = Arrays.copyOf(pending, n + 2);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        int sw = pending.length == 0 ? SW_OK : 0x6100 | Math.min(pending.length, 256) & 0xFF;
        out[n] = (byte) (sw >> 8);
        out[n + 1] = (byte) sw;
        return out;
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] commandData(byte[] apdu) {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        return Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length
                && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static byte[] compressedCertificate(byte[] der) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).putInt(der.length).array(), 0, 4);
        try (DeflaterOutputStream deflater =
                new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION))) {
            deflater.write(der);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag >> 8);
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }
}
