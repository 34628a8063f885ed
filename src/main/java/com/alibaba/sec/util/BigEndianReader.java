/*
 * Reads four bytes from a byte array as one big-endian unsigned value.
 */
package com.alibaba.sec.util;

public final class BigEndianReader
{
  public static final int readInt(byte[] src, int startPos)
  {
    // The cast keeps the low 32 bits, so bytes 80 00 00 01 give 2147483649 from readLong but
    // -2147483647 from readInt.
    return (int) readLong(src, startPos);
  }

  public static final long readLong(byte[] src, int startPos)
  {
    
    // Masking after the shift drops the sign extension from the byte, so a top byte of 0x80 stays
    // positive in the long.
    long firstByte = src[(startPos++)] << 24 & 0xFF000000L;
    long lastThreeBytes = readThreeBytes(src, startPos);
    return firstByte | lastThreeBytes;
  }
  
  private static int readThreeBytes(byte[] src, int startPos)
  {
    int firstByte = src[(startPos++)] << 16 & 0xFF0000;
    int secondByte = src[(startPos++)] << 8 & 0xFF00;
    int thirdByte = src[startPos] & 0xFF;

    return firstByte | secondByte | thirdByte;
  }
}
