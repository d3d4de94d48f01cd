/*
 * Encodes a byte array as standard Base64 text with = padding; an empty array gives an empty
 * string.
 */
package net.teldeza.expend;

public class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] data) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			//每 3 字节编为 4 个字符,不足时以 = 补齐
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			result.append(ALPHABET[n >> 18 & 0x3f]).append(ALPHABET[n >> 12 & 0x3f]);
			result.append(i + 1 < data.length ? ALPHABET[n >> 6 & 0x3f] : '=');
			result.append(i + 2 < data.length ? ALPHABET[n & 0x3f] : '=');
		}
		return result.toString();
	}
}
