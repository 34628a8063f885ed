/*
 * Fixed constants for reading the encrypted data: buffer size, UTF-8 charset, column separator,
 * coordinate key names, version prefix, and the filler size, key size and key offset used when
 * decrypting. Every field is set once in the static block.
 */
package com.alibaba.sec.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class SecConfig
{
  private static int bufferSize;
  public static final Charset utf8Charset;
  private static String blankString;
  private static String separator;
  private static String longitudeKey;
  private static String latitudeKey;
  private static String versionPrefix;
  private static int confusedSize;
  private static int keySize;
  private static int keyOffset;
  private static String rc4Algorithm;
  
  static
  {
    bufferSize = 1024;
    utf8Charset = StandardCharsets.UTF_8;
    
    blankString = "";
    // The separator is the NUL character, the same delimiter on which parseRecord splits raw rows.
    separator = "\000";
    longitudeKey = "longitude";
    latitudeKey = "latitude";
    versionPrefix = "@v";
    
    // These three sizes match the literals used in Rc4Decryptor.decrypt, so any change must be
    // made in both places.
    confusedSize = 2048;
    keySize = 16;
    keyOffset = 714;
    rc4Algorithm = "RC4";
  }
}
