package jp.elbeza.cap.internal.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CapCryptUtil {
    /**
     * MD5 of the UTF-8 bytes of text, as 32 hex digits; "" if the digest is not available.
     */
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return CapHexEncoding.encode(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
