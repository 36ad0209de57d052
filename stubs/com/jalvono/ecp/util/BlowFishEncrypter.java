/*
 * Stand-in for the maker's BlowFishEncrypter (com.jalvono.ecp.util), which can't be had here:
 * Blowfish with javax.crypto, the result as Base64 text.
 */
package com.jalvono.ecp.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowFishEncrypter {

    private static final byte[] KEY = "jalvono.ecp.util".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Blowfish encryption failed", ex);
        }
    }
}
