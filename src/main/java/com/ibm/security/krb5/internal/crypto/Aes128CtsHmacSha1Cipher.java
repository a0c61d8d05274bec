/*
 * Implements a Kerberos encryption type with 16-byte keys. Passwords become keys through a
 * two-block PBKDF2 loop over a MAC. Base keys become per-usage keys by encrypting one padded
 * block. Messages are sealed as a confounder plus data, block-encrypted with the last two blocks
 * swapped and trimmed, then followed by a 12-byte truncated MAC. encrypt and decrypt each derive
 * an encryption key and an integrity key from the base key, the usage number and a marker byte,
 * and zero both keys in a finally block. A thread-local Mac is shared by the checksum helpers and
 * must be set before hmacTruncate runs.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kerberos cipher with a 128-bit key: string-to-key, key derivation, and
 * encryption and decryption with a truncated HMAC integrity check.
 */
final public class Aes128CtsHmacSha1Cipher extends KerberosCipher {

	private static final int ONE_FLAG = 1;

	public static final int CODE_1 = 0x00000001;

	public static final int CODE_2 = 0x00000002;

	public static final int CODE_3 = 0x00000003;

	public static final int CODE_4 = 0x00000004;

	public static final int CODE_5 = 0x00000005;

	public static final int CODE_6 = 0x00000006;

	public static final int CODE_7 = 0x00000007;

	public static final int CODE_8 = 0x00000008;

	public static final int CODE_9 = 0x00000009;

	public static final int CODE_10 = 0x0000000a;

	public static final int CODE_11 = 0x0000000b;

	public static final int CODE_12 = 0x0000000c;

	public static final int CODE_13 = 0x0000000d;

	public static final int CODE_14 = 0x0000000e;

	public static final int CODE_15 = 0x0000000f;

	public static final int CODE_16 = 0x00000010;

	public static final int CODE_17 = 0x00000011;

	public static final int CODE_18 = 0x00000012;

	public static final int CODE_19 = 0x00000013;

	public static final int CODE_20 = 0x00000014;

	public static final int CODE_21 = 0x00000015;

	public static final int CODE_22 = 0x00000016;

	public static final int CODE_23 = 0x00000017;

	public static final int CODE_24 = 0x00000018;

	private static final int CODE_24_ALT = 0x00000018;

	public static final byte MARKER_BYTE_B = (byte) 0x99;

	public static final byte ENCRYPTION_USAGE_MARKER = (byte) 0xaa;

	public static final byte INTEGRITY_USAGE_MARKER = (byte) 0x55;

	/**
	 * The confounder size in bytes.
	 */
	public static final int BLOCK_SIZE = 16;

	public static final int HASH_INPUT_SIZE = 14;

	/**
	 * The 128-bit size in bytes used by this Kerberos encryption algorithm.
	 */
	public static final int KEY_LENGTH = 16;

	/**
	 * The integrity checksum size in bytes.
	 */
	public static final int CHECKSUM_LENGTH = 12;

	public static final int MAC_LENGTH = 12;

	public static final int DEFAULT_ITERATIONS = 4096;

	public static final int MAX_ITERATIONS = 1000000;

	/**
	 * Per-thread MAC read by hmacTruncate. Every caller installs an instance with set before
	 * computing a checksum, and pbkdf2 leaves its password-keyed instance installed afterwards.
	 */
	public static final ThreadLocal<Mac> mac = new ThreadLocal<Mac>();

	private static final byte[] EMPTY_SALT = new byte[]{};

	/**
	 * Default IV used whenever a caller passes null; sixteen bytes, one cipher block.
	 */
	private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Shared encoder for debug hex dumps of derived-key input and sealed output.
	 */
	private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Prefix of every debug line, built at class load by decodeString.
	 */
	private static String debugPrefix = decodeString(decodeChars(""));

	/**
	 * Plaintext of the most recent successful decrypt on this instance, with the confounder
	 * removed. It is null until then and left unchanged when a decrypt fails.
	 */
	private byte[] lastDecrypted = null;

