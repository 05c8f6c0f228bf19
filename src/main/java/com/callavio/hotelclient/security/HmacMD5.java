/*
 * Computes HMAC-MD5: the constructor derives inner and outer 64-byte padded keys from the secret
 * once. Each createAuthKey call then hashes the message under both pads into a 16-byte result,
 * which bMasToString can render as 32 hex digits.
 */
package com.callavio.hotelclient.security;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HmacMD5
{
    private MessageDigest mDigest;
    private byte[] iKeyPad;
    private byte[] oKeyPad;

    private static final int BLOCK_SIZE = 64;
    private static final byte IPAD = 0x36;
    private static final byte OPAD = 0x5C;

    public HmacMD5(byte[] secretKey)
    {
        super();
        iKeyPad = new byte[BLOCK_SIZE];
        oKeyPad = new byte[BLOCK_SIZE];
        try
        {
            mDigest = MessageDigest.getInstance("MD5");

            byte[] validatedSecretKey = secretKey;

            // A key longer than the block size is hashed first.
            if (secretKey.length > BLOCK_SIZE)
            {
                mDigest.update(secretKey, 0, secretKey.length);
                validatedSecretKey = mDigest.digest();
            }

            System.arraycopy(validatedSecretKey, 0, iKeyPad, 0, validatedSecretKey.length);
            System.arraycopy(validatedSecretKey, 0, oKeyPad, 0, validatedSecretKey.length);

            for (int i = 0; i < BLOCK_SIZE; i++)
            {
                iKeyPad[i] ^= IPAD;
                oKeyPad[i] ^= OPAD;
            }

        } catch (Exception e)
        {
            // Any failure, such as a null key or MD5 being unavailable, leaves mDigest null, so
            // createAuthKey returns null.
            mDigest = null;
            e.printStackTrace();
        }
    }

    public byte[] createAuthKey(byte[] message)
    {
        byte[] ret = null;
        if(mDigest != null &&message != null)
        {
            mDigest.reset();

            // Compute inner MD5 digest
            mDigest.update(iKeyPad, 0, BLOCK_SIZE);
            mDigest.update(message, 0, message.length);
            byte[] tmp = mDigest.digest();

            // Compute outer MD5 digest
            mDigest.update(oKeyPad, 0, BLOCK_SIZE);
            mDigest.update(tmp, 0, tmp.length);

            ret = mDigest.digest();
        }

        return ret;

    }

    public static String bMasToString(byte[] bytes)
    {
        String hex = new BigInteger(1, bytes).toString(16);
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0a yields 31 hex
        // digits and is padded back to 32.
        return String.format("%32s", hex).replace(' ','0');
    }
}
