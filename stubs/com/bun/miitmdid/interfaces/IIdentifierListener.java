/*
 * Stand-in for the MSA SDK's listener of an id lookup.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