	/**
	 * Texts built once at class load and looked up by fixed index. They serve as debug text, error
	 * messages, and the algorithm and charset names passed to Cipher, Mac, SecretKeySpec and
	 * getBytes.
	 */
	private static final String messages[] = {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars(""))
		};

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#eType()
	 */
	public int eType() {
		return 17;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#decryptedData(byte[])
	 */
	public final byte[] decryptedData(byte[] cipherData) {
		// Ignores its argument and returns the array decrypt stored, so callers see the result of
		// the latest successful call on this instance.
		return this.lastDecrypted;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#confounderSize()
	 */
	public int confounderSize() {
		return BLOCK_SIZE;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#minimumPadSize()
	 */
	public int minimumPadSize() {
		// No minimum padding is needed because encrypt pads to a block boundary itself and then
		// trims the padding from the output.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#blockSize()
	 */
	public int blockSize() {
		return BLOCK_SIZE;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#calculateChecksum(byte[], int)
	 */
	public byte[] calculateChecksum(byte data[], int size) throws KrbCryptoException {
		// Returns null; integrity checks in this class go through hmacTruncate with a derived
		// integrity key instead.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#checksumSize()
	 */
	public int checksumSize() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#checksumType()
	 */
	public int checksumType() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#keyType()
	 */
	public int keyType() {
		return 17;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#keySize()
	 */
	public int keySize() {
		return KEY_LENGTH;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#encrypt(byte[], byte[], byte[])
	 */
	public final byte[] encrypt(byte plainData[], byte key[], byte iv[]) throws KrbCryptoException {
		// Forms without a usage number cannot derive the per-usage keys, so they are handed to
		// I18NException to raise an unsupported-operation error. The return is only reached if
		// that call returns.
		I18NException.throwUnsupportedOperationException(messages[2]);
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#decrypt(byte[], byte[], byte[])
	 */
	public final void decrypt(byte cipherData[], byte key[], byte iv[]) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[2]);
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#encrypt(byte[], byte[])
	 */
	public final byte[] encrypt(byte plainData[], byte key[]) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[2]);
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#decrypt(byte[], byte[])
	 */
	public final void decrypt(byte cipherData[], byte key[]) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(messages[2]);
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#decrypt(byte[], byte[], int)
	 */
	public final void decrypt(byte cipherData[], byte key[], int usage) throws KrbApErrException, KrbCryptoException {
		// Delegates with a null IV, which the four-argument form replaces by ZERO_IV.
		decrypt(cipherData, key, null, usage);
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#decrypt(byte[], byte[], byte[], int)
	 */
	public final void decrypt(byte cipherData[], byte key[], byte iv[], int usage)
	throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[16] + usage);
		}
		// The key must be KEY_LENGTH bytes and any IV one block; the usage number itself is not
		// range-checked.
		checkArguments(cipherData, key, iv, usage);
		// Input must at least hold the trailing 12-byte checksum; everything before it is treated
		// as ciphertext.
		if (cipherData.length < CHECKSUM_LENGTH) {
			I18NException.throwIllegalArgumentException(messages[13]);
		}
		if (iv == null) {
			iv = ZERO_IV;
		}
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		try {
			// Five-byte derivation constant: putIntBigEndian fills the first four bytes with the
			// usage and the fifth takes a marker. Usage 3 gives 00 00 00 03 AA for encryption and
			// 00 00 00 03 55 for integrity.
			byte[] uknUsage = new byte[] { 0, 0, 0, 0, 0 };
			putIntBigEndian(usage, uknUsage);
			int cipherTextLength = cipherData.length - CHECKSUM_LENGTH;
			byte[] cipherText = new byte[cipherTextLength];
			System.arraycopy(cipherData, 0, cipherText, 0, cipherTextLength);
			uknUsage[uknUsage.length - 1] = ENCRYPTION_USAGE_MARKER;
			encryptionKey = deriveKey(key, uknUsage);
			if (cipherTextLength > BLOCK_SIZE) {
				// undo the ciphertext stealing: the last block decrypts to the final
				// plain block, whose padding is the tail of the block before it
				int last = (cipherTextLength - 1) / BLOCK_SIZE * BLOCK_SIZE;
				int tail = cipherTextLength - last;
				// Raw decryption of the full block at last-16, which is the final CBC block.
				// Because encrypt zero-padded the last plain block, this output's bytes from tail
				// onward equal the trimmed bytes of the second-to-last CBC block.
				byte[] stolen = aesCbcCrypt(Arrays.copyOfRange(cipherText, last - BLOCK_SIZE, last), null, encryptionKey, Cipher.DECRYPT_MODE);
				// Example with 40 bytes: last is 32 and tail is 8. The buffer grows to 48, bytes
				// 16..32 move to 32..48, bytes 32..40 go to 16..24, and stolen[8..16) fills
				// 24..32, giving ordinary CBC blocks. With 32 bytes tail is 16, nothing is taken
				// from stolen, and the two blocks just swap.
				cipherText = Arrays.copyOf(cipherText, last + BLOCK_SIZE);
				System.arraycopy(cipherData, last - BLOCK_SIZE, cipherText, last, BLOCK_SIZE);
				System.arraycopy(cipherData, last, cipherText, last - BLOCK_SIZE, tail);
				System.arraycopy(stolen, tail, cipherText, last - BLOCK_SIZE + tail, BLOCK_SIZE - tail);
			}
			// Decrypts with the caller's IV; truncating to cipherTextLength then drops the zero
			// padding that the rebuilt final block carried.
			byte[] plainText = Arrays.copyOf(aesCbcCrypt(cipherText, iv, encryptionKey, Cipher.DECRYPT_MODE), cipherTextLength);

			byte[] integrityChecksum = new byte[CHECKSUM_LENGTH];
			System.arraycopy(cipherData, cipherTextLength, integrityChecksum, 0, CHECKSUM_LENGTH);
			uknUsage[uknUsage.length - 1] = INTEGRITY_USAGE_MARKER;
			integrityKey = deriveKey(key, uknUsage);
			// A new Mac is installed for this thread on every call, because hmacTruncate reads
			// whatever mac currently holds.
			mac.set(Mac.getInstance(messages[9]));
			// The checksum covers the confounder and plaintext without padding, matching what
			// encrypt signs.
			byte[] calculatedChecksum = hmacTruncate(plainText, integrityKey);

			// Compared with MessageDigest.isEqual. A mismatch raises error 31 before lastDecrypted
			// is touched.
			if (MessageDigest.isEqual(calculatedChecksum, integrityChecksum) == false) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
					debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[17]);
					debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[14] + new HexDumpEncoder().encodeBuffer(integrityChecksum));
				}
				throw new KrbApErrException(31);
			}
			// Shorter results have no full confounder to strip.
			if (plainText.length < BLOCK_SIZE) {
				throw new KrbApErrException(31, messages[15], null);
			}
			// Strips the 16-byte confounder, so 40 ciphertext bytes yield 24 bytes of data.
			byte[] result = new byte[plainText.length - BLOCK_SIZE];
			System.arraycopy(plainText, BLOCK_SIZE, result, 0, result.length);
			this.lastDecrypted = result;

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[18] + this.lastDecrypted.length);
			}
		} catch (KrbApErrException e) {
			// Kerberos exceptions pass through unchanged; any other exception, such as a provider
			// failure, is wrapped in KrbCryptoException.
			throw e;
		} catch (KrbCryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// Derived keys are zeroed on every exit path, including failed checks; the caller's
			// base key is left intact.
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte) 0);
			}

			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte) 0);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#encrypt(byte[], byte[], int)
	 */
	public final byte[] encrypt(byte plainData[], byte key[], int usage) throws KrbCryptoException {
		// Delegates with a null IV, which the four-argument form replaces by ZERO_IV.
		return encrypt(plainData, key, null, usage);
	}

	/* (non-Javadoc)
	 * @see com.ibm.security.krb5.internal.crypto.KerberosCipher#encrypt(byte[], byte[], byte[], int)
	 */
	public final byte[] encrypt(byte plainData[], byte key[], byte iv[], int usage)
	throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[8] + usage);
		}
		checkArguments(plainData, key, iv, usage);
		if (iv == null) {
			iv = ZERO_IV;
		}

		byte[] integrityKey = null;
		byte[] encryptionKey = null;
		try {

			// Same usage-plus-marker constant as decrypt, so both ends derive matching keys for a
			// given usage.
			byte[] uknUsage = new byte[] { 0, 0, 0, 0, 0 };
			putIntBigEndian(usage, uknUsage);
			uknUsage[uknUsage.length - 1] = ENCRYPTION_USAGE_MARKER;
			encryptionKey = deriveKey(key, uknUsage);
			uknUsage[uknUsage.length - 1] = INTEGRITY_USAGE_MARKER;
			integrityKey = deriveKey(key, uknUsage);

			// Pads to a multiple of 16. With 20 data bytes, k is 4 and paddingLen is 12;
			// block-aligned data gets no padding.
			int paddingLen = 0;
			int k = plainData.length % BLOCK_SIZE;
			if (k != 0) {
				paddingLen = BLOCK_SIZE - k;
			}

			// The confounder from ConfounderGenerator occupies the first block, ahead of the data.
			byte[] confounder = ConfounderGenerator.generate(BLOCK_SIZE);
			// Layout is confounder, data, then zero padding: with 20 data bytes that is 16+20+12 =
			// 48.
			byte[] plainBlock = new byte[confounder.length + plainData.length + paddingLen];
			System.arraycopy(confounder, 0, plainBlock, 0, confounder.length);
			System.arraycopy(plainData, 0, plainBlock, confounder.length, plainData.length);
			if (paddingLen != 0) {
				Arrays.fill(plainBlock, confounder.length + plainData.length, plainBlock.length, (byte) 0);
			}

			byte[] encryptedData = aesCbcCrypt(plainBlock, iv, encryptionKey, Cipher.ENCRYPT_MODE);
			int plainLength = confounder.length + plainData.length;
			// A single block is sent as is. Otherwise, in the 48-byte example, blocks 16..32 and
			// 32..48 are swapped and the result is cut to plainLength 36.
			if (plainBlock.length > BLOCK_SIZE) {
				// ciphertext stealing: swap the last two blocks and drop the padding
				int last = plainBlock.length - BLOCK_SIZE;
				byte[] lastButOne = Arrays.copyOfRange(encryptedData, last - BLOCK_SIZE, last);
				System.arraycopy(encryptedData, last, encryptedData, last - BLOCK_SIZE, BLOCK_SIZE);
				System.arraycopy(lastButOne, 0, encryptedData, last, BLOCK_SIZE);
				encryptedData = Arrays.copyOf(encryptedData, plainLength);
			}
			mac.set(Mac.getInstance(messages[9]));
			// The MAC is computed with the integrity key over the confounder and data only, never
			// over the padding.
			byte[] checksum = hmacTruncate(Arrays.copyOf(plainBlock, plainLength), integrityKey);
			// Output is the trimmed ciphertext followed by the 12-byte checksum: 36+12 = 48 bytes
			// in the example, and 16+12 = 28 for empty data.
			byte[] block = new byte[encryptedData.length + checksum.length];
			System.arraycopy(encryptedData, 0, block, 0, encryptedData.length);
			System.arraycopy(checksum, 0, block, encryptedData.length, checksum.length);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
				String hex = hexEncoder.encodeBuffer(block);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[10] + hex);
			}
			return block;
		} catch (KrbCryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte) 0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte) 0);
			}
		}
	}

	/**
	 * Shared by encrypt and decrypt, so plainData holds ciphertext when decrypting. Null arrays
	 * and wrong key or IV lengths are handed to I18NException.
	 */
	private void checkArguments(byte plainData[], byte key[], byte iv[], int usage) {
		if (plainData == null) {
			I18NException.throwIllegalArgumentException(messages[28]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(messages[21]);
		}
		if (key.length != KEY_LENGTH) {
			I18NException.throwIllegalArgumentException(messages[23], new Integer[] {
					new Integer(KEY_LENGTH), new Integer(key.length) });
		}
		if (iv != null) {
			if (iv.length != BLOCK_SIZE) {
				I18NException.throwIllegalArgumentException(messages[29], new Integer[] {
						new Integer(BLOCK_SIZE), new Integer(iv.length) });
			}
		}
	}

	/**
	 * Builds a new Cipher on every call, so no state carries between calls. A null IV means
	 * ZERO_IV, and any provider exception becomes a KrbCryptoException.
	 */
	public static final byte[] aesCbcCrypt(byte plain[], byte iv[], byte key[], int mode)
	throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(messages[6]);
			SecretKeySpec keySpec = new SecretKeySpec(key, messages[6]);
			if (iv == null) {
				iv = ZERO_IV;
			}

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(mode, keySpec, ivSpec, new SecureRandom());
			byte[] result = cipher.doFinal(plain);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[4] + result.length);
			}
			return result;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Installs the caller's Mac for this thread and leaves it there; later hmacTruncate calls on
	 * the same thread use it until it is replaced.
	 */
	final static byte[] checksumWithMac(byte[] data, byte[] key, Mac macp) throws KrbCryptoException {
		mac.set(macp);
		return hmacTruncate(data, key);
	}

	/**
	 * Keys the thread's Mac, hashes data, keeps the first CHECKSUM_LENGTH bytes and zeroes the
	 * full output. An empty thread-local slot makes mac.get() fail inside the try, so the failure
	 * surfaces as KrbCryptoException.
	 */
	final static byte[] hmacTruncate(byte[] data, byte[] key) throws KrbCryptoException {
		SecretKeySpec keySpec = null;
		byte[] hashValue = null;
		try {
			keySpec = new SecretKeySpec(key, messages[24]);
			mac.get().init(keySpec);
			mac.get().update(data);
			hashValue = mac.get().doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		byte[] result = new byte[CHECKSUM_LENGTH];
		System.arraycopy(hashValue, 0, result, 0, CHECKSUM_LENGTH);
		Arrays.fill(hashValue, (byte) 0);
		if (result.length != CHECKSUM_LENGTH) {
			throw new KrbCryptoException(messages[25], new Integer[] {
					new Integer(result.length), new Integer(CHECKSUM_LENGTH) });
		}
		return result;
	}

	/**
	 * Writes only dst[0..3], most significant byte first, so a longer buffer keeps its trailing
	 * bytes; 0x01020304 becomes 01 02 03 04.
	 */
	final static void putIntBigEndian(int value, byte dst[]) {
		dst[0] = (byte) (value >>> 24);
		dst[1] = (byte) (value >>> 16);
		dst[2] = (byte) (value >>> 8);
		dst[3] = (byte) value;
	}

	/**
	 * Four-byte big-endian form without a marker byte, so keys from deriveKeyFromUsage differ from
	 * those encrypt and decrypt derive for the same usage.
	 */
	private final static byte[] intToBytes(int value) {
		byte[] result = new byte[4];
		result[0] = (byte) (value >>> 24);
		result[1] = (byte) (value >>> 16);
		result[2] = (byte) (value >>> 8);
		result[3] = (byte) value;
		return result;
	}

	/**
	 * Turns a password into a base key: PBKDF output of KEY_LENGTH bytes, then one more deriveKey
	 * step with the EMPTY_SALT input.
	 */
	public static final byte[] stringToKey(String passwdStr, String saltStr, int iterations) throws KrbCryptoException {
		if (passwdStr == null) {
			I18NException.throwIllegalArgumentException(messages[3]);
		}
		char[] saltChars = null;
		char[] passwordChars = passwdStr.toCharArray();
		if (saltStr != null) {
			saltChars = saltStr.toCharArray();
		}
		// Counts of MAX_ITERATIONS or more fall back to 4096. Smaller counts, zero and negative
		// included, pass through unchanged, and a count of one or fewer adds no rounds in pbkdf2.
		int iter = DEFAULT_ITERATIONS;
		if (iterations < MAX_ITERATIONS) {
			iter = iterations;
		}
		byte[] key = pbkdf2(passwordChars, saltChars, iter, KEY_LENGTH);
		return deriveKey(key, EMPTY_SALT);
	}

	public static final byte[] passwordToKey(String password) throws KrbCryptoException {
		return stringToKey(password, null, DEFAULT_ITERATIONS);
	}

	public static final byte[] stringToKeyDefault(String password, String salt) throws KrbCryptoException {
		return stringToKey(password, salt, DEFAULT_ITERATIONS);
	}

	public static final byte[] deriveKeyFromString(byte inKey[], String in) throws KrbCryptoException {
		if (in == null) {
			I18NException.throwIllegalArgumentException(messages[0]);
		}
		byte[] inputBytes = null;
		try {
			// Encodes with the charset named in messages[1]. If that fails, the platform default
			// encoding is used, so the derived key may then depend on the platform.
			inputBytes = in.getBytes(messages[1]);
		} catch (Exception ignoreEx) {
			inputBytes = in.getBytes();
		}
		return deriveKey(inKey, inputBytes);
	}

	public static final byte[] deriveKeyFromUsage(byte inKey[], int usage) throws KrbCryptoException {
		return deriveKey(inKey, intToBytes(usage));
	}

	/**
	 * Encrypts one 16-byte block under inKey with a zero IV and returns the first KEY_LENGTH bytes
	 * as a new array owned by the caller.
	 */
	public static final byte[] deriveKey(byte inKey[], byte in[]) throws KrbCryptoException {
		if (inKey == null) {
			I18NException.throwIllegalArgumentException(messages[21]);
		}
		if (in == null) {
			I18NException.throwIllegalArgumentException(messages[0]);
		}
		if (inKey.length != KEY_LENGTH) {
			I18NException.throwIllegalArgumentException(messages[23], new Integer[] {
					new Integer(KEY_LENGTH), new Integer(inKey.length) });
		}
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[20] + inKey.length);
			String hex = hexEncoder.encodeBuffer(in);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[22] + hex);
		}
		byte[] result = null;
		byte[] cipher = null;
		byte[] workBuffer = new byte[KEY_LENGTH];
		// Input of exactly 16 bytes is used as the block directly; any other length, such as the
		// five-byte usage constant, goes through BytePadder.pad.
		if (in.length == KEY_LENGTH) {
			cipher = new byte[KEY_LENGTH];
			System.arraycopy(in, 0, cipher, 0, KEY_LENGTH);
		} else {
			cipher = new BytePadder(in).pad(KEY_LENGTH);
		}
		result = aesCbcCrypt(cipher, null, inKey, Cipher.ENCRYPT_MODE);
		System.arraycopy(result, 0, workBuffer, 0, KEY_LENGTH);
		// Temporary buffers are zeroed; inKey is not modified.
		Arrays.fill(cipher, (byte) 0);
		Arrays.fill(result, (byte) 0);
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(messages[7] + Thread.currentThread().getName() + messages[5]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[19] + workBuffer.length);
		}
		return workBuffer;
	}

	/**
	 * PBKDF2 with two output blocks. Block i is the XOR of U1 = MAC(password, salt || INT(i)) and
	 * each later U_j = MAC(password, U_j-1) up to iterations. The result is the leading resultSize
	 * bytes of both blocks joined.
	 */
	private static byte[] pbkdf2(char[] password, char[] salt, int iterations, int resultSize)
	throws KrbCryptoException {
		for (int hh = 0; hh < password.length; hh++) {
			// Only printable ASCII 32..126 is accepted, so each char maps to exactly one byte.
			if (password[hh] < 32 || password[hh] > 126) {
				I18NException.throwIllegalArgumentException(messages[26]);
			}
		}
		byte[] passwordInBytes = new byte[password.length];
		for (int hh = 0; hh < password.length; hh++) {
			passwordInBytes[hh] = (byte) (password[hh] & 127);
		}
		// Overwrites the caller's char array with spaces; stringToKey passes copies made by
		// toCharArray.
		Arrays.fill(password, ' ');
		byte[] saltInBytes = null;
		if (salt != null) {
			for (int hh = 0; hh < salt.length; hh++) {
				if (salt[hh] < 32 || salt[hh] > 126) {
					I18NException.throwIllegalArgumentException(messages[27]);
				}
			}
			saltInBytes = new byte[salt.length];
			for (int hh = 0; hh < salt.length; hh++) {
				saltInBytes[hh] = (byte) (salt[hh] & 127);
			}
			Arrays.fill(salt, ' ');
		}
		byte result[] = new byte[resultSize];

		byte[] bytesOne = new byte[] { 0, 0, 0, 1 };
		byte[] bytesTwo = new byte[] { 0, 0, 0, 2 };

		byte[] sOne = null;
		byte[] sTwo = null;
		// Without a salt, each block's first MAC input is just the four-byte index.
		if (saltInBytes != null) {
			sOne = new byte[saltInBytes.length + bytesOne.length];
			sTwo = new byte[saltInBytes.length + bytesTwo.length];
			System.arraycopy(saltInBytes, 0, sOne, 0, saltInBytes.length);
			System.arraycopy(bytesOne, 0, sOne, saltInBytes.length, bytesOne.length);
			System.arraycopy(saltInBytes, 0, sTwo, 0, saltInBytes.length);
			System.arraycopy(bytesTwo, 0, sTwo, saltInBytes.length, bytesTwo.length);
		} else {
			sOne = new byte[bytesOne.length];
			sTwo = new byte[bytesTwo.length];
			System.arraycopy(bytesOne, 0, sOne, 0, bytesOne.length);
			System.arraycopy(bytesTwo, 0, sTwo, 0, bytesTwo.length);
		}

		byte[] resultOne, resultTwo, uOne, uTwo, thisRound;
		resultOne = resultTwo = uOne = uTwo = thisRound = null;
		try {
			mac.set(Mac.getInstance(messages[9]));
			// Keyed once with the password bytes. Each doFinal resets the Mac while keeping that
			// key, so the loops can call it repeatedly.
			mac.get().init(new SecretKeySpec(passwordInBytes, messages[24]));
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		uOne = mac.get().doFinal(sOne);
		resultOne = new byte[uOne.length];
		System.arraycopy(uOne, 0, resultOne, 0, resultOne.length);

		// uOne is overwritten with each round's output so the next round chains from it; the
		// second block repeats this with uTwo.
		for (int i = 2; i <= iterations; i++) {
			thisRound = mac.get().doFinal(uOne);
			for (int ii = 0; ii < resultOne.length; ii++) {
				resultOne[ii] ^= thisRound[ii];
			}
			System.arraycopy(thisRound, 0, uOne, 0, uOne.length);
		}
		uTwo = mac.get().doFinal(sTwo);
		resultTwo = new byte[uTwo.length];
		System.arraycopy(uTwo, 0, resultTwo, 0, resultTwo.length);
		for (int i = 2; i <= iterations; i++) {
			thisRound = mac.get().doFinal(uTwo);
			for (int ii = 0; ii < resultTwo.length; ii++) {
				resultTwo[ii] ^= thisRound[ii];
			}
			System.arraycopy(thisRound, 0, uTwo, 0, uTwo.length);
		}
		byte[] T = new byte[resultOne.length + resultTwo.length];
		System.arraycopy(resultOne, 0, T, 0, resultOne.length);
		System.arraycopy(resultTwo, 0, T, resultOne.length, resultTwo.length);
		// resultSize must not exceed the two blocks' combined length, or this copy throws.
		System.arraycopy(T, 0, result, 0, result.length);
		if (thisRound != null) {
			Arrays.fill(thisRound, (byte) 0);
		}
		Arrays.fill(uTwo, (byte) 0);
		return result;
	}

	/**
	 * A one-character string has that character XORed with a fixed value; strings of any other
	 * length are returned as chars unchanged.
	 */
	private static char[] decodeChars(String key) {
		char[] chars = key.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '\005';
		}
		return chars;
	}

	/**
	 * XORs each character in place with a mask picked by its position modulo 5, then interns the
	 * string so equal results share one instance.
	 */
	private static String decodeString(char[] chars) {
		int j = 0;
		while (j < chars.length) {
			int mask;
			switch (j % 5) {
				case 0:
					mask = 113;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 75;
					break;
				default:
					mask = 5;
					break;
			}
			chars[j] ^= mask;
			j++;
		}
		return (new String(chars)).intern();
	}
}
