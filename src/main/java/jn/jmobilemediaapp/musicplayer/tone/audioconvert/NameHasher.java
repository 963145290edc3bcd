/*
 * Hashes the string with MD5 and writes the 16 digest bytes as 32 lowercase hex digits, two per
 * byte.
 */
package jn.jmobilemediaapp.musicplayer.tone.audioconvert;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a path or id string into a file name: the hex MD5 of its UTF-8 bytes, so the same input
 * always gives the same temp file and another input another one.
 */
public class NameHasher {

    public static String hash(String input) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(Charset.forName("UTF-8")))) {
                // Masking with 0xFF keeps a negative byte from being formatted as a sign-extended
                // value.
                name.append(String.format("%02x", b & 0xFF));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so that callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
