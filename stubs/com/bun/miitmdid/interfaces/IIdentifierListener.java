package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK (not served): the listener of MdidSdkHelper.InitSdk. */
public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
