/*
 * Checks that CipherUtil.encrypt and the backend's RequestCodec.decode round-trip a login request,
 * including a space, '@' and non-ASCII text, under one key.
 */
package com.obtatec.lol.utils;

import static org.junit.Assert.assertEquals;

import backend.RequestCodec;

import org.junit.Test;

public class CipherUtilTest {

    @Test
    public void encryptedRequestDecodesToTheJsonThatWentIn() throws Exception {
        String json = "{\"post\":{\"key\":\"login\",\"username\":\"amy\",\"password\":\"p@ss 課程\"}}";
        String enc = CipherUtil.encrypt(json, "secret-key");
        assertEquals(json, RequestCodec.decode(enc, "secret-key"));
    }
}
