/*
 * Not rebuilt in this project: event shots are drawn by the timelapse renderer, which needs the
 * Minecraft client, downloaded under its EULA, and is left out. Nothing reads this request, and
 * FileService.eventShot gives null for every one.
 */
package eu.mc.sync.logic.services.files;

/** A request for one still picture of a death or advancement scene. It carries nothing here,
 *  since no renderer reads it. */
public final class EventShotRequest {
}
