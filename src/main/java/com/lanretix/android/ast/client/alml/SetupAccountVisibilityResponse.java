/*
 * Carries an ISetupAccountVisibilityResponse binder through an intent so that
 * ALMLSetupAccountVisibilityService can report the result to the creator, possibly in another
 * process. Parcelling writes only the strong binder, and the private Parcel constructor turns it
 * back into a proxy with Stub.asInterface.
 */
package com.lanretix.android.ast.client.alml;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.lanretix.android.ast.ISetupAccountVisibilityResponse;

public class SetupAccountVisibilityResponse implements Parcelable {

    private ISetupAccountVisibilityResponse mResponse;

    public SetupAccountVisibilityResponse(ISetupAccountVisibilityResponse response) {
        mResponse = response;
    }

    /**
     * RemoteException from a dead or failing listener is swallowed, so the service still reaches
     * stopSelf after reporting.
     */
    void onSuccess() {
        try {
            mResponse.onSuccess();
        } catch (RemoteException ignored) {
        }
    }

    /**
     * The code arrives unchanged: either a local negative value or a non-zero result from the
     * remote setVisibility call.
     */
    void onError(int errorCode) {
        try {
            mResponse.onError(errorCode);
        } catch (RemoteException ignored) {
        }
    }

    private SetupAccountVisibilityResponse(Parcel parcel) {
        mResponse = ISetupAccountVisibilityResponse.Stub.asInterface(parcel.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // A null listener would fail here, so instances that are sent must be built with a real
        // response object.
        parcel.writeStrongBinder(mResponse.asBinder());
    }

    public static final Creator<SetupAccountVisibilityResponse> CREATOR = new Creator<SetupAccountVisibilityResponse>() {
        @Override
        public SetupAccountVisibilityResponse createFromParcel(Parcel in) {
            return new SetupAccountVisibilityResponse(in);
        }

        @Override
        public SetupAccountVisibilityResponse[] newArray(int size) {
            return new SetupAccountVisibilityResponse[size];
        }
    };

}
