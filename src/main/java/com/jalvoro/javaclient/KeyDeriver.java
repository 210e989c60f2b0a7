/*
 * Does multi-word modular arithmetic on BigInt values of 64 int words and uses it to derive key
 * material. The constructor sets modulus and exponentBase and packs the serial number and data
 * into workState. derive raises two 128-byte chunks to exponentBase modulo modulus and spreads the
 * results into generator and sessionKey. computeKeys and encrypt both raise a block to sessionKey
 * modulo generator, so derive must run first, because only derive fills those two values.
 * computeKeys then slices its result into keyPart1, keyPart2, digest and verifier.
 */
package com.jalvoro.javaclient;

public class KeyDeriver
{
  BigInt workState;
  private BigInt modulus;
  private BigInt exponentBase;
  private BigInt generator;
  private BigInt sessionKey;
  public byte[] keyPart1;
  public byte[] keyPart2;
  public byte[] digest;
  public byte[] verifier;
  byte[] serial;

  public byte[] getSerial()
  {
    return this.serial;
  }

  public KeyDeriver(byte[] data, byte[] serialNumber, byte marker)
  {
    // RSA modulus words (placeholder value)
    int[] modulusWords = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    int[] exponentWords = { 0, 7 };
    modulus = new BigInt();
    exponentBase = new BigInt();
    generator = new BigInt();
    sessionKey = new BigInt();
    modulus.setWords(modulusWords, 32);
    exponentBase.setWords(exponentWords, 2);
    this.workState = new BigInt();
    this.workState.clear();

    if (serialNumber == null)
      System.out.println("Error on sn");
    else {
      this.serial = serialNumber;
    }

    // Serial bytes go in little-endian, four at a time, into words 33 to 36. Word 36 takes only
    // bytes 12 to 14 and leaves its top byte zero, so 15 serial bytes are read.
    this.workState.words[33] = (serialNumber[0] & 0xFF | (serialNumber[1] & 0xFF) << 8 | (serialNumber[2] & 0xFF) << 16 | (serialNumber[3] & 0xFF) << 24);

    this.workState.words[34] = (serialNumber[4] & 0xFF | (serialNumber[5] & 0xFF) << 8 | (serialNumber[6] & 0xFF) << 16 | (serialNumber[7] & 0xFF) << 24);

    this.workState.words[35] = (serialNumber[8] & 0xFF | (serialNumber[9] & 0xFF) << 8 | (serialNumber[10] & 0xFF) << 16 | (serialNumber[11] & 0xFF) << 24);

    this.workState.words[36] = (serialNumber[12] & 0xFF | (serialNumber[13] & 0xFF) << 8 | (serialNumber[14] & 0xFF) << 16);

    // The marker fills the low byte, and data bytes 0 to 2 fill the upper three bytes.
    this.workState.words[37] = (data[0] & 0xFF) << 8 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 24 | marker;

    this.workState.words[38] = (data[3] & 0xFF | (data[4] & 0xFF) << 8 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 24);

    // Data bytes 7 to 9 fill the low three bytes, and 0x1000000 sets the top byte to 1.
    this.workState.words[39] = (data[7] & 0xFF | (data[8] & 0xFF) << 8 | (data[9] & 0xFF) << 16 | 0x1000000);

    this.keyPart1 = new byte[8];
    this.keyPart2 = new byte[8];
    this.digest = new byte[4];
    this.verifier = new byte[32];
  }

  public int encrypt(byte[] input, int length, byte[] output, int offset) {
    BigInt block = new BigInt();
    block.clear();

    // Length is rounded up to whole words, e.g. 10 becomes 12, so up to three bytes past length
    // are read. Input word n goes to block word 33 + n, which means at most 124 bytes fit.
    int i = (length + 3) / 4 * 4;
    for (int j = 0; j < i; j += 4) {
      block.words[(32 + j / 4 + 1)] = (input[j] & 0xFF | (input[(j + 1)] & 0xFF) << 8 | (input[(j + 2)] & 0xFF) << 16 | (input[(j + 3)] & 0xFF) << 24);
    }

    // Here generator is the modulus and sessionKey the exponent, because modMul takes the modulus
    // before the exponent.
    modMul(block, block, generator, sessionKey);

    // Words 32 to 63 become 128 little-endian bytes at offset, which is why the return value is
    // always 128.
    for (int j = 32; j < 64; j++) {
      output[(offset + (j - 32) * 4)] = (byte)(block.words[j] & 0xFF);
      output[(offset + (j - 32) * 4 + 1)] = (byte)(block.words[j] >>> 8 & 0xFF);
      output[(offset + (j - 32) * 4 + 2)] = (byte)(block.words[j] >>> 16 & 0xFF);
      output[(offset + (j - 32) * 4 + 3)] = (byte)(block.words[j] >>> 24 & 0xFF);
    }

    return 128;
  }

