// Stand-in for the Google Cast SDK (com.google.android.gms:play-services-cast), which needs Play
// services and a Cast device: a Cast receiver as discovery reports it. Nothing here discovers one.
package com.google.android.gms.cast;

public class CastDevice {
    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final String deviceVersion;
    private final boolean onLocalNetwork;

    public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion, boolean onLocalNetwork) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.deviceVersion = deviceVersion;
        this.onLocalNetwork = onLocalNetwork;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public boolean isOnLocalNetwork() {
        return onLocalNetwork;
    }
}
