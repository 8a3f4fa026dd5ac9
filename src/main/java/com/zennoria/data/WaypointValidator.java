/*
 * Static checks that accept or reject a waypoint's name, dimension, colour and coordinates,
 * signalling rejection with an empty Optional or false. sanitize combines these checks to build a
 * fresh copy of a waypoint. It fills in a missing id or timestamp instead of rejecting the
 * waypoint.
 */
package com.zennoria.data;

import java.util.Optional;
import java.util.UUID;

public final class WaypointValidator {
	private static final int MAX_NAME_LENGTH = 40;
	private static final int MAX_DIMENSION_LENGTH = 128;
	private static final double MAX_OVERWORLD_COORDINATE = 30_000_000.0;
	private static final double MIN_REASONABLE_Y = -4096.0;
	private static final double MAX_REASONABLE_Y = 4096.0;

	private WaypointValidator() {
	}

	public static Optional<String> cleanName(String rawName) {
		if (rawName == null) {
			return Optional.empty();
		}

		// Whitespace runs collapse to one space before the length check, so "a   b" counts as
		// three characters.
		String cleaned = rawName.trim().replaceAll("\\s+", " ");
		if (cleaned.isEmpty() || cleaned.length() > MAX_NAME_LENGTH) {
			return Optional.empty();
		}

		// Any control character left after collapsing rejects the whole name rather than being
		// stripped.
		for (int index = 0; index < cleaned.length(); index++) {
			if (Character.isISOControl(cleaned.charAt(index))) {
				return Optional.empty();
			}
		}

		return Optional.of(cleaned);
	}

	public static Optional<Waypoint> sanitize(Waypoint source) {
		if (source == null || source.type == null) {
			return Optional.empty();
		}

		Optional<String> cleanedName = cleanName(source.name);
		if (cleanedName.isEmpty() || !isValidDimension(source.dimension) || !isValidCoordinate(source.x, source.y, source.z)) {
			return Optional.empty();
		}

		Waypoint sanitized = new Waypoint();
		// An id that parses as a UUID is kept; anything else gets a new random one, so a bad id
		// never drops the waypoint.
		sanitized.id = isPlausibleUuid(source.id) ? source.id : UUID.randomUUID().toString();
		sanitized.name = cleanedName.get();
		sanitized.type = source.type;
		sanitized.dimension = source.dimension.trim();
		sanitized.x = source.x;
		sanitized.y = source.y;
		sanitized.z = source.z;
		sanitized.hidden = source.hidden;
		sanitized.favorite = source.favorite;
		sanitized.color = cleanColor(source.color).orElse(null);
		long now = System.currentTimeMillis();
		// Non-positive timestamps are replaced: createdAt with the current time and updatedAt with
		// createdAt, so both 0 become the same now.
		sanitized.createdAt = source.createdAt > 0L ? source.createdAt : now;
		sanitized.updatedAt = source.updatedAt > 0L ? source.updatedAt : sanitized.createdAt;
		return Optional.of(sanitized);
	}

	public static boolean isValidDimension(String dimension) {
		if (dimension == null) {
			return false;
		}

		String cleaned = dimension.trim();
		// A namespace colon is required, and only lowercase letters, digits and _ - / . : may
		// appear, so "minecraft:the_nether" passes while "Overworld" fails.
		if (cleaned.isEmpty() || cleaned.length() > MAX_DIMENSION_LENGTH || !cleaned.contains(":")) {
			return false;
		}

		for (int index = 0; index < cleaned.length(); index++) {
			char character = cleaned.charAt(index);
			boolean valid = Character.isLowerCase(character)
					|| Character.isDigit(character)
					|| character == '_'
					|| character == '-'
					|| character == '/'
					|| character == '.'
					|| character == ':';
			if (!valid) {
				return false;
			}
		}

		return true;
	}

	public static Optional<String> cleanColor(String rawColor) {
		if (rawColor == null) {
			return Optional.empty();
		}

		String cleaned = rawColor.trim();
		// These words mean no explicit colour and give the same empty result as invalid input.
		if (cleaned.equalsIgnoreCase("auto")
				|| cleaned.equalsIgnoreCase("default")
				|| cleaned.equalsIgnoreCase("none")) {
			return Optional.empty();
		}

		if (cleaned.startsWith("#")) {
			cleaned = cleaned.substring(1);
		}

		if (cleaned.length() != 6) {
			return Optional.empty();
		}

		for (int index = 0; index < cleaned.length(); index++) {
			char character = Character.toUpperCase(cleaned.charAt(index));
			boolean valid = (character >= '0' && character <= '9') || (character >= 'A' && character <= 'F');
			if (!valid) {
				return Optional.empty();
			}
		}

		// The result is always # plus six uppercase hex digits; for example, "74d7ff" becomes
		// "#74D7FF".
		return Optional.of("#" + cleaned.toUpperCase());
	}

	/**
	 * NaN and infinities fail first. After that, X and Z must lie within ±30,000,000 and Y within
	 * ±4096.
	 */
	public static boolean isValidCoordinate(double x, double y, double z) {
		return Double.isFinite(x)
				&& Double.isFinite(y)
				&& Double.isFinite(z)
				&& Math.abs(x) <= MAX_OVERWORLD_COORDINATE
				&& Math.abs(z) <= MAX_OVERWORLD_COORDINATE
				&& y >= MIN_REASONABLE_Y
				&& y <= MAX_REASONABLE_Y;
	}

	private static boolean isPlausibleUuid(String id) {
		if (id == null || id.isBlank()) {
			return false;
		}

		try {
			UUID.fromString(id);
			return true;
		} catch (IllegalArgumentException exception) {
			return false;
		}
	}
}