  /**
   * Reads 256 bytes from offset as two 128-byte chunks of 32 little-endian words each.
   */
  public void derive(byte[] data, int offset, int length) {
    BigInt block = new BigInt();
    int[] values = new int[32];

    generator.clear();
    sessionKey.clear();

    for (int i = 0; i < 32; i++) {
      values[i] = (data[(offset + i * 4)] & 0xFF | (data[(offset + i * 4 + 1)] & 0xFF) << 8 | (data[(offset + i * 4 + 2)] & 0xFF) << 16 | (data[(offset + i * 4 + 3)] & 0xFF) << 24);
    }

    block.setWords(values, 32);

    modMulCopy(block, block, modulus, exponentBase);

    // Words 46 to 63 of the first result land in generator words 32 to 49.
    for (int i = 46; i < 64; i++) {
      generator.words[(i - 16 + 2)] = block.words[i];
    }

    for (int i = 0; i < 32; i++) {
      values[i] = (data[(offset + (i + 32) * 4)] & 0xFF | (data[(offset + (i + 32) * 4 + 1)] & 0xFF) << 8 | (data[(offset + (i + 32) * 4 + 2)] & 0xFF) << 16 | (data[(offset + (i + 32) * 4 + 3)] & 0xFF) << 24);
    }

    block.setWords(values, 32);

    modMulCopy(block, block, modulus, exponentBase);

    // Words 50 to 63 of the second result fill the upper part of generator. Its words 32 and 33
    // become the last two words of sessionKey. Every other word of both values stays as cleared at
    // the start.
    for (int i = 50; i < 64; i++) {
      generator.words[i] = block.words[i];
    }

    sessionKey.words[62] = block.words[32];
    sessionKey.words[63] = block.words[33];
  }

  public void computeKeys(byte[] data, int offset, int length) {
    int[] values = new int[32];
    BigInt block = new BigInt();

    for (int i = 0; i < 32; i++) {
      values[i] = (data[(offset + i * 4)] & 0xFF | (data[(offset + i * 4 + 1)] & 0xFF) << 8 | (data[(offset + i * 4 + 2)] & 0xFF) << 16 | (data[(offset + i * 4 + 3)] & 0xFF) << 24);
    }

    block.setWords(values, 32);

    // Raises the 128 bytes read from offset to sessionKey modulo generator.
    modMulCopy(block, block, generator, sessionKey);

    // keyPart1 takes words 33 and 34, keyPart2 takes words 35 and 36, and digest takes word 37,
    // each little-endian.
    this.keyPart1[0] = (byte)(block.words[33] & 0xFF);
    this.keyPart1[1] = (byte)(block.words[33] >>> 8 & 0xFF);
    this.keyPart1[2] = (byte)(block.words[33] >>> 16 & 0xFF);
    this.keyPart1[3] = (byte)(block.words[33] >>> 24 & 0xFF);
    this.keyPart1[4] = (byte)(block.words[34] & 0xFF);
    this.keyPart1[5] = (byte)(block.words[34] >>> 8 & 0xFF);
    this.keyPart1[6] = (byte)(block.words[34] >>> 16 & 0xFF);
    this.keyPart1[7] = (byte)(block.words[34] >>> 24 & 0xFF);

    this.keyPart2[0] = (byte)(block.words[35] & 0xFF);
    this.keyPart2[1] = (byte)(block.words[35] >>> 8 & 0xFF);
    this.keyPart2[2] = (byte)(block.words[35] >>> 16 & 0xFF);
    this.keyPart2[3] = (byte)(block.words[35] >>> 24 & 0xFF);
    this.keyPart2[4] = (byte)(block.words[36] & 0xFF);
    this.keyPart2[5] = (byte)(block.words[36] >>> 8 & 0xFF);
    this.keyPart2[6] = (byte)(block.words[36] >>> 16 & 0xFF);
    this.keyPart2[7] = (byte)(block.words[36] >>> 24 & 0xFF);

    this.digest[0] = (byte)(block.words[37] & 0xFF);
    this.digest[1] = (byte)(block.words[37] >>> 8 & 0xFF);
    this.digest[2] = (byte)(block.words[37] >>> 16 & 0xFF);
    this.digest[3] = (byte)(block.words[37] >>> 24 & 0xFF);

    int i = 0;
    // The verifier holds words 32 to 39 as 32 little-endian bytes. The sum i wraps on overflow as
    // int addition does, e.g. 0xFFFFFFFF plus 2 gives 1.
    for (int j = 0; j < 8; j++) {
      this.verifier[(j * 4 + 0)] = (byte)(block.words[(32 + j)] & 0xFF);
      this.verifier[(j * 4 + 1)] = (byte)(block.words[(32 + j)] >>> 8 & 0xFF);
      this.verifier[(j * 4 + 2)] = (byte)(block.words[(32 + j)] >>> 16 & 0xFF);
      this.verifier[(j * 4 + 3)] = (byte)(block.words[(32 + j)] >>> 24 & 0xFF);
      i += block.words[(32 + j)];
    }

    // The first four bytes carry the sum of the eight words.
    this.verifier[0] = (byte)(i & 0xFF);
    this.verifier[1] = (byte)(i >>> 8 & 0xFF);
    this.verifier[2] = (byte)(i >>> 16 & 0xFF);
    this.verifier[3] = (byte)(i >>> 24 & 0xFF);
  }

