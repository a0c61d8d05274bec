/*
 * Implements a Kerberos cipher with 32-byte keys, 16-byte blocks and a 12-byte truncated HMAC tag.
 * Encrypt derives separate encryption and integrity keys from the base key and a usage number,
 * puts a random 16-byte confounder before the message, encrypts with ciphertext stealing and
 * appends a tag computed over the unpadded plaintext; decrypt reverses these steps and checks the
 * tag before it strips the confounder. deriveKey makes each derived key by encrypting a 16-byte
 * block under the base key and chaining the output, and stringToKey first stretches a password
 * with pbkdf2 and then passes the result through deriveKey. All HMAC work goes through a
 * per-thread Mac in hmacEngine, which each caller stores before the HMAC helpers read it.
 * Plaintext from a successful decrypt is kept in an instance field that decryptedData returns.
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

public final class Aes256CtsHmacSha1Crypto extends KerberosCipher {

	private static final int DEFAULT_USAGE = 1;

	public static final int USAGE_01 = 1;
	public static final int USAGE_02 = 2;
	public static final int USAGE_03 = 3;
	public static final int USAGE_04 = 4;
	public static final int USAGE_05 = 5;
	public static final int USAGE_06 = 6;
	public static final int USAGE_07 = 7;
	public static final int USAGE_08 = 8;
	public static final int USAGE_09 = 9;
	public static final int USAGE_10 = 10;
	public static final int USAGE_11 = 11;
	public static final int USAGE_12 = 12;
	public static final int USAGE_13 = 13;
	public static final int USAGE_14 = 14;
	public static final int USAGE_15 = 15;
	public static final int USAGE_16 = 16;
	public static final int USAGE_17 = 17;
	public static final int USAGE_18 = 18;
	public static final int USAGE_19 = 19;
	public static final int USAGE_20 = 20;
	public static final int USAGE_21 = 21;
	public static final int USAGE_22 = 22;
	public static final int USAGE_23 = 23;
	public static final int USAGE_24 = 24;

  private final static int MAX_USAGE = 24;

  /*
    Label bytes appended to the usage number for key derivation.
    */
  public static final byte CHECKSUM_LABEL = -103;
	/**
	 * Written into the fifth byte of the usage array after the big-endian usage number, so one
	 * base key and usage number yield distinct encryption and integrity keys.
	 */
	public static final byte ENCRYPTION_LABEL = -86;
  public static final byte INTEGRITY_LABEL = 85;

  /*
    256-bit AES keys have a key size of 32 bytes.
   */
  public static final int KEY_LENGTH = 32;

  public static final int DERIVED_LENGTH = 30;
  /*
    The confounder and the cipher block have 16 bytes.
    */
  public static final int CONFOUNDER_LENGTH = 16;
  /*
    The HMAC output is truncated to a 12-byte checksum
   */
  public static final int CHECKSUM_LENGTH = 12;
	/**
	 * Length of the tag appended by encrypt and split off the end of the input by decrypt; this
	 * constant, not CHECKSUM_LENGTH, is what the code uses.
	 */
	public static final int TRUNCATED_LENGTH = 12;

  /**
   * Used when stringToKey gets a count at or above ITERATIONS_LIMIT, and passed directly by
   * stringToKeyDefault and stringToKeyWithSalt.
   */
  public static final int ITERATIONS_DEFAULT  = 4096;

  /*
     Iteration counts at or above this limit fall back to the default.
   */
  public static final int ITERATIONS_LIMIT = 1000000;

	/*
		Each thread's HMAC engine, used by the checksum helpers
	 */
	public static ThreadLocal<Mac> hmacEngine;

	/**
	 * Zero-length salt that stringToKey hands to deriveKey, where it is padded to one block like
	 * any other short salt.
	 */
	private static final byte EMPTY_BYTES[];
	/**
	 * Sixteen zero bytes, used as the IV whenever a caller passes null.
	 */
	private static final byte ZERO_IV[];

  private static HexDumpEncoder hexEncoder;
  
	private static String debugPrefix;
/**
 * Set only after the tag matches, so a failed decrypt leaves the previous plaintext in place;
 * decryptedData hands back this array itself.
 */
