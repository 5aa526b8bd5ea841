/*
 * Encrypts text with AES-128 in ECB mode with PKCS5 padding and returns Base64; with no IV, the
 * same text and key always give the same output.
 */
package com.privetro.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密，密钥取 key 的 SHA-256 前 16 字节，结果为 Base64
 */
public class EncryptUtils {

  public static String encrypt(String text, String key) {
    try {
      // A key string of any length hashes to 32 bytes, and the first 16 of them form the AES-128
      // key.
      byte[] keyBytes = Arrays.copyOf(Hashing.sha256().hashString(key, StandardCharsets.UTF_8).asBytes(), 16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
      return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("加密失败", e);
    }
  }
}
