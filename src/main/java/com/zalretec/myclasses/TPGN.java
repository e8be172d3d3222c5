/*
 * Base for PGN records that convert to and from raw bytes.
 */
package com.zalretec.myclasses;

public abstract class TPGN
{
    protected int dataSize;

    public abstract byte[] getPGNDataBytes();

    public abstract boolean setPGNDataBytes(byte[] pgnBytes);
}
