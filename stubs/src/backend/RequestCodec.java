/*
 * Part of the replacement of the app's backend (stubs/), written from the app's callers: decodes the
 * `enc` query value that CipherUtil.encrypt makes, as the server does.
 */
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public final class RequestCodec {

    private RequestCodec() {
    }

    /** base64 twice, XOR with md5hex(key), then each pair (k, k^c) gives back c. */
    public static String decode(String enc, String key) throws Exception {
        Base64.Decoder mime = Base64.getMimeDecoder();
        byte[] once = mime.decode(enc.replaceAll("\\s", ""));
        String u = new String(mime.decode(once), StandardCharsets.UTF_8);
        String k = md5Hex(key);
        StringBuilder xored = new StringBuilder(u.length());
        for (int i = 0; i < u.length(); i++) {
            xored.append((char) (u.charAt(i) ^ k.charAt(i % k.length())));
        }
        StringBuilder plain = new StringBuilder(xored.length() / 2);
        for (int i = 0; i + 1 < xored.length(); i += 2) {
            plain.append((char) (xored.charAt(i) ^ xored.charAt(i + 1)));
        }
        return plain.toString();
    }

    static String md5Hex(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
