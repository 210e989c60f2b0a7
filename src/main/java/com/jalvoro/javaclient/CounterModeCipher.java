/*
 * Encrypts and decrypts data in 8-byte blocks through three BlockCipher stages per block, with a
 * 32-bit counter that advances once per block. For each block the counter is enciphered under key2
 * to make a per-block key, which is held in iv. Encryption enciphers the data under key1 and then
 * under iv; decryption deciphers under iv and then under key1. Encryption and decryption keep
 * separate counters that both start from the seed, so a stream decrypts only if its blocks are
 * processed in the order they were encrypted.
 */
package com.jalvoro.javaclient;

public class CounterModeCipher extends BlockCipher
{
  private byte[] key1 = new byte[8];
  private byte[] key2 = new byte[8];
  private int encCounter;
  private int decCounter;

  byte[] inBlock = new byte[8];
  byte[] outBlock = new byte[8];
  byte[] tempBlock = new byte[8];

  byte[] iv = new byte[8];

  public CounterModeCipher(byte[] firstKey, byte[] secondKey, byte[] counterSeed)
  {
    init(firstKey, secondKey, counterSeed);
  }

  public void init(byte[] firstKey, byte[] secondKey, byte[] counterSeed) {
    for (int i = 0; i < 8; i++) {
      this.key1[i] = firstKey[i];
      this.key2[i] = secondKey[i];
    }

    // The seed's first four bytes are read little-endian, e.g. bytes 01 02 00 00 give 0x0201 =
    // 513.
    this.encCounter = (counterSeed[0] & 0xFF | (counterSeed[1] & 0xFF) << 8 | (counterSeed[2] & 0xFF) << 16 | (counterSeed[3] & 0xFF) << 24);
    this.decCounter = this.encCounter;
  }

  /**
   * Rounds length up to whole blocks, e.g. 13 bytes makes 2 blocks and returns 16, so input and
   * output must both have room for the padded length past their offsets.
   */
  public synchronized int encrypt(byte[] output, int outOffset, byte[] input, int inOffset, int length)
  {
    int j;
    int k;
    if (length % 8 > 0) {
      j = length / 8 + 1;
    }
    else
      j = length / 8;
    for (k = 0; k < j; k++)
    {
      for (int l = 0; l < 8; l++) {
        this.inBlock[l] = input[(k * 8 + l + inOffset)];
      }
      encryptBlock(this.outBlock, this.inBlock);
      for (int l = 0; l < 8; l++) {
        output[(k * 8 + l + outOffset)] = this.outBlock[l];
      }
    }

    return j * 8;
  }

  /**
   * Only whole blocks are processed, e.g. length 13 handles one block, and results are written
   * starting at index 0 of output.
   */
  public synchronized void decrypt(byte[] output, byte[] input, int inOffset, int length) {
    int i = length / 8;

    for (int j = 0; j < i; j++) {
      for (int k = 0; k < 8; k++) {
        this.inBlock[k] = input[(j * 8 + k + inOffset)];
      }
      decryptBlock(this.outBlock, this.inBlock);
      for (int k = 0; k < 8; k++)
        output[(j * 8 + k)] = this.outBlock[k];
    }
  }

  // The counter is enciphered with key2 and the result serves as the key of the final stage.
  private void encryptBlock(byte[] output, byte[] input)
  {
    // The counter goes into bytes 4 to 7 little-endian after four zero bytes. It is incremented
    // after use, so the first block uses the seed value.
    this.tempBlock[3] = (this.tempBlock[2] = this.tempBlock[1] = this.tempBlock[0] = 0);
    this.tempBlock[4] = (byte)(this.encCounter & 0xFF);
    this.tempBlock[5] = (byte)(this.encCounter >>> 8 & 0xFF);
    this.tempBlock[6] = (byte)(this.encCounter >>> 16 & 0xFF);
    this.tempBlock[7] = (byte)(this.encCounter >>> 24 & 0xFF);
    this.encCounter += 1;

    // setKey is called on the class itself, so each stage must set its key immediately before
    // enciphering.
    BlockCipher.setKey(this.key2);
    BlockCipher.encipher(this.iv, this.tempBlock);

    for (int i = 0; i < 8; i++) {
      this.tempBlock[i] = input[i];
    }
    BlockCipher.setKey(this.key1);
    BlockCipher.encipher(output, this.tempBlock);

    for (int i = 0; i < 8; i++) {
      this.tempBlock[i] = output[i];
    }
    BlockCipher.setKey(this.iv);
    BlockCipher.encipher(output, this.tempBlock);
  }

  private void decryptBlock(byte[] output, byte[] input)
  {
    this.tempBlock[3] = (this.tempBlock[2] = this.tempBlock[1] = this.tempBlock[0] = 0);
    this.tempBlock[4] = (byte)(this.decCounter & 0xFF);
    this.tempBlock[5] = (byte)(this.decCounter >>> 8 & 0xFF);
    this.tempBlock[6] = (byte)(this.decCounter >>> 16 & 0xFF);
    this.tempBlock[7] = (byte)(this.decCounter >>> 24 & 0xFF);
    this.decCounter += 1;

    BlockCipher.setKey(this.key2);
    BlockCipher.encipher(this.iv, this.tempBlock);

    for (int i = 0; i < 8; i++) {
      this.tempBlock[i] = input[i];
    }
    // The stages run in the reverse order of encryptBlock, iv first and key1 last, so each one
    // undoes its matching encipher.
    BlockCipher.setKey(this.iv);
    BlockCipher.decipher(output, this.tempBlock);

    for (int i = 0; i < 8; i++) {
      this.tempBlock[i] = output[i];
    }
    BlockCipher.setKey(this.key1);
    BlockCipher.decipher(output, this.tempBlock);
  }
}
