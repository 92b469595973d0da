/*
 * Not rebuilt in this project: the timelapse and event-shot renderer needs the Minecraft client,
 * downloaded under its EULA, and is left out. This gate therefore always opens the plain part
 * and gives it the reason why nothing can be recorded or rendered here.
 */
package eu.mc.sync.logic.services.files;

/** Picks the timelapse part for this server. Here it is always the unavailable part. */
public final class TimelapseGate {

    /** The capability note the part reports when it is switched on but cannot run. */
    static final String UNAVAILABLE = "unavailable";

    private TimelapseGate() {}

    /** The timelapse part for this host; never throws. */
    public static TimelapsePart open(TimelapsePart.Host host) {
        return new TimelapsePart(host, UNAVAILABLE);
    }
}
