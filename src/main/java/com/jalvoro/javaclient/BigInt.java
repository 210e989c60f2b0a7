package com.jalvoro.javaclient;

// A 2048-bit two's complement integer: 64 words, words[0] the most significant (it holds the sign).
public class BigInt
{
  public int[] words = new int[64];

  public void setWords(int[] values, int count)
  {
    clear();
    for (int i = 0; i < count; i++)
      this.words[(64 - count + i)] = values[i];
  }

  public void clear()
  {
    for (int i = 0; i < 64; i++)
      this.words[i] = 0;
  }

  public void setOne()
  {
    clear();
    this.words[63] = 1;
  }

  public boolean isNegative()
  {
    return this.words[0] < 0;
  }

  public boolean isNonNegative()
  {
    return this.words[0] >= 0;
  }

  public void negate()
  {
    int carry = 1;
    for (int i = 63; i >= 0; i--) {
      long l = (~this.words[i] & 0xFFFFFFFFL) + carry;
      this.words[i] = (int)l;
      carry = (int)(l >>> 32);
    }
  }

  public void abs()
  {
    if (isNegative())
      negate();
  }

  // Shifts the number one bit to the left, the given bit coming in at the bottom; returns the bit shifted out at the top.
  public int shiftLeft(int bit)
  {
    for (int i = 63; i >= 0; i--) {
      int out = this.words[i] >>> 31;
      this.words[i] = this.words[i] << 1 | bit;
      bit = out;
    }
    return bit;
  }
}
