/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding. The key is the bytes of a
 * key string, and the IV is a fixed value built by CapHexEncoding.decode from a hex constant.
 * encryptAes turns the plaintext into URL-safe Base64 with no line wrapping, and decryptAes
 * reverses exactly that encoding before deciphering, so the two interoperate only with the same
 * key string. Both methods print the stack trace and return null on any failure.
 */
package jp.elbeza.cap.internal.security;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES128で暗号化, 復号関連のUtilクラスです。
 */
public class CapAes128CryptUtil {
    // NOTE: "CBC"モードのPaddingスキームを利用
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final String CIPHER_ALGORITHM = "AES";

    // ゼロ埋めのIV
    private static final String IV_EMPTY_STRING = "00000000000000000000000000000000";

    /**
     * 入力文字のバイト長が128単位でない場合、暗号化できない（IllegalBlockSizeException）を起床するため、
     * PKCS#7形式のパディングを提供
     */
    @SuppressLint("TrulyRandom")
    public static String encryptAes(String encKeyStr, String targetStr) {

        try {

            final byte[] input = targetStr.getBytes();
            // getBytes() uses the platform default charset. AES accepts only 16-, 24- or 32-byte
            // keys, so any other length makes init throw, and the method returns null.
            final byte[] key = encKeyStr.getBytes();

            SecretKeySpec skeySpec = new SecretKeySpec(key, CIPHER_ALGORITHM);

            // NOTE: 利用するパディングスキームに注意
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

            // NOTE: ゼロ埋めのIVを利用
            byte[] iv = CapHexEncoding.decode(IV_EMPTY_STRING);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

            // Encrypt前の準備
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);

            // Sized for the padded ciphertext. PKCS7 always adds padding, so 20 input bytes become
            // 32, and 16 bytes also become 32.
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];

            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            // doFinal writes the padded final block at offset ctLength, directly after the blocks
            // that update produced.
            ctLength += cipher.doFinal(cipherText, ctLength);

            // These flags must match decryptAes: URL_SAFE uses '-' and '_' in place of '+' and
            // '/', and NO_WRAP omits line breaks.
            return Base64.encodeToString(cipherText, Base64.NO_WRAP | Base64.URL_SAFE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptAes(String decKeyStr, String ecryptString) {

        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below and yields
            // null.
            byte[] bytesFromEncryptedString = Base64.decode(ecryptString, Base64.NO_WRAP | Base64.URL_SAFE);

            final byte[] key = decKeyStr.getBytes();

            SecretKeySpec skeySpec = new SecretKeySpec(key, CIPHER_ALGORITHM);

            // NOTE: ゼロ埋めのIVを利用
            byte[] iv = CapHexEncoding.decode(IV_EMPTY_STRING);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

            // NOTE: 利用するパディングスキームに注意
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);

            // A wrong key or altered ciphertext usually fails the padding check and throws, which
            // ends in null.
            byte[] plainText = cipher.doFinal(bytesFromEncryptedString);

            // Decoded with the default charset, matching the getBytes() call in encryptAes.
            return new String(plainText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
