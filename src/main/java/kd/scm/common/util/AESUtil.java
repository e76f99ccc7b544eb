package kd.scm.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * AES encryption of secrets the mall stores, such as an e-commerce account's password.
 * <p>
 * A stored value is Base64 of a 12-byte IV followed by the AES-GCM ciphertext and its 128-bit
 * tag. The key is the SHA-256 digest of the secret held in the configuration record
 * {@code scm_paramconfig} with {@code number} {@value #KEY_CONFIG} ({@code value}).
 */
public class AESUtil {

    private static final String KEY_CONFIG = "mal_aes_secret";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    /**
     * The plain text of a stored value. Throws when no secret is configured or the value is not
     * a value this class encrypted with that secret (for example a plain password).
     */
    public static String decryptToStringNew(String stored) {
        try {
            // Bad Base64 throws IllegalArgumentException, which is caught below. A null value
            // throws NullPointerException, which is not caught.
            byte[] data = Base64.getDecoder().decode(stored);
            // A value of the IV length or shorter has no ciphertext. A value shorter than the IV
            // plus the 16-byte tag fails in doFinal.
            if (data.length <= IV_LENGTH) {
                throw new KDBizException("Not an encrypted value.");
            }
            // The first 12 bytes are the IV; the rest is ciphertext and tag. E.g. a 5-byte
            // password makes 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] iv = new byte[IV_LENGTH];
            buffer.get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM checks the tag, so a wrong secret or an altered value throws
            // AEADBadTagException, a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // The KDBizException thrown above and the one from key() pass through uncaught.
            throw new KDBizException("Cannot decrypt the value: " + e.getMessage());
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        DynamicObject config = QueryServiceHelper.queryOne("scm_paramconfig", "value",
                new QFilter[]{new QFilter("number", "=", KEY_CONFIG)});
        if (config == null || config.getString("value") == null || config.getString("value").isEmpty()) {
            throw new KDBizException("No encryption secret is configured.");
        }
        // SHA-256 always gives 32 bytes, so any secret length yields an AES-256 key. The secret is
        // read on every call.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(config.getString("value").getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