private byte[] decryptedBytes = null; 

  /**
   * Built once at class load and read by index: some entries go to Cipher.getInstance,
   * Mac.getInstance, SecretKeySpec and String.getBytes, and the rest to exception and debug text.
   */
  private static final String[] strings;

  static {

    // Each entry runs through transformChars and then buildString before it is stored.
    String as[] = new String[30];
    as[0] = buildString(transformChars(""));
    as[1] = buildString(transformChars(""));
    as[2] = buildString(transformChars(""));
    as[3] = buildString(transformChars(""));
    as[4] = buildString(transformChars(""));
    as[5] = buildString(transformChars(""));
    as[6] = buildString(transformChars(""));
    as[7] = buildString(transformChars(""));
    as[8] = buildString(transformChars(""));
    as[9] = buildString(transformChars(""));
    as[10] = buildString(transformChars(""));
    as[11] = buildString(transformChars(""));
    as[12] = buildString(transformChars(""));
    as[13] = buildString(transformChars(""));
    as[14] = buildString(transformChars(""));
    as[15] = buildString(transformChars(""));
    as[16] = buildString(transformChars(""));
    as[17] = buildString(transformChars(""));
    as[18] = buildString(transformChars(""));
    as[19] = buildString(transformChars(""));
    as[20] = buildString(transformChars(""));
    as[21] = buildString(transformChars(""));
    as[22] = buildString(transformChars(""));
    as[23] = buildString(transformChars(""));
    as[24] = buildString(transformChars(""));
    as[25] = buildString(transformChars(""));
    as[26] = buildString(transformChars(""));
    as[27] = buildString(transformChars(""));
    as[28] = buildString(transformChars(""));
    as[29] = buildString(transformChars(""));

    strings = as;

    // Created with no initial value, so get() returns null on a thread until some method has
    // stored a Mac there.
    hmacEngine = new ThreadLocal<Mac>();

    EMPTY_BYTES = new byte[] {};
    ZERO_IV = (new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0
      });

    hexEncoder = new HexDumpEncoder();
 
    debugPrefix = buildString(transformChars(""));
  }

  /**
   * Encryption type and key type are both 18; the block size equals the 16-byte confounder length.
   */
  @Override
  public int eType () { return 18; }
  @Override
  public final byte[] decryptedData (byte arg[]) { return decryptedBytes; }
  @Override
  public int confounderSize () { return CONFOUNDER_LENGTH; }
  /**
   * Zero because encrypt trims the padding back off, so ciphertext grows only by the confounder
   * and the tag.
   */
  @Override
  public int minimumPadSize () { return 0; }
  @Override
  public int blockSize () { return CONFOUNDER_LENGTH; }

  @Override
  public byte[] calculateChecksum (byte data[], int size) throws KrbCryptoException
  {
		return null;
  }
  @Override
  public int checksumSize () { return -1; }
  @Override
  public int checksumType () { return -1; }
  @Override
  public int keyType () { return 18; }
  @Override
  public int keySize () { return KEY_LENGTH; }

  /**
   * The overloads without a usage number all hand off to
   * I18NException.throwUnsupportedOperationException; only the usage-number overloads do the work.
   */
  @Override
  public final byte[] encrypt (byte data[], byte key[], byte ivec[]) throws KrbCryptoException { 
    I18NException.throwUnsupportedOperationException(strings[6]);
		return null;
	}
  @Override
  public final void decrypt (byte data[], byte key[], byte ivec[]) throws KrbApErrException, KrbCryptoException { 
    I18NException.throwUnsupportedOperationException(strings[6]);
	}
  @Override
  public final byte[] encrypt (byte data[], byte key[]) throws KrbCryptoException { 
    I18NException.throwUnsupportedOperationException(strings[6]);
		return null;
	}
  @Override
  public final void decrypt (byte data[], byte key[]) throws KrbApErrException, KrbCryptoException { 
    I18NException.throwUnsupportedOperationException(strings[6]);		
	}

  @Override
  public final void decrypt (
		byte ciphertext[], 
		byte key[], 
		int usage_num) 
		throws KrbApErrException, KrbCryptoException {
		// A null IV here becomes ZERO_IV in the four-argument decrypt.
		this.decrypt(ciphertext, key, null, usage_num);
	}


  @Override
  public final void decrypt(
		byte ciphertext[], 
		byte key[], 
		byte iv[],
		int usage_num) 
		throws KrbApErrException, KrbCryptoException 
	{
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]).out(Krb5Debug.CRYPTO, debugPrefix + strings[16] + usage_num);
		}

		checkArgs(ciphertext, key, iv, usage_num);

		// The input must at least hold the 12-byte tag; an empty message still yields 16 + 12 = 28
		// bytes.
		if (ciphertext.length < TRUNCATED_LENGTH)
			I18NException.throwIllegalArgumentException(strings[12]);
			
		if (iv == null)
			iv = ZERO_IV; // initialize to zero vector

		byte[] ekey = null;
		byte[] ikey = null;

		try {

			// Four bytes for the usage number plus one for the label; the same array serves both
			// derivations, with only byte 4 changed between them.
			byte[] usage = new byte[5];
			writeBigEndianInt(usage_num, usage);

			// actual cipertext to be decrypted
			byte[] c = new byte[ciphertext.length - TRUNCATED_LENGTH];
			System.arraycopy(ciphertext, 0, c, 0, c.length);

			// derive the encryption key and decrypt
			usage[4] = ENCRYPTION_LABEL;
			ekey = deriveKey(key, usage);
			if (c.length > CONFOUNDER_LENGTH) {
				// undo the ciphertext stealing: the last block decrypts to the final
				// plain block, whose padding is the tail of the block before it
				int last = (c.length - 1) / CONFOUNDER_LENGTH * CONFOUNDER_LENGTH;
				int tail = ciphertext.length - TRUNCATED_LENGTH - last;
				// Decrypting that swapped-in final block alone gives bytes whose positions
				// tail..15 match the missing end of the earlier block, because encrypt zero-padded
				// the plaintext; the copies below rebuild both full blocks in order and undo the
				// swap made by encrypt.
				byte[] stolen = aesCbcCrypt(Arrays.copyOfRange(c, last - CONFOUNDER_LENGTH, last), null, ekey, Cipher.DECRYPT_MODE);
				c = Arrays.copyOf(c, last + CONFOUNDER_LENGTH);
				System.arraycopy(ciphertext, last - CONFOUNDER_LENGTH, c, last, CONFOUNDER_LENGTH);
				System.arraycopy(ciphertext, last, c, last - CONFOUNDER_LENGTH, tail);
				System.arraycopy(stolen, tail, c, last - CONFOUNDER_LENGTH + tail, CONFOUNDER_LENGTH - tail);
			}
			// After the full-length decryption the copy drops the zero padding, leaving confounder
			// plus message, as many bytes as there were before the tag.
			byte[] Cprime = Arrays.copyOf(aesCbcCrypt(c, iv, ekey, Cipher.DECRYPT_MODE), ciphertext.length - TRUNCATED_LENGTH);

			// get checksum 
			byte[] theirHash = new byte[TRUNCATED_LENGTH];
			System.arraycopy(ciphertext, ciphertext.length - TRUNCATED_LENGTH, theirHash, 0, theirHash.length);

			// derive the integrity key and compute our checksum over the plaintext
			usage[4] = INTEGRITY_LABEL;
			ikey = deriveKey(key, usage);

			// A new Mac is stored in this thread's slot each call, because hmacSha1Truncated takes
			// its engine from there.
			hmacEngine.set(Mac.getInstance(strings[14]));
			// The tag covers the confounder and message without padding, exactly the bytes encrypt
			// feeds to its HMAC.
			byte[] myHash = hmacSha1Truncated(Cprime, ikey);

			// compare
			if (!MessageDigest.isEqual(myHash, theirHash)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug krb5Debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]);
					krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[17]);
					krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[13] + (new HexDumpEncoder()).encodeBuffer(theirHash));
				}
				throw new KrbApErrException(31); // Bad checksum
			}

			// remove random confounder block
			if (Cprime.length < CONFOUNDER_LENGTH) {
				throw new KrbApErrException(31, strings[15], null);
			}

			byte[] output = new byte[Cprime.length - CONFOUNDER_LENGTH];
			System.arraycopy(Cprime, CONFOUNDER_LENGTH, output, 0, output.length);
			decryptedBytes = output;

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]);
				String hexString = hexEncoder.encodeBuffer(decryptedBytes);
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[18] + hexString);
			}

		} catch (KrbApErrException e) {
			// Kerberos errors pass through unchanged; any other exception is wrapped in a
			// KrbCryptoException.
			throw e;
		} catch (KrbCryptoException e) {
			throw e;
		} catch(Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// The derived keys are zeroed on every exit, including the error paths.
			if (ekey != null) Arrays.fill(ekey, (byte) 0);
			if (ikey != null) Arrays.fill(ikey, (byte) 0);
		}
  }


  @Override
  public final byte[] encrypt(byte plaintext[], byte key[], int usage_num) throws KrbCryptoException {
		// A null IV here becomes ZERO_IV in the four-argument encrypt.
		return this.encrypt(plaintext, key, null, usage_num);
	}

	@Override
	public final byte[] encrypt(byte content[], byte key[], byte ivec[], int usage_num)
			throws KrbCryptoException {

    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]).out(Krb5Debug.CRYPTO, debugPrefix + strings[28] + usage_num);
		}

		checkArgs(content, key, ivec, usage_num);
		
		if (ivec == null) 
			ivec = ZERO_IV; // initialize to zero vector
		
		byte[] ekey = null;
		byte[] ikey = null;

		try {
			byte[] usage = new byte[5];
			// Same five-byte layout as in decrypt: usage 3 gives 00 00 00 03 followed by the label
			// byte.
			writeBigEndianInt(usage_num, usage);

			// generate keys
			usage[4] = ENCRYPTION_LABEL;
			ekey = deriveKey(key, usage);
			
			usage[4] = INTEGRITY_LABEL;
			ikey = deriveKey(key, usage);

			// add padding
			int padsize, remainder = content.length % CONFOUNDER_LENGTH;
			// Pads to a multiple of 16: 20 content bytes leave remainder 4 and get 12 bytes of
			// padding, while 32 bytes get none.
			if (remainder == 0)
				padsize = 0;
			else
				padsize = CONFOUNDER_LENGTH - remainder;

			// generate confounder random block
			byte[] confounder = ConfounderGenerator.generate(CONFOUNDER_LENGTH);

			byte[] plaintext = new byte[confounder.length + content.length + padsize];			

			// copy confounder into begining of plaintext
			System.arraycopy(confounder, 0, plaintext, 0, confounder.length);

			// copy message to plaintext message
			System.arraycopy(content, 0, plaintext, 0 + confounder.length, content.length);

			// add padding
			if (padsize != 0) {
				// add trailing garbage (zeroes)
				Arrays.fill(plaintext, confounder.length + content.length, plaintext.length, (byte) 0);
			}

			// cipher-encrypt Ivec, user data
			byte[] pce = aesCbcCrypt(plaintext, ivec, ekey, Cipher.ENCRYPT_MODE);
			// Unpadded size, which is the length both the ciphertext and the HMAC input are cut
			// back to.
			int length = confounder.length + content.length;
			// For 20 content bytes the plaintext is 48 bytes and last = 32; the last two cipher
			// blocks swap places, giving C1, C3, C2, which is then cut to 36 bytes. A lone 16-byte
			// block, from empty content, is left as it is.
			if (plaintext.length > CONFOUNDER_LENGTH) {
				// ciphertext stealing: swap the last two blocks and drop the padding
				int last = plaintext.length - CONFOUNDER_LENGTH;
				byte[] lastButOne = Arrays.copyOfRange(pce, last - CONFOUNDER_LENGTH, last);
				System.arraycopy(pce, last, pce, last - CONFOUNDER_LENGTH, CONFOUNDER_LENGTH);
				System.arraycopy(lastButOne, 0, pce, last, CONFOUNDER_LENGTH);
				pce = Arrays.copyOf(pce, length);
			}

			// setup HMAC function
			hmacEngine.set(Mac.getInstance(strings[14]));
			// HMAC over confounder plus content, excluding the zero padding.
			byte[] pcihs = hmacSha1Truncated(Arrays.copyOf(plaintext, length), ikey);

			// concatenate pce[1..h] and pcihs[1..12]
			byte[] c = new byte [pce.length + pcihs.length];
			System.arraycopy(pce, 0, c, 0, pce.length);
			System.arraycopy(pcihs, 0, c, 0 + pce.length, pcihs.length);
			
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]);
				String hexString = hexEncoder.encodeBuffer(c);
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[29] + hexString);
			}
			return c;

		} catch (KrbCryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (ekey != null) Arrays.fill(ekey, (byte) 0);
			if (ikey != null) Arrays.fill(ikey, (byte) 0);
		}
	}

	/**
	 * Rejects null content or key, keys that are not 32 bytes, and a non-null IV that is not 16
	 * bytes; a null IV passes here and becomes ZERO_IV in the caller.
	 */
	private void checkArgs(byte content[], byte key[], byte ivec[], int usage_num) {
		if (content == null) I18NException.throwIllegalArgumentException(strings[2]);
		if (key == null) I18NException.throwIllegalArgumentException(strings[4]);
		if (key.length != KEY_LENGTH) {
			I18NException.throwIllegalArgumentException(strings[5], new Integer[] { 
				new Integer(KEY_LENGTH), new Integer(key.length)});
		}
		if (ivec != null) {
			if (ivec.length != CONFOUNDER_LENGTH) {
				I18NException.throwIllegalArgumentException(strings[3], new Integer[] {
					new Integer(CONFOUNDER_LENGTH), new Integer(ivec.length)});
			}
		}
	}

	/** returns an array of bytes */
  public static final byte[] aesCbcCrypt (
		byte data[], 
		byte ivec[], 
		byte key_bytes[], 
		int mode) 
		throws KrbCryptoException {

		try {
			// A new Cipher is made on every call, and the same string names both the
			// transformation and the key algorithm.
			Cipher cip = Cipher.getInstance(strings[10]);
			SecretKeySpec key = new SecretKeySpec(key_bytes, strings[10]);
			// A null IV becomes ZERO_IV, which deriveKey relies on when it encrypts a single
			// block.
			IvParameterSpec ips = ivec != null ? new IvParameterSpec(ivec) : new IvParameterSpec(ZERO_IV);
			cip.init(mode, key, ips, new SecureRandom());	
			// The whole input goes through one doFinal call, and any failure, including an input
			// length the transformation rejects, comes back as a KrbCryptoException.
			byte content[] = cip.doFinal(data);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]);
				// output may be key material, so only its length is logged
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[8] + "[" + content.length + " bytes]");
			}

			return content;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/** 
		returns array of bytes, truncated to TRUNCATED_LENGTH
		@param digest Mac instance to use for the checksum
	 */
	static final byte[] checksumWithMac(byte content[], byte key[], Mac digest) throws KrbCryptoException {
		// The Mac stays in this thread's slot after the call returns, so later HMAC calls on the
		// thread use it until another method replaces it.
		hmacEngine.set(digest);
		return hmacSha1Truncated(content, key);
	}

	/** truncates to TRUNCATED_LENGTH */
	static final byte[] hmacSha1Truncated(byte Cprime[], byte key_bytes[]) throws KrbCryptoException {
		// Reads the Mac from this thread's slot, so a caller must store one first; without it
		// get() returns null and the resulting exception is wrapped in a KrbCryptoException.
		byte result[] = null;

		try {
			SecretKeySpec key = new SecretKeySpec(key_bytes, strings[22]);
			hmacEngine.get().init(key);
			hmacEngine.get().update(Cprime);
			result = hmacEngine.get().doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// Keeps the first 12 bytes of the HMAC and zeroes the full output.
		byte[] truncated = new byte[TRUNCATED_LENGTH];
		System.arraycopy(result, 0, truncated, 0, truncated.length);

		// clear out result array
		Arrays.fill(result, (byte) 0);

		// check length
		if (truncated.length != TRUNCATED_LENGTH) {
			throw new KrbCryptoException(strings[23], new Integer[] { 
				new Integer(truncated.length), new Integer(TRUNCATED_LENGTH) });
		}
		return truncated;
	}

	/**
	 * Writes only bytes 0 to 3, so the array needs at least four bytes and anything after them,
	 * such as the label byte, is left alone.
	 */
	static final void writeBigEndianInt(int value, byte array[]) {
		array[0] = (byte) (value >>> 24);
		array[1] = (byte) (value >>> 16);
		array[2] = (byte) (value >>> 8);
		array[3] = (byte) value;
	}

  /**
   * Gives a four-byte array, so deriveKeyWithUsage passes a salt without a label byte and
   * deriveKey pads it to one block.
   */
  private static final byte[] toBigEndianBytes(int i)
		{
	    byte bytes[] = new byte[4];
	    bytes[0] = (byte)(i >>> 24);
	    bytes[1] = (byte)(i >>> 16);
	    bytes[2] = (byte)(i >>> 8);
	    bytes[3] = (byte)i;
	    return bytes;
		}

	public static final byte[] stringToKey (String pass, String realm, int count) throws KrbCryptoException {
		if (pass == null) I18NException.throwIllegalArgumentException(strings[7]);
		char passchars[] = pass.toCharArray();
		char saltchars[] = null;

		if (realm != null) saltchars = realm.toCharArray();
		int iterations;
		// Counts below 1,000,000 are used as given; zero or negative counts make pbkdf2's
		// iteration loops run zero times, so each block is a single HMAC.
		if(count < ITERATIONS_LIMIT)
			iterations = count;
		else
			iterations = ITERATIONS_DEFAULT;
		
		// The 32-byte stretched key then goes through deriveKey with an empty salt, so the result
		// is never the raw pbkdf2 output.
		byte passkey[] = pbkdf2(passchars, saltchars, iterations, KEY_LENGTH);
		return deriveKey(passkey, EMPTY_BYTES);
	}

  public static final byte[] stringToKeyDefault (String pass) throws KrbCryptoException {
		// A null realm makes pbkdf2 run with no salt, on the block numbers alone.
		return stringToKey(pass, null, ITERATIONS_DEFAULT); // no salt
	}

  public static final byte[] stringToKeyWithSalt(String pass, String salt) 
		throws KrbCryptoException {
		return stringToKey(pass, salt, ITERATIONS_DEFAULT);
	}

  public static final byte[] deriveKeyWithSalt (byte key_bytes[], String str_salt) throws KrbCryptoException {
		if (str_salt == null) I18NException.throwIllegalArgumentException(strings[0]);
		byte byte_salt[] = null;

		try {
			// The salt is encoded with a named charset; if that throws for any reason, it falls
			// back to the platform default encoding.
			byte_salt = str_salt.getBytes(strings[1]);
		} catch (Exception e) {
			byte_salt = str_salt.getBytes();
		}

		return deriveKey(key_bytes, byte_salt);
	}

  public static final byte[] deriveKeyWithUsage(
		byte key_bytes[], 
		int usage_num) 
		throws KrbCryptoException {

		return deriveKey(key_bytes, toBigEndianBytes(usage_num));

	}

  /**
   * Produces a 32-byte key from a 32-byte base key and a salt of any length, including empty.
   */
  public static final byte[] deriveKey (
		byte key_bytes[], 
		byte salt[]) 
		throws KrbCryptoException {

		if (key_bytes == null) I18NException.throwIllegalArgumentException(strings[4]);
		if (salt == null) I18NException.throwIllegalArgumentException(strings[0]);
		if (key_bytes.length != KEY_LENGTH) {
			I18NException.throwIllegalArgumentException(strings[5], new Integer[] { 
				new Integer(KEY_LENGTH), new Integer(key_bytes.length)});
		}

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5Debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]);
			// the key itself is not logged
			krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[20] + "[" + key_bytes.length + " bytes]");
			String hexString = hexEncoder.encodeBuffer(salt);
			krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[21] + hexString);
		}

		byte output[] = null;
		byte block[] = null;

		// encryption engine is used to generate output
		byte[] result = new byte[KEY_LENGTH];

		// check length of input salt array
		if (salt.length == CONFOUNDER_LENGTH) {
			// use a copy of the salt array as block
			block = new byte[CONFOUNDER_LENGTH];
			System.arraycopy(salt, 0, block, 0, CONFOUNDER_LENGTH);
		} else {
			// bring the salt to the size of one cipher block
			block = new BytePadder(salt).pad(CONFOUNDER_LENGTH);
		}

		// Each pass encrypts the block with a zero IV and feeds the output back in: for 32 bytes
		// the result is E(block) followed by E(E(block)), taking two passes.
		int len = 0;
		while (len < result.length) {
			output = aesCbcCrypt(block, null, key_bytes, Cipher.ENCRYPT_MODE);
			if ((result.length - len) <= CONFOUNDER_LENGTH) { // copy final octets to output buffer
				System.arraycopy(output, 0, result, len, (result.length - len));
				break;
			} else { // copy octets from output to the result[] buffer 
				System.arraycopy(output, 0, result, len, CONFOUNDER_LENGTH);
				System.arraycopy(output, 0, block, 0, CONFOUNDER_LENGTH);
				len+= CONFOUNDER_LENGTH;
			}
		}

		// clear out block buffer
		Arrays.fill(block, (byte) 0);
		Arrays.fill(output, (byte) 0);
		
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5Debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[9]);
			// the derived key itself is not logged
			krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[19] + "[" + result.length + " bytes]");
		}

		return result;
	}

  /**
   * Derives derivedKeyLength bytes by chaining HMACs keyed with the password, computing exactly
   * two output blocks, so the two HMAC outputs together must be at least derivedKeyLength bytes or
   * the final copy fails.
   */
  private static byte[] pbkdf2(
		char passwordChars[], 
		char saltChars[], 
		int count, 
		int derivedKeyLength) 
		throws KrbCryptoException {

		byte password[] = null;
		byte salt[] = null;

		// only printable ASCII characters are accepted in the password
		for (int i = 0; i < passwordChars.length; i++) {
			if ((passwordChars[i] < 0x20) || (passwordChars[i] > 0x7E)) {
				I18NException.throwIllegalArgumentException(strings[26]);
			}
		}

		// convert password and salt to bytes
		password = new byte[passwordChars.length];
		for (int i = 0; i < passwordChars.length; i++) {
			password[i] = (byte) (passwordChars[i] & 0x7F);
		}
		// The char arrays are cleared in place; stringToKey passes in copies from toCharArray, so
		// its String arguments are not changed.
		Arrays.fill(passwordChars, ' '); // clear password

		if (saltChars != null) {
			// check salt for a valid ASCII encoding too
			for (int i = 0; i < saltChars.length; i++) {
				if ((saltChars[i] < 0x20) || (saltChars[i] > 0x7E)) {
					I18NException.throwIllegalArgumentException(strings[27]);
				}
			}
			salt = new byte[saltChars.length];
			for (int i = 0; i < saltChars.length; i++) {
				salt[i] = (byte) (saltChars[i] & 0x7F);
			}
			Arrays.fill(saltChars, ' '); // clear salt
		}

    byte result[] = new byte[derivedKeyLength];
		// Block numbers 1 and 2 as four-byte big-endian integers, each appended to the salt to
		// give the first HMAC input of its block.
		byte blocks[] = { 0, 0, 0, 1 };
		byte blocks2[] = { 0, 0, 0, 2 };
		byte blockBytes[];
		byte blockBytes2[];

		// Append block to salt array
		if (salt != null) {
			blockBytes = new byte[salt.length + blocks.length];
			blockBytes2 = new byte[salt.length + blocks2.length];

			//  copy salt bytes into byte array
			System.arraycopy(salt, 0, blockBytes, 0, salt.length);

			// append block
			System.arraycopy(blocks, 0, blockBytes, salt.length, blocks.length);

			// copy salt bytes into second byte array
			System.arraycopy(salt, 0, blockBytes2, 0, salt.length);

			// append block
			System.arraycopy(blocks2, 0, blockBytes2, salt.length, blocks2.length);
		} else {
			// no salt, use the block numbers alone
			blockBytes = new byte[blocks.length];
			blockBytes2 = new byte[blocks2.length];
			System.arraycopy(blocks, 0, blockBytes, 0, blocks.length);
			System.arraycopy(blocks2, 0, blockBytes2, 0, blocks2.length);
		}

		byte[] tmpResult = null;
		try {
			// The Mac is stored in this thread's slot and keyed once with the password; the
			// doFinal calls below reset it and keep the key.
			hmacEngine.set(Mac.getInstance(strings[14]));
			hmacEngine.get().init(new SecretKeySpec(password, strings[22]));
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// The first HMAC output starts the running XOR; each later round hashes the previous
		// output and XORs it in, for count rounds in total.
		byte prev[] = hmacEngine.get().doFinal(blockBytes);
	 	byte[] prevT = new byte[prev.length];
		System.arraycopy(prev, 0, prevT, 0, prevT.length);

		for (int i = 2; i <= count; i++) {
			tmpResult = hmacEngine.get().doFinal(prev);
			for (int j = 0; j < prevT.length; j++)
				prevT[j] = (byte) (prevT[j] ^ tmpResult[j]);
			System.arraycopy(tmpResult, 0, prev, 0, prev.length);
		}

		// Same chain for block 2, starting from salt plus 00 00 00 02.
		byte prev2[] = hmacEngine.get().doFinal(blockBytes2);
		byte[] prevT2 = new byte[prev2.length];
		System.arraycopy(prev2, 0, prevT2, 0, prevT2.length);

		for (int i = 2; i <= count; i++) {
			tmpResult = hmacEngine.get().doFinal(prev2);
			for (int j = 0; j < prevT2.length; j++)
				prevT2[j] = (byte) (prevT2[j] ^ tmpResult[j]);
			System.arraycopy(tmpResult, 0, prev2, 0, prev2.length);
		}

		int numBytes = prevT.length + prevT2.length;
		byte[] temp = new byte[numBytes];

		System.arraycopy(prevT, 0, temp, 0, prevT.length);
		System.arraycopy(prevT2, 0, temp, prevT.length, prevT2.length);
		// Only the first derivedKeyLength bytes of the two joined blocks are kept, which is 32 for
		// stringToKey.
		System.arraycopy(temp, 0, result, 0, result.length);

		if (tmpResult != null) Arrays.fill(tmpResult, (byte) 0);
		Arrays.fill(prev2, (byte) 0);
		return result;
	}

  // first step of decoding the string table: single-character strings are xored with a fixed key
  private static char[] transformChars(String str)
	{
		// Changes only a one-character input, XORing that character with 0xd; any other length
		// comes back unchanged.
		char ac[] = str.toCharArray();
		char[] current = ac;
		int length;
		char[] result;
		do {
			length = current.length;
			result = ac;
			if (length != 1) {
				return result;
			}
			ac = result;
			current = result;
		} while (length == 0);
		result = ac;
		current[0] ^= 0xd;
		return result;
	}

  // second step of decoding the string table: xor with a five-character key
  private static String buildString (char ac[])
	{
		// XORs the character at each position i with the i % 5 entry of a five-character key, in
		// place, and returns the interned String; an empty array gives an empty String.
		int length = ac.length;
		int index = 0;
		int limit = length;
		char[] buffer = ac;
		boolean checkEnd = true;

		while (true) {
			if (checkEnd) {
				if (limit <= index) {
					return (new String(buffer)).intern();
				}
				checkEnd = false;
				continue;
			}
			char[] target = buffer;
			int pos = index;
			while (true) {
				char current = target[pos];
				int k;
				switch (index % 5) {
					case 0:
						k = '@';
						break;
					case 1:
						k = '\\';
						break;
					case 2:
						k = 'w';
						break;
					case 3:
						k = '5';
						break;
					default:
						k = '\r';
						break;
				}
				target[pos] = (char) (current ^ k);
				index++;
				if (limit != 0) {
					checkEnd = true;
					break;
				}
				target = buffer;
				pos = limit;
			}
		}
	}
}
