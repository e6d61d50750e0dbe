package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK (not served): the identifiers a supported device gives. */
public interface IdSupplier {
    String getOAID();

    boolean isLimited();
}
