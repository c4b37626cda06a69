package de.ixmevo.misc;

import java.util.Vector;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import de.ixmevo.BaseScreen;

public final class RsaEncoder {

    /**
     * Encrypts a String using a pre-defined modulus and exponent.
     *
     * @param text The String to encrypt
     * @return The Base64 encoded encrypted String
     * @throws Exception
     */
    public static String encrypt(final String text) throws Exception {
        return toBase64(encryptChunks(text));
    }

    /**
     * Internal Encryption method.
     *
     * @param text The String to encrypt
     * @return The encrypted chunks, each prefixed by its length
     * @throws Exception
     */
    private static byte[] encryptChunks(final String text) throws Exception {
        AsymmetricBlockCipher rsa = new RSAEngine();

        // 'true' means that we want to encrypt (not decrypt)
        rsa.init(true, getPublicKey());

        byte[] message = text.getBytes();
        byte[] result = null;

        int dataLen = 0;
        int offset = 0;
        int size = 0;

        // The encrypted chunks
        Vector chunks = new Vector();

        // Read chunks while bytes remain
        while ((size = message.length - offset) >= 1) {
            // Never read more than 50 bytes at once
            if (size > 50) {
                size = 50;
            }

            byte[] block = rsa.processBlock(message, offset, size);
            dataLen += block.length;
            chunks.addElement(block);

            offset += size;
        }

        // Assemble the result
        result = new byte[dataLen + chunks.size()];

        int index = 0;

        // Write the length of the packet first and the packet itself right after
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            // One length byte; a 1024-bit block gives 128, written as 0x80 (read it unsigned)
            result[index] = (byte) chunk.length;
            index++;

            for (int j = 0; j < chunk.length; j++) {
                result[index] = chunk[j];
                index++;
            }
        }

        return result;
    }

    /**
     * Returns the public key. The JAD property "rsa-modulus" (hex), when present, replaces the
     * built-in modulus.
     *
     * @return The key.
     */
    private static RSAKeyParameters getPublicKey() {
        String modulus  = "152176993831798707623278717288968604790622878180475568984267804502883510702862405997679162022411533897277338445512891411887195252023548877494926449978655918856148567699616948257372645189059363966624023991017660836141158912661956988908112137235209211203238085939759305599751020847436121192929657400345664670983";
        String exponent = "65537";

        BigInteger mod = new BigInteger(modulus);
        BigInteger exp = new BigInteger(exponent);

        String hex = null;
        if (BaseScreen.midlet != null) {
            hex = BaseScreen.midlet.getAppProperty("rsa-modulus");
        }
        if (hex != null && hex.trim().length() > 0) {
            mod = new BigInteger(hex.trim(), 16);
        }

        return new RSAKeyParameters(false, mod, exp);
    }

    /**
     * Base64 implementation.
     *
     * @param bytes The byte array data.
     * @return The encoded value.
     */
    private static String toBase64(final byte[] bytes) {
        StringBuffer result = new StringBuffer();
        int i = 0;

        for (; i < bytes.length - bytes.length%3; i += 3) {
            result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)((bytes[i] >> 2) & 0x3F)));
            result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)(((bytes[i] & 0x3) << 4) + ((bytes[i+1] >> 4) & 0xF))));
            result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)(((bytes[i+1] & 0xF) << 2) + ((bytes[i+2] >> 6) & 0x3))));
            result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)(bytes[i+2] & 0x3F)));
        }

        if (bytes.length%3 != 0) {
            if (bytes.length%3 == 2) {
                result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)((bytes[i] >> 2) & 0x3F)));
                result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)(((bytes[i] & 0x3) << 4) + ((bytes[i+1] >> 4) & 0xF))));
                result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)((bytes[i+1] & 0xF) << 2)));
                result.append("=");
            } else if (bytes.length%3 == 1) {
                result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)((bytes[i] >> 2) & 0x3F)));
                result.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte)(((bytes[i] & 0x3) << 4))));
                result.append("==");
            }
        }

        return result.toString();
    }
}
