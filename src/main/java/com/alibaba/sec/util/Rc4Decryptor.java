/*
 * Decrypts a buffer with RC4, using a key read from the buffer itself, and returns the plaintext
 * of every byte after the filler block.
 */
package com.alibaba.sec.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Rc4Decryptor
{
	public static final byte[] decrypt(byte[] srcData)
    throws Exception
  {
    // the first 2048 bytes are filler holding the 16-byte key at offset 714
    int realCipherSize = srcData.length - 2048;
    byte[] confusedBytes = new byte[2048];
    byte[] keyBytes = new byte[16];
    byte[] realCipherBytes = new byte[srcData.length - 2048];
    
    System.arraycopy(srcData, 0, confusedBytes, 0, 2048);
    System.arraycopy(confusedBytes, 714, keyBytes, 0, 16);
    System.arraycopy(srcData, 2048, realCipherBytes, 0, realCipherSize);
    SecretKeySpec key = new SecretKeySpec(keyBytes, "RC4");
    
    // RC4 is a stream cipher, so the plaintext is the same length as the bytes after the filler.
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.DECRYPT_MODE, key);
    return cipher.doFinal(realCipherBytes);
  }
}
