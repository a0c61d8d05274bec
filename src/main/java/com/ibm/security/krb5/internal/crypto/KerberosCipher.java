/*
 * Declares the operations of one encryption type and implements none of them. These are size and
 * type queries, checksum calculation, and encrypt and decrypt overloads that differ only in
 * whether they take an initial vector, a key usage, or both. The encrypt overloads return the
 * resulting bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type: its sizes and types, and encryption and
 * decryption with a key.
 */
public abstract class KerberosCipher {

	public abstract int eType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract int blockSize();

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int checksumType();

	public abstract int checksumSize();

	public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

	public abstract byte[] decryptedData(byte[] data);

	public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

	/**
	 * Unlike the encrypt overloads, the decrypt overloads return nothing. Besides
	 * KrbCryptoException, they can also fail with KrbApErrException, which carries a Kerberos
	 * application error code.
	 */
	public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException;
}
