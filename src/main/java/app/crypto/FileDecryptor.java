package app.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a downloaded poster file: AES in ECB mode without padding, as the firmware files are
 * decrypted (app.firmware.UpdateFiles), so the encrypted file is a whole number of 16-byte blocks.
 * The key is not part of the app: it is the setting {@link #KEY_PROPERTY}, in hexadecimal.
 */
public abstract class FileDecryptor {

    /** System property holding the distribution key in hexadecimal. */
    public static final String KEY_PROPERTY = "distribution.key";

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    public static void decryptFile(String srcPath, String dstPath) throws IOException, DecryptException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(loadKey(), "AES"));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new DecryptException(e);
        }
        InputStream input = new FileInputStream(srcPath);
        OutputStream output = null;
        try {
            output = new FileOutputStream(dstPath);
            byte[] buffer = new byte[10240];
            int read;
            while ((read = input.read(buffer)) > 0) {
                byte[] plain = cipher.update(buffer, 0, read);
                if (plain != null) {
                    output.write(plain);
                }
            }
            output.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new DecryptException(e);
        } finally {
            input.close();
            if (output != null) {
                output.close();
            }
        }
    }

    private static byte[] loadKey() throws DecryptException {
        String hex = System.getProperty(KEY_PROPERTY, "");
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            throw new DecryptException("no distribution key");
        }
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return key;
    }
}
