/*
 * Keeps one mutable colour pair per profile name in a static map. The pair is made on first get
 * and shared after that, so a change made through SetBackground or SetText is seen by every later
 * get of the picked profile.
 */
package org.geometerplus.fbreader.fbreader;

import java.util.HashMap;

/** Reader colours by profile name; a profile starts white with black text. */
public class ColorProfile {
	public static final String DAY = "defaultLight";
	/** The profile that the colour picker sets. */
	public static final String PICKED = "c7";
	private static final HashMap<String, ColorProfile> ourProfiles = new HashMap<String, ColorProfile>();

	public int Background = 0xFFFFFFFF;
	public int Text = 0xFF000000;

	public static ColorProfile get(String name) {
		// An unknown name creates and stores a default profile, so get never returns null.
		ColorProfile profile = ourProfiles.get(name);
		if (profile == null) {
			profile = new ColorProfile();
			ourProfiles.put(name, profile);
		}
		return profile;
	}

	/**
	 * Packs 0 to 255 channels into an opaque ARGB value, so 255, 128, 0 gives 0xFFFF8000; a value
	 * outside that range spills into the next channel.
	 */
	public static void SetBackground(int r, int g, int b) {
		get(PICKED).Background = 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Same packing for the text colour; the reader shows it only while the picked profile is the
	 * active one.
	 */
	public static void SetText(int r, int g, int b) {
		get(PICKED).Text = 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}
