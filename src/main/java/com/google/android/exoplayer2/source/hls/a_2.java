/*
 * Decrypts an upstream DataSource on the fly with AES in CBC mode, using a key and IV fixed at
 * construction. open() builds and initializes a cipher, wraps the upstream in a
 * DataSourceInputStream inside a CipherInputStream, and opens the upstream. read() then pulls
 * decrypted bytes from that stream until close() drops it and closes the upstream. The Uri and
 * response headers pass straight through from the upstream.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import java.io.IOException;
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

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;


/**
 * A {@link DataSource} that decrypts the upstream with AES/CBC.
 */
class a_2 implements DataSource {

    private final DataSource upstream;

    private final byte[] iv;

    private final byte[] key;

    /**
     * Set by open and cleared by close, so a non-null value marks the source as open.
     */
    private CipherInputStream decryptStream;

    /**
     * @param upstream  The upstream data source.
     * @param encryptionKey The AES key.
     * @param encryptionIv The initialization vector.
     */
    public a_2(DataSource upstream, byte[] encryptionKey, byte[] encryptionIv) {
        this.upstream = upstream;
        key = encryptionKey;
        iv = encryptionIv;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        Assertions.checkNotNull(transferListener);
        upstream.addTransferListener(transferListener);
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        Cipher cipher;
        try {
            cipher = getCipherInstance();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // This should never happen.
            throw new RuntimeException(e);
        }

        // Reads the key field through this.key because the local variable shadows it.
        SecretKeySpec key = new SecretKeySpec(this.key, "AES");

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            // This should never happen.
            throw new RuntimeException(e);
        }

        DataSourceInputStream inputStream = new DataSourceInputStream(upstream, dataSpec);
        decryptStream = new CipherInputStream(inputStream, cipher);
        // Opens the upstream with dataSpec now, so connection errors are thrown from open rather
        // than from the first read.
        inputStream.open();
        // Reports the length as unknown, because PKCS7 padding makes the decrypted length differ
        // from the upstream's length.
        return -1L;
    }

    /**
     * Protected and non-final so a subclass can supply another cipher, which open then initializes
     * with the same key and IV.
     */
    protected Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS7Padding");
    }

    @Override
    public void close() throws IOException {
        if (decryptStream != null) {
            // Clearing the stream before closing the upstream makes a second close do nothing.
            decryptStream = null;
            upstream.close();
        }
    }

    @Override
    public final Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public final Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Guards against a read before open or after close, when no cipher stream exists.
        Assertions.checkNotNull(decryptStream);
        int bytesRead = decryptStream.read(buffer, offset, readLength);
        // Any negative count from the cipher stream is reported as -1, meaning end of input.
        if (bytesRead < 0) {
            return -1;
        }
        return bytesRead;
    }

}
