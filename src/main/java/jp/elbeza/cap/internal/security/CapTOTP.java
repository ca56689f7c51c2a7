package jp.elbeza.cap.internal.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password of RFC 6238 with HMAC-SHA1.
 */
public class CapTOTP {
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * @param key    the shared secret, hex encoded
     * @param time   the time step counter, hex encoded (at most 16 digits)
     * @param digits the number of digits to return, as text ("6")
     * @return the code, left-padded with zeros to the given length
     */
    public static String generateTOTP(String key, String time, String digits) throws GeneralSecurityException {
        int codeDigits = Integer.decode(digits);
        StringBuilder counter = new StringBuilder(time);
        while (counter.length() < 16) {
            counter.insert(0, '0');
        }

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(CapHexEncoding.decode(key), "RAW"));
        byte[] hash = mac.doFinal(CapHexEncoding.decode(counter.toString()));

        // dynamic truncation
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);

        StringBuilder result = new StringBuilder(Integer.toString(binary % DIGITS_POWER[codeDigits]));
        while (result.length() < codeDigits) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
