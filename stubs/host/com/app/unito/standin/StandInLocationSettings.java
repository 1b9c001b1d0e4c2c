// Stand-in for Google Play services' location-settings check (a Robolectric shadow of SettingsClient, registered in robolectric.properties), used by the tests and the start command.
package com.app.unito.standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services is not on the host, so its settings check would always fail. This one answers
 * from the phone's own state, as the service does: the check passes while location is on, and
 * fails (with nothing the user could resolve) while it is off.
 */
@Implements(SettingsClient.class)
public class StandInLocationSettings {

    @Implementation
    protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = location.isProviderEnabled(LocationManager.GPS_PROVIDER), network = location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The request is ignored; Play services instead checks the settings the request asks for.
        if (!location.isLocationEnabled()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        LocationSettingsResponse response = new LocationSettingsResponse();
        response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, new LocationSettingsStates(gps, network,
                bluetooth != null && bluetooth.isEnabled(), true, true, bluetooth != null)));
        return Tasks.forResult(response);
    }
}
