/*
 * Wraps an ILoginResponse binder interface so it can travel inside a Parcel and report a login
 * request's success or error back to the side that created it. writeToParcel writes only the
 * binder, and the Parcel constructor turns it back into an interface with Stub.asInterface, so
 * both copies reach the same remote object. Any RemoteException from a call is swallowed, so a
 * failed delivery is silent.
 */
package com.lanretix.android.ast.client.login;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.lanretix.android.ast.ILoginResponse;

public class LoginResponse implements Parcelable {

    private ILoginResponse mResponse;

    /**
     * Used only by CREATOR; asInterface returns the local object within the same process and a
     * proxy otherwise.
     */
    private LoginResponse(Parcel in) {
        mResponse = ILoginResponse.Stub.asInterface(in.readStrongBinder());
    }

    public LoginResponse(ILoginResponse response) {
        mResponse = response;
    }

    /**
     * Notify of success
     *
     * @param loginRequest
     * @param bundle
     */
    public void onSuccess(String loginRequest, Bundle bundle) {
        try {
            mResponse.onSuccess(loginRequest, bundle);
        } catch (RemoteException ex) {
            // ignored
        }
    }

    /**
     * Notify of error
     *
     * @param loginRequest
     * @param resultCode
     * @param bundle
     */
    public void onError(String loginRequest, int resultCode, Bundle bundle) {
        try {
            mResponse.onError(loginRequest, resultCode, bundle);
        } catch (RemoteException ex) {
            // ignored
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mResponse.asBinder());
    }

    /**
     * Required by Parcelable so the framework can rebuild a LoginResponse, and arrays of them,
     * when reading a Parcel.
     */
    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
