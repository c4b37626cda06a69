package de.ixmevo.misc;

import java.math.BigInteger;
import java.util.Vector;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import de.ixmevo.BaseScreen;

public class ParamEncryptor {

	/**
	 * Output is the length-prefixed block stream from rsaEncrypt, Base64-encoded.
	 */
	public static String encrypt(String plainText) throws Exception {
		
		return base64Encode(rsaEncrypt(plainText));

	}

	/**
	 * The bytes of plainText use the platform default charset and
	 * are fed to the cipher in chunks of at most 50 bytes, each chunk processed separately. Empty
	 * input gives an empty array.
	 */
	public static byte[] rsaEncrypt(String plainText) throws Exception {
		
		AsymmetricBlockCipher cipher = new RSAEngine();
		cipher.init(true, publicKey());

		byte[] bytes = plainText.getBytes();
		// Chunk size in bytes. For example, 120 input bytes become chunks of 50, 50 and 20.
		int MAXLEN = 50, from = 0;
		int len = MAXLEN;

		Vector<byte[]> blocks = new Vector<byte[]>();

		int totalLen = 0;
		while ((len = bytes.length - from) >= 1) {
			if (len > MAXLEN) {
				len = MAXLEN;
			}

			byte[] block = cipher.processBlock(bytes, from, len);
			totalLen += block.length;
			blocks.addElement(block);
			from += len;
		}

		// each encrypted block is prefixed with its length byte
		byte[] output = new byte[totalLen + blocks.size()];
		int counter = 0;
		for (int i = 0; i < blocks.size(); i++) {
			byte[] block = blocks.elementAt(i);
			// The length prefix is a single byte, so it can only record block lengths up to 255
			// when read back as unsigned (a 1024-bit block gives 128, written as 0x80).
			output[counter] = (byte) block.length;
			counter++;
			for (int j = 0; j < block.length; j++, counter++) {
				output[counter] = block[j];
			}
		}

		return output;
	}

	/**
	 * Rebuilt on each call from the constant decimal modulus and exponent 65537. The JAD property
	 * "rsa-modulus" (hex), when present, replaces the built-in modulus.
	 */
	private static RSAKeyParameters publicKey() {

		String modulusString = "152176993831798707623278717288968604790622878180475568984267804502883510702862405997679162022411533897277338445512891411887195252023548877494926449978655918856148567699616948257372645189059363966624023991017660836141158912661956988908112137235209211203238085939759305599751020847436121192929657400345664670983";
		String exponentString = "65537";

		BigInteger modulus = new BigInteger(modulusString);
		BigInteger exponent = new BigInteger(exponentString);

		String hex = null;
		if (BaseScreen.midlet != null) {
			hex = BaseScreen.midlet.getAppProperty("rsa-modulus");
		}
		if (hex != null && hex.trim().length() > 0) {
			modulus = new BigInteger(hex.trim(), 16);
		}

		return new RSAKeyParameters(false, modulus,
				exponent);
	}

	/**
	 * Standard alphabet with '=' padding. A CRLF goes after the group at i = 54 (76 characters)
	 * and then every 168 bytes (i = 222, 390, ...), because i must be a multiple of both 3 and 56
	 * offset by 2.
	 */
	public static String base64Encode(byte[] input) {
		StringBuffer sb = new StringBuffer();
		int i;
		for (i = 0; i < input.length - input.length % 3; i += 3) {
			// Bytes are signed, so each shift is masked to drop sign bits. For example, 0xFF is
			// -1, -1 >> 2 is still -1, and & 0x3f gives 63.
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt((byte) (((input[i]) >> 2) & 0x3f)));
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt((byte) (((((input[i]) & 0x3) << 4) + (((input[i + 1]) >> 4) & 0xf)))));
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt((byte) (((((input[i + 1]) & 0xf) << 2) + (((input[i + 2]) >> 6) & 0x3)))));
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt((byte) ((input[i + 2]) & 0x3f)));
			if ((i + 2) % 56 == 0) {
				sb.append("\r\n");
			}
		}

		// Two leftover bytes give three characters plus "=". One leftover byte gives two
		// characters plus "==". For example, 4 input bytes give 8 characters ending in "==".
		if ((input.length % 3) != 0) {
			if (input.length % 3 == 2) {
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
						.charAt((byte) (((input[i]) >> 2) & 0x3f)));
				sb
						.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.charAt((byte) (((((input[i]) & 0x3) << 4) + (((input[i + 1]) >> 4) & 0xf)))));
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
						.charAt((byte) (((input[i + 1]) & 0xf) << 2)));
				sb.append("=");
			} else if (input.length % 3 == 1) {
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
						.charAt((byte) (((input[i]) >> 2) & 0x3f)));
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
						.charAt((byte) (((input[i]) & 0x3) << 4)));
				sb.append("==");
			}
		}
		return sb.toString();
	}
}