  /**
   * Copies base before calling modPow, because modPow first sets result to one and callers pass
   * the same BigInt as result and base. The modulus comes before the exponent here but after it in
   * modPow.
   */
  public static void modMul(BigInt result, BigInt base, BigInt mod, BigInt exponent)
  {
    BigInt baseCopy = new BigInt();
    copy(baseCopy, base);
    modPow(result, baseCopy, exponent, mod);
  }

  /**
   * Works the same way as modMul, including the copy and the argument order.
   */
  public static void modMulCopy(BigInt result, BigInt base, BigInt mod, BigInt exponent)
  {
    BigInt baseCopy = new BigInt();
    copy(baseCopy, base);
    modPow(result, baseCopy, exponent, mod);
  }

  /**
   * Compares strictly, so equal values give false. Words are compared unsigned from index 0, the
   * most significant word. When the signs differ, a non-negative left wins.
   */
  public static boolean greaterThan(BigInt left, BigInt right) {
    if (left.isNegative()) {
      if (right.isNegative())
      {
        for (int i = 0; i < 64; i++) {
          if ((left.words[i] & 0xFFFFFFFFL) > (right.words[i] & 0xFFFFFFFFL))
            return true;
          if ((left.words[i] & 0xFFFFFFFFL) < (right.words[i] & 0xFFFFFFFFL))
            return false;
        }
      }
      else return false;
      return false;
    }
    if (right.isNonNegative()) {
      for (int i = 0; i < 64; i++) {
        if ((left.words[i] & 0xFFFFFFFFL) > (right.words[i] & 0xFFFFFFFFL))
          return true;
        if ((left.words[i] & 0xFFFFFFFFL) < (right.words[i] & 0xFFFFFFFFL))
          return false;
      }
      return false;
    }
    return true;
  }

  public static void copy(BigInt target, BigInt source)
  {
    for (int i = 0; i < 64; i++)
      target.words[i] = source.words[i];
  }

  /**
   * Ripple-carry addition from word 63 toward word 0. A carry out of word 0 is dropped, so sums
   * wrap at 64 words.
   */
  public static void add(BigInt result, BigInt left, BigInt right) {
    int i = 0;
    for (int j = 63; j >= 0; j--) {
      long l = (left.words[j] & 0xFFFFFFFFL) + (right.words[j] & 0xFFFFFFFFL) + i;

      result.words[j] = (int)l;
      i = (int)(l >>> 32);
    }
  }

  /**
   * Subtracts by adding a negated copy of right, which leaves right itself unchanged.
   */
  public static void subtract(BigInt result, BigInt left, BigInt right) {
    BigInt negated = new BigInt();
    copy(negated, right);
    negated.negate();
    add(result, left, negated);
  }

