/*
 * Encrypts and decrypts messages with a block cipher and a keyed MAC, each under its own key
 * derived from one 24-byte base key and a usage number. encrypt puts an 8-byte confounder from
 * ConfounderGenerator before the data, zero-pads to the 8-byte block size, encrypts, and appends a
 * 20-byte MAC of the unencrypted text. decrypt splits off that MAC, decrypts, recomputes and
 * compares the MAC, then stores the text after the confounder in the decrypted field for
 * decryptedData to return. deriveKey chains block encryptions of a padded constant into 21 bytes,
 * which makeKey spreads into a 24-byte key, and stringToKey uses the same two steps on a password.
 * Derived keys are zero-filled in finally blocks once encrypt or decrypt finishes.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.UnicodeSupport;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends KerberosCipher
{
	public Des3EType()
	{
		super();
	}

	/**
	 * Plaintext from the latest successful decrypt, returned by decryptedData; each success
	 * replaces it, and a failed decrypt leaves the earlier value in place.
	 */
	private byte[] decrypted = null;

	private static final int KD_USAGE_MIN = 1 ;

	/**
	 * Usage numbers a caller can pass; the usage goes big-endian into the first four bytes of the
	 * derivation constant, so each usage yields its own pair of keys.
	 */
	public static final int KD_AS_REQ_PA_ENC_TS = 1 ;
	public static final int KD_KDC_REP_TICKET = 2 ;
	public static final int KD_AS_REP_ENCPART = 3 ;
	public static final int KD_TGS_REQ_AD_SESSKEY = 4 ;
	public static final int KD_TGS_REQ_AD_SUBKEY = 5 ;
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6 ;
	public static final int KD_TGS_REQ_AUTH = 7 ;
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8 ;
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9 ;
	public static final int KD_AP_REQ_AUTH_CKSUM = 10 ;
	public static final int KD_AP_REQ_AUTH = 11 ;
	public static final int KD_AP_REP_ENCPART = 12 ;
	public static final int KD_KRB_PRIV_ENCPART = 13 ;
	public static final int KD_KRB_CRED_ENCPART = 14 ;
	public static final int KD_KRB_SAFE_CKSUM = 15 ;
	public static final int KD_APP_DATA_ENCRYPT = 16 ;
	public static final int KD_APP_DATA_CKSUM = 17 ;
	public static final int KD_KRB_ERROR_CKSUM = 18 ;
	public static final int KD_AD_KDCISSUED_CKSUM = 19 ;
	public static final int KD_AD_MTE = 20 ;
	public static final int KD_AD_ITE = 21 ;
	public static final int KD_GSS_DES_WRAP = 22 ;
	public static final int KD_GSS_DES_MIC = 23 ;
	public static final int KD_GSS_DES_SEQ = 24 ;

	private static final int KD_USAGE_MAX = 24;


	@Override
	public int eType() {
		return 16;
	}
	@Override
	public int confounderSize() {
		// Matches the one-block confounder that encrypt adds itself.
		return BLOCK_SIZE;
	}
	@Override
	public int minimumPadSize() {
		// Zero because encrypt does its own zero padding up to the block size.
		return 0;
	}
	@Override
	public int blockSize() {
		return BLOCK_SIZE;
	}
	@Override
	public int checksumType() {
		return -1;
	}
	@Override
	public int keyType() {
		return 16;
	}
	@Override
	public int keySize() {
		return KEY_SIZE;
	}
	@Override
	public byte[] calculateChecksum(byte[] basekey, int usage) throws KrbCryptoException {
		return null;
	}
	@Override
	public int checksumSize() {
		return -1;
	}
	@Override
	public final byte[] encrypt(byte[] data, byte[] key, int usage)
	throws KrbCryptoException {
		// Delegates with a null ivec, which the four-argument form replaces with ZERO_IV.
		return encrypt (data, key, null, usage);
	}
	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec,
			int usage) throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO))  new Krb5Debug(encryptedStrings[5]+
				Thread.currentThread().getName() + encryptedStrings[1]).out(Krb5Debug.CRYPTO, DES3 + encryptedStrings[13] + usage);

		// Rejects a null data or key, a key that is not exactly 24 bytes and an ivec that is not 8
		// bytes, all before any key is derived.
		checkInputs(data, key, ivec, usage);
		if (ivec == null) ivec = ZERO_IV;

		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		// Everything in this block is wrapped: KrbCryptoException passes through, and any other
		// exception becomes a new KrbCryptoException built from its toString.
		try
		{
			// Five-byte constant with usage big-endian in bytes 0-3 and a selector in byte 4;
			// usage 3 gives 00 00 00 03 AA for the encryption key and 00 00 00 03 55 for the
			// integrity key, so the two keys differ.
			byte[] keyTmp = new byte[KD_MAC_BYTES_LEN];
			intToBytesMSBF(usage, keyTmp);

			keyTmp[4] = KD_ENCRYPTION;
			encryptionKey = deriveKey(key, keyTmp);

			keyTmp[4] = KD_INTEGRITY;
			integrityKey = deriveKey(key, keyTmp);

			// pad the data to a multiple of the block size
			int padsize = 0;
			// Example: 13 data bytes give ndx 5 and padsize 3, so baseText is 8 + 13 + 3 = 24
			// bytes; 16 data bytes give padsize 0 and a 24-byte baseText.
			int ndx = data.length % BLOCK_SIZE;
			if (ndx != 0)
				padsize = BLOCK_SIZE - ndx;

			// padd and confound the data; the result is baseText
			byte[] confounder = ConfounderGenerator.generate(BLOCK_SIZE);
			byte[] baseText = new byte[confounder.length + data.length + padsize];
			System.arraycopy(confounder, 0, baseText, 0, confounder.length);
			System.arraycopy(data, 0, baseText, confounder.length, data.length);

			if (padsize != 0) {
				// zero the padding
				Arrays.fill(baseText, confounder.length + data.length, baseText.length, (byte) 0);
			}

			byte[] ciphertext, hmac;
			ciphertext = des3encrypt(baseText, ivec, encryptionKey, Cipher.ENCRYPT_MODE);
			// The MAC covers confounder, data and padding before encryption, not the ciphertext,
			// so decrypt has to decrypt first and then recompute it.
			hmac       = hmacSha1(baseText, integrityKey);

			// Layout is ciphertext followed by the 20 MAC bytes; decrypt relies on this by taking
			// the last CHECKSUM_SIZE bytes as the MAC.
			byte[] result = new byte[ciphertext.length + hmac.length];
			System.arraycopy(ciphertext, 0, result, 0, ciphertext.length);
			System.arraycopy(hmac, 0, result, ciphertext.length, hmac.length);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(encryptedStrings[5]+ Thread.currentThread().getName() +
						encryptedStrings[1]);
				debug.out(Krb5Debug.CRYPTO, DES3 + encryptedStrings[12]);
				debug.out(Krb5Debug.CRYPTO, DES3 + result);
			}
			return result;
		}
		catch (KrbCryptoException e) { throw e; }
		catch (Exception e) { throw new KrbCryptoException(e.toString(), true); }
		finally {
			// Runs on success and on failure, so the derived keys are cleared before the method
			// returns or throws.
			if (encryptionKey != null) Arrays.fill(encryptionKey, (byte) 0);
			if (integrityKey != null) Arrays.fill(integrityKey, (byte) 0);
		}
	}

	/**
	 * Shared argument check for encrypt and decrypt; a null ivec is allowed because both callers
	 * substitute ZERO_IV afterwards.
	 */
	private void checkInputs(byte[] data, byte[] ksch, byte[] ivec,
			int usage) {
		// check inputs
		if (data == null)
			I18NException.throwIllegalArgumentException(encryptedStrings[14]);

		if (ksch == null)
			I18NException.throwIllegalArgumentException(encryptedStrings[9]);

		if (ksch.length != KEY_SIZE){
			I18NException.throwIllegalArgumentException(encryptedStrings[8],
					new Integer[]{new Integer(KEY_SIZE), new Integer(ksch.length)});
		}

		if (ivec != null && ivec.length != BLOCK_SIZE){
			I18NException.throwIllegalArgumentException(encryptedStrings[15],
					new Integer[]{new Integer(BLOCK_SIZE), new Integer(ivec.length)});
		}
	}

	@Override
	public final byte[] decryptedData(byte[] data) {
		// Ignores its argument and returns the stored array itself, not a copy, so it is only
		// meaningful after a successful decrypt on the same instance.
		return decrypted;
	}
	@Override
	public final void decrypt(byte[] data, byte[] key, int usage)
	throws KrbApErrException, KrbCryptoException {
		decrypt(data, key, null, usage);
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, byte[] ivec, int usage)
	throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) new Krb5Debug(encryptedStrings[5]+
				Thread.currentThread().getName() + encryptedStrings[1]).out(Krb5Debug.CRYPTO, DES3 + encryptedStrings[19]+usage);

		checkInputs(data, key, ivec, usage);

		// checksum is at the tail end
		if (data.length < CHECKSUM_SIZE) {
			// A message shorter than the 20-byte MAC cannot hold one and is rejected before any
			// key is derived.
			I18NException.throwIllegalArgumentException(encryptedStrings[21]);
		}

		if (ivec == null) ivec = ZERO_IV;

		byte[] key1 = null;
		byte[] key2 = null;
		// KrbApErrException and KrbCryptoException pass through unchanged; any other exception
		// becomes a KrbCryptoException.
		try
		{
			byte[] keyTmp = new byte[KD_MAC_BYTES_LEN];
			intToBytesMSBF(usage, keyTmp);
			// The last 20 bytes are the MAC and the rest is ciphertext; a 44-byte message splits
			// into 24 bytes of ciphertext and 20 of MAC.
			int len = data.length - CHECKSUM_SIZE;
			byte[] cipherText = new byte[len];
			System.arraycopy(data, 0, cipherText, 0, len);
			keyTmp[4] = KD_ENCRYPTION;
			key1 = deriveKey(key, keyTmp);

			// DECRYPT_MODE recovers confounder, data and padding, the same bytes encrypt computed
			// the MAC over.
			byte[] baseText = des3encrypt(cipherText, ivec, key1, Cipher.DECRYPT_MODE);

			byte[] checksum1 = new byte[CHECKSUM_SIZE];
			System.arraycopy(data, len, checksum1, 0, CHECKSUM_SIZE);

			keyTmp[4] = KD_INTEGRITY;
			key2 = deriveKey(key, keyTmp);
			byte[] checksum2 = hmacSha1(baseText, key2);

			// MessageDigest.isEqual compares the two whole arrays; on a mismatch KrbApErrException
			// is thrown and decrypted keeps its earlier value.
			if (!MessageDigest.isEqual(checksum2, checksum1)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(
							encryptedStrings[5]+
							Thread.currentThread().getName() +
							encryptedStrings[1]);
					debug.out(Krb5Debug.CRYPTO,DES3 + encryptedStrings[17]);
					debug.out(Krb5Debug.CRYPTO,DES3 + encryptedStrings[20]+
							new HexDumpEncoder().encodeBuffer(
									checksum1));
				}
				throw new KrbApErrException(31);
			}

			// strip out confounder
			if (baseText.length < BLOCK_SIZE) {
				// Guards the copy below, which needs at least one full confounder block.
				throw new KrbApErrException(31,
						encryptedStrings[16], null);
			}
			// Only the confounder is removed; padding added by encrypt stays, so 13 data bytes
			// padded to a 24-byte baseText come back as 16 bytes, 13 of data and 3 zeros.
			byte[] output = new byte[baseText.length - BLOCK_SIZE];
			System.arraycopy(baseText, BLOCK_SIZE, output, 0,
					output.length);
			decrypted = output;
			if (Krb5Debug.on(Krb5Debug.CRYPTO))
			{
				Krb5Debug debug = new Krb5Debug(encryptedStrings[5]+
						Thread.currentThread().getName() +
						encryptedStrings[1]);
				debug.out(Krb5Debug.CRYPTO,DES3 + encryptedStrings[18]);
				debug.out(Krb5Debug.CRYPTO,decrypted);
			}
		}
		catch (KrbApErrException e) { throw e; }
		catch (KrbCryptoException e) { throw e; }
		catch (Exception e) { throw new KrbCryptoException(e.toString(), true); }
		finally {
			// Destroy DES keys
			if (key1 != null) Arrays.fill(key1, (byte)0);
			if (key2 != null) Arrays.fill(key2, (byte)0);
		}
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
	throws KrbCryptoException {
		// Forms without a usage number are refused, since both working keys are derived from the
		// usage.
		I18NException.throwUnsupportedOperationException(encryptedStrings[10]);
		return null;
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key)
	throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encryptedStrings[10]);
		return null;
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, byte[] ivec)
	throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encryptedStrings[10]);
	}

	@Override
	public final void decrypt(byte[] data, byte[] key)
	throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(encryptedStrings[10]);
	}

	/**
	 * Runs the cipher in the direction given by mode, with a new Cipher created and initialised on
	 * each call; deriveKey calls it with a null ivec, which becomes ZERO_IV here.
	 */
	public static final byte[] des3encrypt(byte[] cipherText, byte[] ivec,
			byte[] key, int mode) throws KrbCryptoException {

		try {
			// initialise cipher
			Cipher cipher = Cipher.getInstance(encryptedStrings[22]);

			javax.crypto.SecretKey sk = new SecretKeySpec(key,encryptedStrings[23]);
			if (ivec == null) ivec = ZERO_IV;
			cipher.init(mode, sk , new IvParameterSpec(ivec), new SecureRandom());

			byte[] data = cipher.doFinal(cipherText);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(encryptedStrings[5]+
						Thread.currentThread().getName() + encryptedStrings[1]);
				debug.out(Krb5Debug.CRYPTO, DES3 + encryptedStrings[24]);
				debug.out(Krb5Debug.CRYPTO, data);
			}

			return data;
		}
		catch (Exception e)  {
			// throw away the exact exception
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Computes a MAC of its first argument under key with a fresh Mac instance and requires a
	 * 20-byte result, which encrypt appends and decrypt compares against the message tail.
	 */
	public static final byte[]
	               hmacSha1(byte[] cipherText, byte[] key) throws KrbCryptoException {
		Mac mac = null;
		byte[] sha1;
		try {
			mac = Mac.getInstance(encryptedStrings[2]);
			SecretKeySpec sks = new SecretKeySpec(key, encryptedStrings[4]);
			mac.init(sks);
			mac.update(cipherText);
			sha1 = mac.doFinal();
		}
		catch (Exception e) { throw new KrbCryptoException(e.toString(), true); }

		// HMAC-SHA1 digest size is 20 bytes
		if (sha1.length != SHA1_DIGEST_SIZE) {
			throw new KrbCryptoException (encryptedStrings[0], new Integer[]{new Integer(sha1.length),
					new Integer(SHA1_DIGEST_SIZE)});
		}
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {

			Krb5Debug debug = new Krb5Debug(encryptedStrings[5]+
					Thread.currentThread().getName() + encryptedStrings[1]);

			debug.out(Krb5Debug.CRYPTO,DES3 + encryptedStrings[3]);
			debug.out(Krb5Debug.CRYPTO,sha1);
		}
		return sha1;
	}

	/**
	 * Writes srcIntValue big-endian into bytes 0-3 of data and leaves later bytes as they were, so
	 * data needs at least 4 bytes; 11 gives 00 00 00 0B.
	 */
	static final void intToBytesMSBF(int srcIntValue, byte[] data){
		data[0] = (byte)(srcIntValue>>>24);
		data[1] = (byte)(srcIntValue>>>16);
		data[2] = (byte)(srcIntValue>>>8);
		data[3] = (byte)srcIntValue;
	}

	/**
	 * Same big-endian layout in a new 4-byte array; 0x01020304 gives 01 02 03 04.
	 */
	private static final byte[] intToBytesMSBF(int srcIntValue){
		byte[] data = new byte[4];
		data[0] = (byte)(srcIntValue>>>24);
		data[1] = (byte)(srcIntValue>>>16);
		data[2] = (byte)(srcIntValue>>>8);
		data[3] = (byte)srcIntValue;
		return data;
	}
	/**
	 * Pads the password to 21 bytes with BytePadder, widens that to a 24-byte key with makeKey,
	 * then derives the final key from it with the KERBEROS constant.
	 */
	public static final byte[] stringToKey(String password)
	throws KrbCryptoException {

		if (password == null){
			I18NException.throwIllegalArgumentException(encryptedStrings[11]);
		}

		// get key bytes from password
		byte[] passwordBytes = new BytePadder(password).pad(NFOLD_BYTES_LEN);

		// get key from passwordBytes
		byte[] kv = makeKey(passwordBytes);
		return deriveKey(kv, KERBEROS);
	}

	/**
	 * The salt is appended directly to the password, and a null salt means the password alone, so
	 * stringToKey(p, null) equals stringToKey(p).
	 */
	public static final byte[] stringToKey(String password, String salt)
	throws KrbCryptoException {
		if (salt != null)
			return stringToKey(password+salt);
		else
			return stringToKey(password);
	}

	/**
	 * The charset depends on UnicodeSupport.isSupported(); if getBytes fails, the platform default
	 * encoding is used, so the derived key then depends on that platform setting.
	 */
	public static final byte[] deriveKey(byte[] ksch, String name)
	throws KrbCryptoException {

		if (name == null){
			I18NException.throwIllegalArgumentException(encryptedStrings[6]);
		}

		byte[] bits = null;
		try {
			if (UnicodeSupport.isSupported()){
				bits = name.getBytes(encryptedStrings[27]);
			} else {
				bits = name.getBytes(encryptedStrings[28]);
			}
		} catch (Exception e) {
			bits = name.getBytes();
		}
		return deriveKey(ksch, bits);
	}

	/**
	 * Derives from the four big-endian bytes of keyType.
	 */
	public static final byte[] deriveKey(byte[] ksch, int keyType)
	throws KrbCryptoException {
		return deriveKey(ksch, intToBytesMSBF(keyType));
	}

	/**
	 * Checks that the base key is 24 bytes, fills a 21-byte buffer from chained block encryptions,
	 * then passes it to makeKey for the final 24 bytes.
	 */
	public static final byte[] deriveKey(byte[] ksch, byte[] bits)
	throws KrbCryptoException {

		if (ksch == null){
			I18NException.throwIllegalArgumentException(encryptedStrings[9]);
		}
		if (bits == null){
			I18NException.throwIllegalArgumentException(encryptedStrings[6]);
		}
		if (ksch.length != KEY_SIZE){
			I18NException.throwIllegalArgumentException(encryptedStrings[8],
					new Integer[]{new Integer(KEY_SIZE), new Integer(ksch.length)});
		}

		byte[] inblock = null, outblock = null, nfoldk = new byte[NFOLD_BYTES_LEN];

		// An 8-byte constant is used as is, and any other length goes through BytePadder to reach
		// BLOCK_SIZE.
		if (bits.length == BLOCK_SIZE) {
			inblock = new byte[BLOCK_SIZE];
			System.arraycopy(bits, 0, inblock, 0, BLOCK_SIZE);
		} else {
			inblock = new BytePadder(bits).pad(BLOCK_SIZE);
		}

		// Trace for 21 bytes: offsets 0 and 8 each take a full 8-byte block and feed it back as
		// the next input, then offset 16 takes the remaining 5 bytes and stops, so three
		// encryptions run.
		for (int outblockNdx = 0; outblockNdx < nfoldk.length; outblockNdx += BLOCK_SIZE) {
			outblock = des3encrypt(inblock, null, ksch, Cipher.ENCRYPT_MODE);

			if ((nfoldk.length-outblockNdx) <= BLOCK_SIZE) {
				System.arraycopy(outblock, 0, nfoldk, outblockNdx,nfoldk.length - outblockNdx);
				break;	// last chunk

			} else {
				System.arraycopy(outblock, 0, nfoldk, outblockNdx, BLOCK_SIZE);
				// the output block becomes the next input block
				System.arraycopy(outblock, 0, inblock, 0, BLOCK_SIZE);
			}
		}

		// Intermediate blocks are cleared once the 21 bytes are collected.
		Arrays.fill(inblock, (byte)0);
		Arrays.fill(outblock, (byte)0);

		byte[] keyBytes = makeKey(nfoldk);

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {

			Krb5Debug debug = new Krb5Debug(encryptedStrings[5]+
					Thread.currentThread().getName() + encryptedStrings[1]);
			debug.out(Krb5Debug.CRYPTO,DES3 + encryptedStrings[7]);
		}
		return keyBytes;
	}

	/**
	 * Expands 21 bytes into 24 in three rounds, each turning 7 input bytes into 8 output bytes.
	 */
	private static final byte[] makeKey(byte[] input)
	{
		if (input == null){
			I18NException.throwIllegalArgumentException(encryptedStrings[26]);
		}

		if (input.length != NFOLD_BYTES_LEN) {
			I18NException.throwIllegalArgumentException(encryptedStrings[25],
					new Integer[]{new Integer(input.length),
					new Integer(NFOLD_BYTES_LEN)});
		}

		// generate key bytes from Nfolded stuff
		byte[] tmp = new byte[KEY_BYTES_LENGTH]; // x8 for parity bits
		for (int i = 0; i < (KEY_BYTES_LENGTH/BLOCK_SIZE); i++) {
			/*
			 * Copy 7 input bytes into the block; the last byte collects
			 * the low bits of those 7 bytes, then the parity is fixed.
			 */
			System.arraycopy(input, i*7, tmp, i*8, 7);
			// Bit k of the eighth byte, for k from 1 to 7, is the low bit of byte k-1; low bits
			// 1,0,0,0,0,0,1 give 0x82, and bit 0 stays clear until setParity is called.
			tmp[i*8 + 7] = (byte)((((tmp[i*8] & 0xFF) & 1)       << 1) |
                    			  (((tmp[i*8 + 1] & 0xFF) & 1)   << 2) |
                    			  (((tmp[i*8 + 2] & 0xFF) & 1)   << 3) |
                    			  (((tmp[i*8 + 3] & 0xFF) & 1)   << 4) |
                    			  (((tmp[i*8 + 4] & 0xFF) & 1)   << 5) |
                    			  (((tmp[i*8 + 5] & 0xFF) & 1)   << 6) |
                    			  (((tmp[i*8 + 6] & 0xFF) & 1)   << 7)) ;
			DesKeyParity.setParity(tmp, i*8);
		}
		return tmp;
	}

	/**
	 * Prefix for this class's debug messages.
	 */
	private static String DES3 = xorToString(xorChars(""));
	private static final byte[] KERBEROS = new byte[] {};
	/**
	 * IV used whenever a caller passes a null ivec.
	 */
	private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0,0 };

	/**
	 * Base keys and derived keys are 24 bytes; the intermediate buffer is 21, which makeKey grows
	 * by one byte for every 7.
	 */
	public static final int KEY_SIZE = 24;
	public static final int NFOLD_SIZE = 21;
	public static final int BLOCK_SIZE  =  8;
	/**
	 * Length of the usage-plus-selector constant built in encrypt and decrypt.
	 */
	private static final int KD_MAC_BYTES_LEN = 5;

	private static final int KEY_BYTES_LENGTH = 24;
	private static final int NFOLD_BYTES_LEN = 21;
	private static final int CHECKSUM_SIZE = 20;
	public static final int SHA1_DIGEST_SIZE = 20;

	/**
	 * Selector values for byte 4 of that constant; encrypt and decrypt use KD_ENCRYPTION and
	 * KD_INTEGRITY.
	 */
	public static final byte KD_CHECKSUM	= (byte)0x99;
	public static final byte KD_ENCRYPTION	= (byte)0xAA;
	public static final byte KD_INTEGRITY	= (byte)0x55;


	/**
	 * Strings used by index as message keys, debug text, algorithm names and charset names; each
	 * entry is computed when the class loads, by xorChars and then xorToString.
	 */
	private static final String[] encryptedStrings = new String[] {
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
	};

	// first decoding step of a protected string constant
	private static char[] xorChars(String s)
	{
		// Returns the array unchanged unless it holds exactly one char, which is xored with 0x33;
		// the loop body runs only once.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x33;
		return chars;
	}

	// second decoding step: xor every char with a five-value key
	private static String xorToString(char[] chars)
	{
		// Xors each char with a key picked by its index mod 5, where indices 3 and 4 share one
		// key, and returns the interned String.
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
