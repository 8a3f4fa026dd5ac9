/*
 * Mutable waypoint record with public fields, plus name normalization and distance helpers. The
 * six-argument constructor assigns a random UUID id and stamps both timestamps with the same
 * current time. The no-argument constructor leaves every field at its default.
 */
package com.zennoria.data;

import java.util.Locale;
import java.util.UUID;

public final class Waypoint {
	public String id;
	public String name;
	public WaypointType type;
	public String dimension;
	public double x;
	public double y;
	public double z;
	public boolean hidden;
	public boolean favorite;
	public String color;
	public long createdAt;
	public long updatedAt;

	public Waypoint() {
	}

	public Waypoint(String name, WaypointType type, String dimension, double x, double y, double z) {
		long now = System.currentTimeMillis();
		this.id = UUID.randomUUID().toString();
		this.name = name;
		this.type = type;
		this.dimension = dimension;
		this.x = x;
		this.y = y;
		this.z = z;
		this.createdAt = now;
		this.updatedAt = now;
	}

	public String normalizedName() {
		return normalizeName(name);
	}

	public boolean isSameName(Waypoint other) {
		return other != null && normalizedName().equals(other.normalizedName());
	}

	/**
	 * Returns the squared distance, which avoids a square root; for example, offsets of 3, 0 and 4
	 * give 25.
	 */
	public double squaredDistanceTo(double targetX, double targetY, double targetZ) {
		double dx = x - targetX;
		double dy = y - targetY;
		double dz = z - targetZ;
		return dx * dx + dy * dy + dz * dz;
	}

	public double horizontalSquaredDistanceTo(double targetX, double targetZ) {
		double dx = x - targetX;
		double dz = z - targetZ;
		return dx * dx + dz * dz;
	}

	/**
	 * A null name becomes an empty string, so comparisons never throw. Locale.ROOT keeps
	 * lowercasing the same on every user locale.
	 */
	public static String normalizeName(String name) {
		if (name == null) {
			return "";
		}
		return name.trim().toLowerCase(Locale.ROOT);
	}
}
