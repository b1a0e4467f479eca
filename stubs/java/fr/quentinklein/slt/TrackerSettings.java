// Stand-in for fr.quentinklein.slt.TrackerSettings (the location-tracker library is not served by
// Maven Central): only the members the app calls, written from its callers.
package fr.quentinklein.slt;

public class TrackerSettings {

    boolean useGPS = true;
    boolean useNetwork = true;
    boolean usePassive = true;
    long timeBetweenUpdates = 5 * 60 * 1000L;
    float metersBetweenUpdates = 100;
    long timeout = 60 * 1000L;

    public TrackerSettings setUseGPS(boolean useGPS) {
        this.useGPS = useGPS;
        return this;
    }

    public TrackerSettings setUseNetwork(boolean useNetwork) {
        this.useNetwork = useNetwork;
        return this;
    }

    public TrackerSettings setUsePassive(boolean usePassive) {
        this.usePassive = usePassive;
        return this;
    }

    public TrackerSettings setTimeBetweenUpdates(long milliseconds) {
        this.timeBetweenUpdates = milliseconds;
        return this;
    }
}
