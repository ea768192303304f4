/*
 * Carries an IRuntimePermissionResponse binder inside an intent so that
 * ALMLRuntimePermissionActivity can report a grant or denial to whoever created it, possibly in
 * another process. Only the strong binder is written, and reading rebuilds a proxy with
 * Stub.asInterface.
 */
package com.lanretix.android.ast.client.alml;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.lanretix.android.ast.IRuntimePermissionResponse;

public class RuntimePermissionResponse implements Parcelable {

    private IRuntimePermissionResponse mResponse;

    public RuntimePermissionResponse(IRuntimePermissionResponse response) {
        mResponse = response;
    }

    /**
     * A RemoteException, for example when the listener's process has died, is swallowed, so the
     * activity carries on and the outcome is simply lost.
     */
    void onGrant() {
        try {
            mResponse.onGrant();
        } catch (RemoteException ignored) {
        }
    }

    void onDeny() {
        try {
            mResponse.onDeny();
        } catch (RemoteException ignored) {
        }
    }

    private RuntimePermissionResponse(Parcel parcel) {
        mResponse = IRuntimePermissionResponse.Stub.asInterface(parcel.readStrongBinder());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, only a binder, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // The listener must be non-null when the object is parcelled, because only its binder is
        // written.
        parcel.writeStrongBinder(mResponse.asBinder());
    }

    public static final Creator<RuntimePermissionResponse> CREATOR = new Creator<RuntimePermissionResponse>() {
        @Override
        public RuntimePermissionResponse createFromParcel(Parcel in) {
            return new RuntimePermissionResponse(in);
        }

        @Override
        public RuntimePermissionResponse[] newArray(int size) {
            return new RuntimePermissionResponse[size];
        }
    };
}
