package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import d1.h1_2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import v2.e0_2;
import v2.g0_2;
import v2.h0_2;
import v2.h_2;
import v2.l_2;
import v2.m_2;
import v2.n_2;
import v2.o_2;
import v2.x_2;
import v2.y_2;

/**
 * A {@link l_2} that decrypts the upstream with AES/CBC.
 */
class a_2 implements l_2 {

    private final l_2 upstream;

    private final byte[] iv;

    private final byte[] key;

    private CipherInputStream decryptStream;

    /**
     * @param upstream  The upstream data source.
     * @param encryptionKey The AES key.
     * @param encryptionIv The initialization vector.
     */
    public a_2(l_2 upstream, byte[] encryptionKey, byte[] encryptionIv) {
        this.upstream = upstream;
        key = encryptionKey;
        iv = encryptionIv;
    }

    @Override
    public final void e(g0_2 transferListener) {
        w2.a_2.e(transferListener);
        upstream.e(transferListener);
    }

    /**
     * A new cipher is set up on every open from the stored key and IV. AES accepts only 16, 24 or
     * 32 byte keys and a 16-byte IV; any other length fails init and is rethrown unchecked.
     */
    @Override
    public final long b(o_2 dataSpec) throws h1_2, UnsupportedEncodingException, v2.c_2.a_2, e0_2.a_2, h0_2.a_2, h_2.a_2, m_2, x_2.a_2 {
        Cipher cipher;
        try {
            cipher = q();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // This should never happen.
            throw new RuntimeException(e);
        }

        SecretKeySpec key = new SecretKeySpec(this.key, "AES");

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            // This should never happen.
            throw new RuntimeException(e);
        }

        n_2 inputStream = new n_2(upstream, dataSpec);
        // The decrypting stream is assigned before the upstream read starts, so close() can still
        // release the upstream if that step throws.
        decryptStream = new CipherInputStream(inputStream, cipher);
        inputStream.b();
        // Length is reported as unknown (-1), because padding removal makes the plaintext shorter
        // than the upstream bytes by an amount found only at the end.
        return -1L;
    }

    /**
     * Overridable so a subclass can supply a different Cipher instance.
     */
    protected Cipher q() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS7Padding");
    }

    @Override
    public void close() throws v2.c_2.a_2, e0_2.a_2, h_2.a_2, x_2.a_2, y_2.d_2 {
        // Upstream is closed only after a successful open. The field is cleared first, so a
        // repeated close does nothing.
        if (decryptStream != null) {
            decryptStream = null;
            upstream.close();
        }
    }

    @Override
    public final Uri k() {
        return upstream.k();
    }

    @Override
    public final Map<String, List<String>> g() {
        return upstream.g();
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) throws IOException {
        w2.a_2.e(decryptStream);
        int bytesRead = decryptStream.read(buffer, offset, readLength);
        // Any negative count from the cipher stream is reported as -1, the end of input.
        if (bytesRead < 0) {
            return -1;
        }
        return bytesRead;
    }

}
