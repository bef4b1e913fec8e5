package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's licensing result interface, which no registry serves: the callback
 * that the licensing service answers through, and its local binder.
 */
public interface ILicenseResultListener extends IInterface {
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseResultListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
