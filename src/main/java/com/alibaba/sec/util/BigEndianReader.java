package com.alibaba.sec.util;

public final class BigEndianReader
{
  public static final int readInt(byte[] src, int startPos)
  {
    long value = readLong(src, startPos);

    return (int) value;
  }

  public static final long readLong(byte[] src, int startPos)
  {
    
    long firstDigit = src[(startPos++)] << 24 & 0xFF000000L;
    long secondAndThirdDigit = readThreeBytes(src, startPos);
    long value = firstDigit | secondAndThirdDigit;

    return value;
  }
  
  private static int readThreeBytes(byte[] src, int startPos)
  {
    int firstDigit = src[(startPos++)] << 16 & 0xFF0000;
    int secondDigit = src[(startPos++)] << 8 & 0xFF00;
    int thirdDigit = src[startPos] & 0xFF;

    return firstDigit | secondDigit | thirdDigit;
  }
}
