/*
 * Encrypts text with AES in CBC mode, using a key derived from a password, and decrypts the
 * result. encrypt puts a fresh random 16-byte IV in front of the ciphertext, and decrypt splits
 * the same layout apart, so both sides share only the password.
 */
package com.jf.serialscreen.core.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding；密钥为口令的 SHA-256，密文前 16 字节为随机 IV
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    /**
     * Shared generator; a new IV per call means the same text and password give different output
     * each time.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(String text, String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, iv);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext; e.g. 3 bytes of text pad to one 16-byte block, giving
            // 32 bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(byte[] data, String password) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            // Input shorter than the IV is rejected before any cipher work.
            throw new GeneralSecurityException("Data too short");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws GeneralSecurityException {
        // SHA-256 of the UTF-8 password gives a 32-byte key, so AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
