/*
 * Starts the asynchronous push sync whenever Firebase reports a refreshed instance token; it keeps
 * no state.
 */
package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMIDLIntentService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        PhoneServices.GCM().sincronizarPushAsync();
    }
}
