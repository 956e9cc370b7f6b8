/*
 * Scrambles a string for sending and XORs strings with a key. encrypt XORs the text with the MD5
 * hex of a random number and writes that key character before each result character. It then XORs
 * the result again with the MD5 of the given key and Base64-encodes it twice, removing newlines
 * each time.
 */
package com.obtatec.lol.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加解密編碼.
 */
public class CipherUtil {

	public static String encrypt(String payload, String key) {
		// 以隨機數的雜湊值作為第一層的key
		String newKey = md5(String.valueOf((int) (Math.random() * 32001.0)));
		payload = CipherUtil.encryptOrDecrypt(payload, newKey);
		// decrypt serves here as the second XOR layer, because XOR with a repeating key stream is
		// its own inverse.
		payload = CipherUtil.decrypt(payload, key);
		payload = Base64.encodeToString(Base64.encodeToString(payload.getBytes(), Base64.DEFAULT).replace("\n", "").getBytes(),Base64.DEFAULT).replace("\n", "");
		return payload;
	}

	public static String decrypt(String payload, String key) {
		String newKey = md5(key);
		String newPayload = "";
		int j = 0;
		for (int i = 0; i < payload.length(); i++) {
			if (j == newKey.length()) {
				j = 0;
			}
			newPayload = newPayload + String.valueOf((char) (payload.charAt(i) ^ newKey.charAt(j)));
			j++;
		}
		return newPayload;
	}

	private static String encryptOrDecrypt(String payload, String key) {
		String newPayload = "";
		int j = 0;
		for (int i = 0; i < payload.length(); i++) {
			if (j == key.length()) {
				j = 0;
			}
			char ch = (char) (key.charAt(j) ^ payload.charAt(i));
			// Each input character becomes two characters, so "ab" with key "xy" gives x, a^x, y,
			// b^y, and the output is twice as long as the input.
			newPayload = newPayload + key.charAt(j) + ch;
			j++;
		}
		return newPayload;
	}

	public static String md5(String s) {
		if (s != null) {
			MessageDigest digest = null;
			try {
				digest = java.security.MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			digest.update(s.getBytes());
			BigInteger bigInt = new BigInteger(1, digest.digest());
			String result = bigInt.toString(16);
			// BigInteger drops leading zero digits, so the hex string is left-padded back to the
			// full 32 digits.
			while (result.length() < 32) {
			result = "0" + result;
			}
			return result;
			}
		return s;
	}
}
