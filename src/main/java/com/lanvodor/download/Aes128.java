/*
 * Builds an AES-128 CBC initialization vector from a hex string or a media sequence number, and
 * decrypts block-aligned ciphertext with it. decrypt tries PKCS5 padding first, then falls back to
 * a no-padding decrypt that strips the padding only when the trailing bytes are consistent.
 */
package com.lanvodor.download;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Aes128 {

    private Aes128() {}

    /**
     * The hex is right-aligned into 16 bytes: a 0x prefix is dropped, only the last 32 digits are
     * kept, and shorter input is left-padded with zeros. For example, "0x1A2B" gives iv[14]=0x1A
     * and iv[15]=0x2B, and a pair that fails to parse becomes 0. With null hex or fewer than two
     * digits, mediaSeq is stored big-endian in the last four bytes, so 258 gives iv[14]=1 and
     * iv[15]=2.
     */
    static byte[] iv(String hex, int mediaSeq) {
        byte[] iv = new byte[16];
        if (hex != null) {
            String s = hex.trim();
            if (s.startsWith("0x") || s.startsWith("0X")) {
                s = s.substring(2);
            }
            if (s.length() > 32) {
                s = s.substring(s.length() - 32);
            }
            if (s.length() >= 2) {
                StringBuilder sb = new StringBuilder();
                for (int i = s.length(); i < 32; i++) {
                    sb.append('0');
                }
                sb.append(s);
                String padded = sb.toString();
                for (int i = 0; i < 16; i++) {
                    try {
                        iv[i] = (byte) Integer.parseInt(
                                padded.substring(i * 2, i * 2 + 2), 16);
                    } catch (Throwable ignored) {
                        iv[i] = 0;
                    }
                }
                return iv;
            }
        }
        for (int i = 0; i < 4; i++) {
            iv[15 - i] = (byte) ((mediaSeq >>> (8 * i)) & 0xff);
        }
        return iv;
    }

    static byte[] decrypt(byte[] ct, byte[] key, byte[] iv) throws Exception {
        // Null, empty, or non-multiple-of-16 input is returned as is, without decrypting.
        if (ct == null || ct.length == 0 || (ct.length % 16) != 0) return ct;
        byte[] k = key;
        // A key of any other length is cut or zero-padded to 16 bytes.
        if (k.length != 16) {
            byte[] k16 = new byte[16];
            System.arraycopy(k, 0, k16, 0, Math.min(k.length, 16));
            k = k16;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"),
                    new IvParameterSpec(iv));
            return cipher.doFinal(ct);
        } catch (BadPaddingException e) {
            return decryptNoPadding(ct, k, iv);
        } catch (GeneralSecurityException e) {
            return decryptNoPadding(ct, k, iv);
        }
    }

    private static byte[] decryptNoPadding(byte[] ct, byte[] key, byte[] iv)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(ct);
        // The last byte is taken as a pad length. The tail is removed only if that length is 1–16
        // and every one of those bytes equals it, so a final 04 04 04 04 drops four bytes;
        // otherwise the raw plaintext is returned.
        int pad = plain.length > 0 ? (plain[plain.length - 1] & 0xff) : 0;
        if (pad > 0 && pad <= 16 && pad <= plain.length) {
            boolean ok = true;
            for (int i = plain.length - pad; i < plain.length; i++) {
                if ((plain[i] & 0xff) != pad) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                byte[] out = new byte[plain.length - pad];
                System.arraycopy(plain, 0, out, 0, out.length);
                return out;
            }
        }
        return plain;
    }
}
