package com.jalvoro.javaclient;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// The 32-byte-key cipher is the JDK's AES-256 ("AES/ECB/PKCS5Padding", output up to 16 bytes longer); no part holds the original algorithm, so init's two ints and IV are not used.
public class CipherEngine
{
  private Cipher encipher;
  private Cipher decipher;

  public void init(int mode, byte[] key, int keyMode, byte[] iv)
  {
    try {
      SecretKeySpec aesKey = new SecretKeySpec(key, 0, 32, "AES");
      this.encipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      this.encipher.init(Cipher.ENCRYPT_MODE, aesKey);
      this.decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      this.decipher.init(Cipher.DECRYPT_MODE, aesKey);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  // Enciphers length bytes of input into output; returns the output length, or -1 on failure.
  public synchronized int process(byte[] input, int length, byte[] output)
  {
    return transform(this.encipher, input, length, output);
  }

  // Deciphers length bytes of input into output; returns the output length, or -1 on failure.
  public synchronized int decrypt(byte[] input, int length, byte[] output)
  {
    return transform(this.decipher, input, length, output);
  }

  private static int transform(Cipher cipher, byte[] input, int length, byte[] output)
  {
    try {
      byte[] result = cipher.doFinal(input, 0, length);
      System.arraycopy(result, 0, output, 0, result.length);
      return result.length;
    } catch (GeneralSecurityException e) {
      return -1;
    }
  }
}
