/*
 * Stand-in for the MSA SDK's answer to an id lookup.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getAAID();

    String getVAID();
}
