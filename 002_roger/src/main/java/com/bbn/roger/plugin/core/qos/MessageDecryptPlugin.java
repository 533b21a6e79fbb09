/*
 * Decrypts a message's byte payload with a symmetric key derived from a configured passphrase.
 * configure checks that all four settings are present, then builds the key and one decryption
 * Cipher that every later message shares. isApplicableTo admits only messages with a payload whose
 * encryption type, RNG algorithm and key bit length metadata equal the configured values.
 * handleMessage repeats that check before it replaces the payload with the decrypted bytes. The
 * plaintext comes back only when the sender derived its key the same way, from the same passphrase
 * and the same three settings.
 */
package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** MessageDecryptPlugin provides decryption of
 ** the message payload
 ** NOT NEARLY SECURE; encryption key is simply a passphrase
 ** that must be known by both sender and receiver
 ** encryption key is encoded with the included RNG algorithm
 ** and key length
 ** Only handles messages whose encryption metadata matches
 ** the configuration
 ** For now, only supports Byte payloads
 */

@Plugin(description = "Decrypts the payload with a key derived from a shared pass-phrase")
public class MessageDecryptPlugin implements BasePlugin {
    /**
     * Kept from configure because isApplicableTo and the key setup read it later; it is null until
     * configure runs.
     */
    private Map<String, Object> configurationOptions;

    /**
     * Filled once by the static block with the four settings that configure checks for.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    /**
     * This set and the next are left empty, so no required or generated message attributes are
     * declared; the encryption metadata the plugin reads is checked in isApplicableTo instead.
     */
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

    /**
     * Except for the key, each name serves both as a configuration key and as a message metadata
     * key, and isApplicableTo compares the two values stored under the same name; the passphrase
     * is never read from a message.
     */
    public static final String ENCRYPTION_TYPE_ATTR_NAME = "encryptionType";
    public static final String KEY_ATTR_NAME = "encryptionKey";
    public static final String RNG_ALGORITHM_ATTR_NAME = "rngAlgorithm";
    public static final String KEY_BIT_LENGTH_ATTR_NAME = "keyBitLength";

