/* Stand-in for the host platform's settings encryption: AES with the key of setting "encrypt.key"; encoded text carries the prefix "d@f*g:". */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypters {
    public static final String PREFIX = "d@f*g:";

    public static String encode(String text) {
        if (text == null || text.startsWith(PREFIX)) {
            return text;
        }
        return PREFIX + Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Plain text comes back as it is. */
    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        byte[] raw = Base64.getDecoder().decode(text.substring(PREFIX.length()));
        return new String(run(Cipher.DECRYPT_MODE, raw), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            String key = System.getProperty("encrypt.key", "local-stand-in");
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encode" : "decode"), e);
        }
    }
}