  /**
   * Schoolbook multiplication of the magnitudes, with the sign set at the end from the XOR of the
   * two top-word signs. Copies are taken before result is cleared, so result may be the same
   * object as left or right.
   */
  public static void multiply(BigInt result, BigInt left, BigInt right)
  {
    BigInt leftAbs = new BigInt();
    BigInt rightAbs = new BigInt();

    int negative = (left.words[0] < 0) ^ (right.words[0] < 0) ? 1 : 0;

    copy(leftAbs, left);
    leftAbs.abs();
    copy(rightAbs, right);
    rightAbs.abs();
    result.clear();

    int j;
    // j and k skip leading zero words. If either operand is zero, the cleared result is returned.
    for (j = 0; (j < 64) && (leftAbs.words[j] == 0); j++) {
    }
    int k;
    for (k = 0; (k < 64) && (rightAbs.words[k] == 0); k++);

    if ((j == 64) || (k == 64))
      return;
    for (int row = 63; row >= k; row--) {
      int carry = 0;

      int col;
      for (col = 63; col >= j; col--) {
        // The product of leftAbs word col and rightAbs word row adds into index row + col - 63,
        // e.g. col 62 and row 63 land in word 62. Parts that would fall below index 0 are not
        // written.
        long sum = (result.words[(row - (63 - col))] & 0xFFFFFFFFL) + (leftAbs.words[col] & 0xFFFFFFFFL) * (rightAbs.words[row] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);

        result.words[(row - (63 - col))] = (int)sum;
        carry = (int)(sum >>> 32);
      }

      // Any carry left after the last column keeps moving toward word 0 until it is absorbed or
      // the words run out.
      while ((carry != 0) && (col >= 0)) {
        long sum = (result.words[(row - (63 - col))] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);

        result.words[(row - (63 - col))] = (int)sum;
        carry = (int)(sum >>> 32);
        col--;
      }
    }

    if (negative != 0)
      result.negate();
  }

  /**
   * Binary long division that keeps only the remainder, whose sign follows the dividend. Result
   * may be the same object as dividend because copies are taken first, and a zero dividend gives
   * zero.
   */
  public static void mod(BigInt result, BigInt dividend, BigInt divisor)
  {
    BigInt dividendAbs = new BigInt();
    BigInt divisorAbs = new BigInt();

    int negative = dividend.words[0] < 0 ? 1 : 0;

    copy(dividendAbs, dividend);
    dividendAbs.abs();
    copy(divisorAbs, divisor);
    divisorAbs.abs();
    result.clear();

    int j;
    for (j = 0; (j < 64) && (dividendAbs.words[j] == 0); j++) {
    }
    // k counts the bits in the significant words, e.g. 2 nonzero words give 64 shift steps.
    int k = (64 - j) * 32;

    // Move the significant words to the top so the bits can be shifted out one by one.
    if (j > 0)
    {
      int l = 0;
      while (j < 64)
        dividendAbs.words[(l++)] = dividendAbs.words[(j++)];
      while (l < 64) {
        dividendAbs.words[(l++)] = 0;
      }
    }
    while (k-- > 0) {
      // Each step moves the next dividend bit into result and subtracts the divisor once result is
      // at least the divisor, which is the case where the strict greaterThan is false.
      result.shiftLeft(dividendAbs.shiftLeft(0));

      if (!greaterThan(divisorAbs, result)) {
        subtract(result, result, divisorAbs);
      }
    }

    if (negative != 0)
      result.negate();
  }

  /**
   * Left-to-right square and multiply, starting from the first nonzero exponent word and testing
   * each bit through the sign of k. A set bit multiplies by base before the square, and the last
   * bit of word 63 gets no square after it. For exponent bits 1, 0, 1 the result is base, then
   * base squared, then base to the fourth, and finally base to the fifth. Leading zero bits only
   * square one, so they leave it unchanged.
   */
  public static void modPow(BigInt result, BigInt base, BigInt exponent, BigInt mod)
  {
    result.setOne();

    int i;
    for (i = 0; exponent.words[i] == 0; i++) {
    }
    int j;
    for (j = i; j < 63; j++) {
      int k = exponent.words[j];
      for (i = 0; i < 32; i++) {
        if (k < 0) {
          multiply(result, result, base);
          mod(result, result, mod);
          multiply(result, result, result);
          mod(result, result, mod);
        } else {
          multiply(result, result, result);
          mod(result, result, mod);
        }
        k <<= 1;
      }
    }

    int k = exponent.words[j];
    for (i = 0; i < 31; i++) {
      if (k < 0) {
        multiply(result, result, base);
        mod(result, result, mod);
        multiply(result, result, result);
        mod(result, result, mod);
      } else {
        multiply(result, result, result);
        mod(result, result, mod);
      }
      k <<= 1;
    }

    if (k < 0) {
      multiply(result, result, base);
      mod(result, result, mod);
    }
  }
}
