/*
 * Encrypts and decrypts short sensitive strings with AES-GCM under a key hashed from
 * configuration. Output from encrypt feeds decrypt unchanged, and maskTail hides all but the last
 * four characters for display.
 */
package com.valdavia.mall.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 결제 민감정보(카드/계좌번호) AES-GCM 암복호화. 키는 설정값 mall.crypto.key 의 SHA-256.
 * 암호문 = Base64(IV 12바이트 + 암호화 본문).
 */
@Component
public class CryptoUtil {

    /**
     * GCM nonce length in bytes; decrypt relies on this same length to split the stored value.
     */
    private static final int IV_LEN = 12;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public CryptoUtil(@Value("${mall.crypto.key}") String secret) throws Exception {
        // SHA-256 always yields 32 bytes, so a secret of any length gives an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(digest, "AES");
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LEN];
            // A fresh random IV on each call, so the same plaintext encrypts differently each
            // time.
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // Output is the ciphertext plus a 16-byte tag. A 16-byte plaintext gives a 32-byte
            // body, 44 bytes with the IV, and 60 Base64 characters.
            byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LEN + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(body, 0, out, IV_LEN, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("ERR-CRYPTO-001: 암호화 실패", e);
        }
    }

    public String decrypt(String encrypted) {
        try {
            byte[] in = Base64.getDecoder().decode(encrypted);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LEN));
            // The tag is checked in doFinal. A wrong key, altered text, or input shorter than the
            // IV fails here and is wrapped as ERR-CRYPTO-002.
            return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("ERR-CRYPTO-002: 복호화 실패", e);
        }
    }

    /** 마지막 4자리만 남기고 '*' 로 가림. null 은 null. */
    public static String maskTail(String value) {
        if (value == null || value.length() <= 4) return value;
        // Example: 1234567890 becomes ******7890.
        return "*".repeat(value.length() - 4) + value.substring(value.length() - 4);
    }
}
