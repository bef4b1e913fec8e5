package com.google.android.vending.licensing;

import android.os.RemoteException;

/**
 * Stand-in for the store app's licensing service, which is not rebuilt: it refuses every check,
 * answering with the not-licensed response code and no signed data.
 */
public class RefusingLicensingService extends ILicensingService.Stub {
    public static final int NOT_LICENSED = 0x1;

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
        listener.verifyLicense(NOT_LICENSED, null, null);
    }
}
