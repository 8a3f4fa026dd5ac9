/*
 * Serialized container shape: a schema version, a world label and the waypoint list.
 */
package com.zennoria.data;

import java.util.ArrayList;
import java.util.List;

final class WaypointFile {
	public int schemaVersion = 1;
	public String worldLabel = "unknown";
	public List<Waypoint> waypoints = new ArrayList<>();
}
