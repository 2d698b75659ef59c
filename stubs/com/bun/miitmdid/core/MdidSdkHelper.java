/*
 * Stand-in for the MSA SDK's entry. Its certificate is a licence, which this project has none of:
 * InitCert always refuses, and InitSdk answers 1008616 (certificate not initialized or invalid), so
 * that callers fall back to the LD path as MsaManager.handleError intends.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {

    private MdidSdkHelper() {
    }

    public static void setGlobalTimeout(long millis) {
    }

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    /**
     * Ignores the listener, which the MSA SDK answers through onSupport.
     */
    public static int InitSdk(Context context, boolean debug, IIdentifierListener listener) {
        return 1008616;
    }
}