    static {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(ENCRYPTION_TYPE_ATTR_NAME,
                "Algorithm the payload should be encrypted with", true, null, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(KEY_ATTR_NAME,
                "Unencoded Private key to be used to decrypt message payload", true, null, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(RNG_ALGORITHM_ATTR_NAME,
                "RNG algorithm used to encode the key", true, null, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(KEY_BIT_LENGTH_ATTR_NAME,
                "Private key bitlength", true, null, false));
    }

    /**
     * Raw bytes of the derived secret key, set by decryptionCipherSetup.
     */
    private byte[] encodedKey;
    /**
     * Initialised once in decrypt mode and reused for every message; doFinal returns the Cipher to
     * that initialised state after each call, so the next message starts fresh.
     */
    private Cipher decryptionCipher;

    /**
     * @see com.bbn.roger.plugin.BasePlugin#configure(Map<String, Object>, PluginContext)
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        // Stored first because decryptionCipherSetup reads every setting from this map.
        this.configurationOptions = configurationOptions;

        // Only presence is checked, so a key mapped to null passes. The checks run in order, so
        // only the first missing setting is reported.
        if (!configurationOptions.containsKey(ENCRYPTION_TYPE_ATTR_NAME)) {
            throw new InsufficientConfigurationException("Missing Attribute",
                    new String[]{ENCRYPTION_TYPE_ATTR_NAME});
        }

        if (!configurationOptions.containsKey(KEY_ATTR_NAME)) {
            throw new InsufficientConfigurationException("Missing Attribute",
                    new String[]{KEY_ATTR_NAME});
        }

        if (!configurationOptions.containsKey(RNG_ALGORITHM_ATTR_NAME)) {
            throw new InsufficientConfigurationException("Missing Attribute",
                    new String[]{RNG_ALGORITHM_ATTR_NAME});
        }

        if (!configurationOptions.containsKey(KEY_BIT_LENGTH_ATTR_NAME)) {
            throw new InsufficientConfigurationException("Missing Attribute",
                    new String[]{KEY_BIT_LENGTH_ATTR_NAME});
        }
        // Runs only once all four settings are known to be present.
        decryptionCipherSetup();
    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#initialize()
     */
    @Override
    public void initialize() throws RogerInstantiationException {
        // nothing to be done
    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#isApplicableTo(Message)
     */
    @Override
    public boolean isApplicableTo(Message message) {
        // if message does not have a payload, message has not been encrypted
        if (message.getPayload().getBytes() == null) {
            return false;
        }

        // All three metadata entries must exist, or the message is skipped rather than rejected.
        // The values are then compared with equals, so their types must agree as well: a
        // configured Integer 128 matches metadata Integer 128 but not the String "128".
        if (!message.containsMetadata(ENCRYPTION_TYPE_ATTR_NAME) ||
                !message.containsMetadata(RNG_ALGORITHM_ATTR_NAME) ||
                !message.containsMetadata(KEY_BIT_LENGTH_ATTR_NAME)) {
            return false;
        }

        // check that the metadata fields exist and match
        return (configurationOptions.get(ENCRYPTION_TYPE_ATTR_NAME).equals(
                message.getMetadata(ENCRYPTION_TYPE_ATTR_NAME)) &&
                configurationOptions.get(RNG_ALGORITHM_ATTR_NAME).equals(
                message.getMetadata(RNG_ALGORITHM_ATTR_NAME)) &&
                configurationOptions.get(KEY_BIT_LENGTH_ATTR_NAME).equals(
                message.getMetadata(KEY_BIT_LENGTH_ATTR_NAME)));
    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#getConfigurationAttributes()
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#getRequiredMessageAttributes()
     */
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#getGeneratedMessageAttributes()
     */
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#handleMessage(Message)
     */
    @Override
    public void handleMessage(Message msg) throws TransformFailedException {

        byte[] encryptedPayload = msg.getPayload().getBytes();
        // verify that this instance of the plugin can handle the message
        if (!isApplicableTo(msg)) {
            // Repeats the isApplicableTo test so that a message with other encryption settings is
            // refused instead of being decrypted with a key that does not fit it.
            throw new TransformFailedException("This instance of MessageDecryptPlugin is" +
                    "not applicable to the given message", null);
        }

        // decrypt message payload
        byte[] decryptedPayload;
        try {
            // The two cipher failures are rethrown as TransformFailedException, with the cause
            // attached.
            decryptedPayload = decrypt(encryptedPayload);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new TransformFailedException("Message Decrypt Plugin had Exception", e);
        }
        // Only the payload changes; the encryption metadata stays on the message.
        msg.setPayload(new ByteArrayPayload(decryptedPayload));

    }

    /**
     * decrypt - decrypts the input byte[] with the Ciphers doFinal method
     *
     * @param encryptedMessage - encrypted payload to decrypt
     * @return decryptedMessage byte[]
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private byte[] decrypt(byte[] encryptedMessage)
            throws IllegalBlockSizeException, BadPaddingException {
        // doFinal decrypts the whole array in one call, so the payload has to be one complete
        // ciphertext.
        return decryptionCipher.doFinal(encryptedMessage);
    }

    /**
     * encodeKey - encodes the key bytes using a given RNG algorithm and key bit length
     *
     * @param encryptionKey key bytes to encode
     * @param rngAlgorithm  RNG algorithm as String
     * @param bitLength     key bit length
     * @return encoded key bytes
     * @throws NoSuchAlgorithmException
     */
    private byte[] encodeKey(byte[] encryptionKey, String rngAlgorithm, int bitLength)
            throws NoSuchAlgorithmException {
        // The algorithm comes from the configuration rather than a parameter. The same name also
        // goes to SecretKeySpec and Cipher in decryptionCipherSetup, so it has to be a name all
        // three accept.
        KeyGenerator keyGen = KeyGenerator.getInstance(
                (String) configurationOptions.get(ENCRYPTION_TYPE_ATTR_NAME));
        // Seeding the named SecureRandom with the passphrase bytes before it produces any output
        // is what ties the generated key to the passphrase. The sender must repeat exactly these
        // steps, with the same RNG algorithm, key algorithm and bit length, to reach the same key.
        SecureRandom sr = SecureRandom.getInstance(rngAlgorithm);
        sr.setSeed(encryptionKey);
        keyGen.init(bitLength, sr);
        SecretKey skey = keyGen.generateKey();
        // Only the encoded key bytes are returned; decryptionCipherSetup wraps them in a
        // SecretKeySpec again.
        return skey.getEncoded();
    }

    /**
     * decryptionCipherSetup - sets up the given Cipher for use in decryption
     *
     * @throws InsufficientConfigurationException if the given cipher has an invalid
     *                                            algorithm/padding/key received during configuration
     */
    private void decryptionCipherSetup() throws InsufficientConfigurationException {
        // The cast requires a String value; any other type throws ClassCastException, which is not
        // caught below.
        String unencodedKeyStr = (String) configurationOptions.get(KEY_ATTR_NAME);

        // Each checked exception from key or cipher creation becomes
        // InsufficientConfigurationException, so configure fails instead of returning with
        // decryptionCipher unset.
        try {
            // The UTF-8 bytes of the passphrase become the RNG seed, so a non-ASCII passphrase
            // yields the same key only if the sender also encodes it as UTF-8.
            byte[] unencodedKey = unencodedKeyStr.getBytes("UTF8");
            // The key bit length must be stored as an Integer. A String such as "128" fails the
            // cast with a ClassCastException that none of the catches handle.
            encodedKey = encodeKey(unencodedKey,
                    (String) configurationOptions.get(RNG_ALGORITHM_ATTR_NAME),
                    (Integer) configurationOptions.get(KEY_BIT_LENGTH_ATTR_NAME));
            SecretKeySpec skeySpec = new SecretKeySpec(encodedKey,
                    (String) configurationOptions.get(ENCRYPTION_TYPE_ATTR_NAME));
            decryptionCipher = Cipher.getInstance(
                    (String) configurationOptions.get(ENCRYPTION_TYPE_ATTR_NAME));
            decryptionCipher.init(Cipher.DECRYPT_MODE, skeySpec);

        } catch (NoSuchAlgorithmException e) {
            throw new InsufficientConfigurationException("Given encryption "
                    + configurationOptions.get(ENCRYPTION_TYPE_ATTR_NAME) + " is not valid", e);
        } catch (NoSuchPaddingException e) {
            throw new InsufficientConfigurationException("Given encryption padding "
                    + configurationOptions.get(ENCRYPTION_TYPE_ATTR_NAME) + " is not valid", e);
        } catch (InvalidKeyException e) {
            throw new InsufficientConfigurationException("Given decryption key is not valid", e);
        } catch (UnsupportedEncodingException e) {
            throw new InsufficientConfigurationException("", e);
        }

    }

    /**
     * @see com.bbn.roger.plugin.BasePlugin#getGoals()
     */
    @Override
    public PluginGoal[] getGoals() {
        // A new array is built on each call, so no caller can change the goals another caller
        // sees.
        return new PluginGoal[]{PluginGoal.SUBJECT_VALIDATION, PluginGoal.TRANSFORM_DATA_TYPE};
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // Byte payload in, byte payload out; no other payload type is declared.
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        return map;
    }
}
