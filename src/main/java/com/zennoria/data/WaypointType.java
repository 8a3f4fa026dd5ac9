/*
 * Distinguishes waypoints the player creates from ones recorded at a death.
 */
package com.zennoria.data;

public enum WaypointType {
	MANUAL,
	DEATH
}
