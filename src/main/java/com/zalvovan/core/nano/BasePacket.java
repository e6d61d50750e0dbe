package com.zalvovan.core.nano;

/**
 * The frame of a TCP session message: the kit it belongs to, its type, its sequence and its payload.
 */
public final class BasePacket {
    public String serviceCode = "";
    public int msgType = 0;
    public int sequence = 0;
    public byte[] payload = new byte[0];
}
