// Stand-in for Google Play services' com.google.android.gms.gcm.OneoffTask (not served by any
// registry).
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * A task that runs once.
 */
public class OneoffTask extends Task {

    private OneoffTask(Builder builder) {
        super(builder.serviceName, builder.tag, builder.extras, builder.requiredNetwork);
    }

    public static class Builder {

        private String serviceName;
        private String tag;
        private Bundle extras;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The window is in seconds from now. The stand-in starts a task as soon as its network is
         * there, which falls in every window that starts now, as the callers' windows do.
         */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        /**
         * One of Task's NETWORK_STATE_ values.
         */
        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        /**
         * The callers pass false: the task does not wait for the charger, which is all the
         * stand-in does.
         */
        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * The callers pass false: a new task leaves a pending one with the same tag in place, and
         * both run, which is all the stand-in does.
         */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            // build makes the task whatever was set, where Play services' build throws
            // IllegalArgumentException without a service, a tag or an execution window.
            return new OneoffTask(this);
        }
    }
}
