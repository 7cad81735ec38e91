/*
 * Wraps Properties so that everything it loads is decrypted and everything it stores is encrypted.
 * The constructor derives a password-based key from the passphrase and salt. It then builds one
 * encrypting and one decrypting cipher from that key and a Base64 IV. Every load and store call
 * reuses these two ciphers for the object's life, so data can only be read back with the same
 * passphrase, salt and IV used to write it.
 */
package com.drabelor.security;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Provides encryption capabilities to the {@link java.util.Properties} class.
 */
public class SFSecureProperties extends Properties {

    private static final long serialVersionUID = 8503155912311210352L;
    private static final String DEFAULT_KEY_ALGORITHM = "PBEWITHSHA256AND256BITAES-CBC-BC";
    private static final String DEFAULT_CIPHER_MODE = "AES/CBC/PKCS5Padding";
    /**
     * Number of hashing rounds for key derivation; changing it changes the derived key, so data
     * written with another count no longer decrypts.
     */
    private static final int DEFAULT_ITERATION_COUNT = 2500;
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /**
     * Field initializers run after super() and before the constructor body, so generateKey and
     * initCiphers already see these defaults.
     */
    private String mKeyAlgorithm = DEFAULT_KEY_ALGORITHM;
    private String mCipherMode = DEFAULT_CIPHER_MODE;
    private int mIterationCount = DEFAULT_ITERATION_COUNT;

    private Cipher mEncryptingCipher;
    private Cipher mDecryptingCipher;

    public SFSecureProperties(String passphrase, String salt, String iv) throws GeneralSecurityException {
        super();
        try {
            // Any algorithm, key or IV failure is rethrown as one GeneralSecurityException, with
            // the original as its cause.
            initCiphers(generateKey(passphrase, salt), iv);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException("Failed to initialize our encryption!", e);
        }
    }

    public SFSecureProperties(String passphrase, String salt, String iv, Properties defaults) throws GeneralSecurityException {
        super(defaults);
        try {
            initCiphers(generateKey(passphrase, salt), iv);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException("Failed to initialize our encryption!", e);
        }
    }

    /**
     * Generate a key for a passphrase and salt.
     * @param passphrase text to create the key for
     * @param salt used with passphrase to generate a unique key
     * @return the key
     */
    private SecretKey generateKey(String passphrase, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] passphraseChars = passphrase.toCharArray();
        byte[] saltBytes = salt.getBytes();
        PBEKeySpec keySpec = new PBEKeySpec(passphraseChars, saltBytes, mIterationCount);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(mKeyAlgorithm);
        return secretKeyFactory.generateSecret(keySpec);
    }

    /**
     * Initialize ciphers for encoding and decoding.
     * @param key secret key used by both ciphers
     * @param ivString Base64-encoded initialization vector
     */
    private void initCiphers(SecretKey key, String ivString)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // AES works on 16-byte blocks, so the decoded IV must be 16 bytes, e.g. a 24-character
        // Base64 string ending in ==. Any other length makes init throw
        // InvalidAlgorithmParameterException.
        byte[] ivb = Base64.decode(ivString, BASE64_FLAGS);
        mEncryptingCipher = Cipher.getInstance(mCipherMode);
        // Both ciphers share the key and IV, so data encrypted by store can be decrypted by load.
        mEncryptingCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivb));
        mDecryptingCipher = Cipher.getInstance(mCipherMode);
        mDecryptingCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivb));
    }

    /**
     * Decrypt and load list of properties.
     */
    @Override
    public synchronized void load(InputStream inStream) throws IOException {
        CipherInputStream cis = new CipherInputStream(inStream, mDecryptingCipher);
        // super.load reads through the CipherInputStream, so the plain Properties parser sees
        // decrypted text.
        super.load(cis);
        cis.close();
    }

    /**
     * Decrypt and load properties from XML.
     */
    @Override
    public synchronized void loadFromXML(InputStream in)
            throws IOException, InvalidPropertiesFormatException {
        CipherInputStream cis = new CipherInputStream(in, mDecryptingCipher);
        super.loadFromXML(cis);
        // Closing the cipher stream also closes the caller's input stream.
        cis.close();
    }

    /**
     * Store and encrypt list of properties; I/O errors are ignored.
     * @deprecated
     */
    @Override
    @Deprecated
    public void save(OutputStream out, String comments) {
        try {
            CipherOutputStream cos = new CipherOutputStream(out, mEncryptingCipher);
            super.save(cos, comments);
            cos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Store and encrypt list of properties.
     */
    @Override
    public synchronized void store(OutputStream out, String comments) throws IOException {
        CipherOutputStream cos = new CipherOutputStream(out, mEncryptingCipher);
        super.store(cos, comments);
        // Closing the cipher stream writes the final padded block and also closes out. Without the
        // close the last bytes would be missing and the output could not be decrypted.
        cos.close();
    }

    /**
     * Store and encrypt list of properties as XML.
     */
    @Override
    public synchronized void storeToXML(OutputStream os, String comment, String encoding)
            throws IOException {
        CipherOutputStream cos = new CipherOutputStream(os, mEncryptingCipher);
        super.storeToXML(cos, comment, encoding);
        // As with store, close emits the final encrypted block and closes os.
        cos.close();
    }

}
