package com.jalvoro.javaclient;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// The 8-byte-block, 8-byte-key core is the JDK's DES ("DES/ECB/NoPadding"); no part holds the original algorithm.
public class BlockCipher
{
  private static Cipher des;
  private static SecretKeySpec desKey;

  public static synchronized void setKey(byte[] key)
  {
    desKey = new SecretKeySpec(key, 0, 8, "DES");
  }

  public static synchronized void encipher(byte[] output, byte[] input)
  {
    transform(Cipher.ENCRYPT_MODE, output, input);
  }

  public static synchronized void decipher(byte[] output, byte[] input)
  {
    transform(Cipher.DECRYPT_MODE, output, input);
  }

  private static void transform(int mode, byte[] output, byte[] input)
  {
    try {
      if (des == null)
        des = Cipher.getInstance("DES/ECB/NoPadding");
      des.init(mode, desKey);
      des.doFinal(input, 0, 8, output, 0);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
