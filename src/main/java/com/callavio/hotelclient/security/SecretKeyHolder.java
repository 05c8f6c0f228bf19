/*
 * Supplies secret key bytes through getKey, which encodes a fixed string literal on each call.
 */
package com.callavio.hotelclient.security;

public class SecretKeyHolder
{
    private byte[] mKey = new byte[10];

    public SecretKeyHolder()
    {
        super();

            // Placeholder key bytes
            mKey[0] = 0x00;
            mKey[1] = 0x00;
            mKey[2] = 0x00;
            mKey[3] = 0x00;
            mKey[4] = 0x00;
            mKey[5] = 0x00;
            mKey[6] = 0x00;
            mKey[7] = 0x00;
            mKey[8] = 0x00;
            mKey[9] = 0x00;
    }

    public byte[] getKey()
    {
        // getBytes() with no argument uses the platform default charset and builds a new array on
        // every call.
        return ("YOUR_SECRET_KEY").getBytes();
    }
}
