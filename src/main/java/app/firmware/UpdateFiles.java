/*
 * Helpers for firmware files: hex encoding, file digests, reading or decrypting an update stream
 * into memory with a salted digest check, and parsing dotted versions. The three stream readers
 * share one check. When params.subtitle names a digest algorithm, the plaintext is hashed, and the
 * hex of that hash is hashed again followed by personal and expectedFile. The result must equal
 * params.code when code is non-empty. An unknown algorithm name is logged and the check is
 * skipped.
 */
package app.firmware;

import android.text.TextUtils;

import app.data.Envelope;
import app.log.Logger;
import app.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class UpdateFiles {
  private static final byte[] desKey = new byte[0];
  private static final byte[] aesKey = new byte[0];
  private static final char[] hexDigits = "0123456789abcdef".toCharArray();

  /**
   * Each byte becomes two lowercase hex characters, high nibble first. Masking with 0xFF maps
   * negative bytes to 0–255, so byte -89 becomes 167 and gives "a7".
   */
  public static String toHex(byte[] data) {
    char[] out = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      int v = data[i] & 0xFF;
      out[i * 2] = hexDigits[v >>> 4];
      out[i * 2 + 1] = hexDigits[v & 0x0F];
    }
    return new String(out);
  }

  /**
   * Returns the hex digest of the file's contents. Checked failures such as a missing file or
   * unknown algorithm are logged and yield "", so a comparison with an expected hex string fails.
   * The stream is nulled after close so the finally block doesn't close it again.
   */
  public static String digestFile(File file, String algorithm) {
    InputStream stream = null;
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      stream = new FileInputStream(file);
      byte[] buffer = new byte[10240];
      int read;
      while ((read = stream.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
      stream.close();
      stream = null;
      return toHex(digest.digest());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      Logger.error("SystemUpdate", e.toString());
      return "";
    } finally {
      IoUtils.closeQuietly(stream);
    }
  }

  /**
   * Decrypts Triple DES in ECB mode without padding; mode 2 is Cipher.DECRYPT_MODE, and the whole
   * plaintext is buffered in memory. Without padding, the total input length must be a multiple of
   * 8 bytes or doFinal throws IllegalBlockSizeException.
   */
  public static byte[] decryptDesStream(InputStream input, Envelope params, String expectedFile, String personal) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec ks = new SecretKeySpec(desKey, "DESede");
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
    cipher.init(2, ks);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[10240];
    int read = 0;
    MessageDigest digest = null;
    if (!TextUtils.isEmpty(params.subtitle)) {
      try {
        digest = MessageDigest.getInstance(params.subtitle);
      } catch (NoSuchAlgorithmException e) {
        Logger.error("SystemUpdate", e.toString());
      }
    }
    if (digest == null) {
      while ((read = input.read(buffer)) > 0) {
        // update returns null while less than a full block is buffered; the partial block is kept
        // for the next chunk or doFinal.
        byte[] plain = cipher.update(buffer, 0, read);
        if (plain != null)
          output.write(plain, 0, plain.length);
      }
      byte[] tail = cipher.doFinal();
      output.write(tail, 0, tail.length);
    } else {
      while ((read = input.read(buffer)) > 0) {
        byte[] plain = cipher.update(buffer, 0, read);
        if (plain != null) {
          output.write(plain, 0, plain.length);
          digest.update(plain);
        }
      }
      byte[] tail = cipher.doFinal();
      output.write(tail, 0, tail.length);
      digest.update(tail);
      // The second hash covers the hex text of the first, then personal and expectedFile joined.
      // personal "abc" with expectedFile "fw.bin" appends "abcfw.bin", and a null personal
      // contributes the text "null".
      String expected = toHex(digest.digest());
      digest.reset();
      digest.update(expected.getBytes("UTF-8"));
      digest.update(String.format("%s%s", new Object[] { personal, expectedFile }).getBytes("UTF-8"));
      // With no params.code the second digest is never computed or compared, and the data is
      // returned unchecked.
      if (!TextUtils.isEmpty(params.code)) {
        expected = toHex(digest.digest());
        if (!params.code.equals(expected))
          throw new IOException("digest hash not matched. file may corrupt.");
      }
    }
    output.close();
    return output.toByteArray();
  }

  /**
   * Same flow as decryptDesStream but with AES in ECB mode without padding, so the input length
   * must be a multiple of 16 bytes.
   */
  public static byte[] decryptAesStream(InputStream input, Envelope params, String expectedFile, String personal) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec ks = new SecretKeySpec(aesKey, "AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(2, ks);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[10240];
    int read = 0;
    MessageDigest digest = null;
    if (!TextUtils.isEmpty(params.subtitle)) {
      try {
        digest = MessageDigest.getInstance(params.subtitle);
      } catch (NoSuchAlgorithmException e) {
        Logger.error("SystemUpdate", e.toString());
      }
    }
    if (digest == null) {
      while ((read = input.read(buffer)) > 0) {
        byte[] plain = cipher.update(buffer, 0, read);
        if (plain != null)
          output.write(plain, 0, plain.length);
      }
      byte[] tail = cipher.doFinal();
      output.write(tail, 0, tail.length);
    } else {
      while ((read = input.read(buffer)) > 0) {
        byte[] plain = cipher.update(buffer, 0, read);
        if (plain != null) {
          output.write(plain, 0, plain.length);
          digest.update(plain);
        }
      }
      byte[] tail = cipher.doFinal();
      output.write(tail, 0, tail.length);
      digest.update(tail);
      String expected = toHex(digest.digest());
      digest.reset();
      digest.update(expected.getBytes("UTF-8"));
      digest.update(String.format("%s%s", new Object[] { personal, expectedFile }).getBytes("UTF-8"));
      if (!TextUtils.isEmpty(params.code)) {
        expected = toHex(digest.digest());
        if (!params.code.equals(expected))
          throw new IOException("digest hash not matched. file may corrupt.");
      }
    }
    output.close();
    return output.toByteArray();
  }

  /**
   * No cipher is used: the raw bytes are copied and hashed as read, then checked with the same
   * salted second hash.
   */
  public static byte[] readVerifiedStream(InputStream input, Envelope params, String expectedFile, String personal) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[10240];
    int read = 0;
    MessageDigest digest = null;
    if (!TextUtils.isEmpty(params.subtitle)) {
      try {
        digest = MessageDigest.getInstance(params.subtitle);
      } catch (NoSuchAlgorithmException e) {
        Logger.error("SystemUpdate", e.toString());
      }
    }
    if (digest == null) {
      while ((read = input.read(buffer)) > 0)
        output.write(buffer, 0, read);
    } else {
      while ((read = input.read(buffer)) > 0) {
        output.write(buffer, 0, read);
        digest.update(buffer, 0, read);
      }
      String expected = toHex(digest.digest());
      digest.reset();
      digest.update(expected.getBytes("UTF-8"));
      digest.update(String.format("%s%s", new Object[] { personal, expectedFile }).getBytes("UTF-8"));
      if (!TextUtils.isEmpty(params.code)) {
        expected = toHex(digest.digest());
        if (!params.code.equals(expected))
          throw new IOException("digest hash not matched. file may corrupt.");
      }
    }
    output.close();
    return output.toByteArray();
  }

  /**
   * Accepts exactly three dot-separated integers: "1.2.3" gives {1, 2, 3}, while "1.2" or "1.2.x"
   * throws IllegalArgumentException.
   */
  public static int[] parseVersion(String value) {
    if (value == null)
      throw new IllegalArgumentException("invalid version format: null");
    // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
    // "1.2.3." still yields three parts and is accepted.
    String[] parts = value.split("\\.");
    if (parts.length != 3)
      throw new IllegalArgumentException("invalid version format: " + value);
    try {
      int[] result = new int[3];
      for (int i = 0; i < 3; i++)
        result[i] = Integer.parseInt(parts[i]);
      return result;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("invalid version format: " + value);
    }
  }
}
