/*
 * Computes the MD5 digest of a string as 32 lowercase hex digits. The text becomes bytes in the
 * platform's default charset, so non-ASCII text matches a UTF-8 digest only where that charset is
 * UTF-8. The bytes are padded to whole 64-byte blocks. Each block is read as sixteen little-endian
 * words, and 64 steps mix the four state words, which are added back into h after every block.
 */
package net.teldeza.expend;

public class MD5 {
	//每轮的移位数
	private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
	//常数表 K[i] = floor(abs(sin(i + 1)) * 2^32)
	private static final int[] K = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toMD5(String text) {
		byte[] data = text.getBytes();
		//填充: 0x80, 若干 0, 最后 8 字节为位长度(小端)
		int length = ((data.length + 8) / 64 + 1) * 64;
		byte[] message = new byte[length];
		System.arraycopy(data, 0, message, 0, data.length);
		message[data.length] = (byte) 0x80;
		long bits = (long) data.length * 8;
		for (int i = 0; i < 8; i++) {
			message[length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
		int[] x = new int[16];
		for (int block = 0; block < length; block += 64) {
			for (int i = 0; i < 16; i++) {
				int p = block + i * 4;
				// Bytes 01 02 03 04 at p give x[i] = 0x04030201.
				x[i] = (message[p] & 0xff) | (message[p + 1] & 0xff) << 8 | (message[p + 2] & 0xff) << 16 | (message[p + 3] & 0xff) << 24;
			}
			int a = h[0], b = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) % 16;
				}
				// The round picks a row of four shifts and i cycles through it: i = 17 gives S[5],
				// which is 9.
				int s = S[(i / 16) * 4 + i % 4];
				int sum = a + f + K[i] + x[g];
				a = d;
				d = c;
				c = b;
				// Rotates sum left by s bits; the other words move one place along, so a, b, c, d
				// end the step as the old d, new b, old b, old c.
				b = b + (sum << s | sum >>> (32 - s));
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
		}
		//结果按小端字节输出为十六进制
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			int v = h[i / 4] >>> (8 * (i % 4));
			result.append(HEX[(v >> 4) & 0xf]).append(HEX[v & 0xf]);
		}
		return result.toString();
	}
}
