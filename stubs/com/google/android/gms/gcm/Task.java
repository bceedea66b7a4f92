// Stand-in for Google Play services' com.google.android.gms.gcm.Task (not served by any registry).
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Work for a GcmTaskService, scheduled through GcmNetworkManager: the service to start, the tag
 * and extras it gets, and the network the work needs.
 */
public abstract class Task {

    /** The task needs a connected network. */
    public static final int NETWORK_STATE_CONNECTED = 0;
    /** The task needs a connected network that is not metered, such as wifi. */
    public static final int NETWORK_STATE_UNMETERED = 1;
    /** The task runs with or without a network. */
    public static final int NETWORK_STATE_ANY = 2;

    final String serviceName;
    final String tag;
    final Bundle extras;
    final int requiredNetwork;

    Task(String serviceName, String tag, Bundle extras, int requiredNetwork) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.extras = extras;
        this.requiredNetwork = requiredNetwork;
    }
}
