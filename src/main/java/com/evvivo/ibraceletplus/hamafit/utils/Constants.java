/*
 * Answers which measurements each band model offers by exact membership in two fixed lists.
 * Matching is case-sensitive, so null, a lower-case model or an unlisted model gives false.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Build switches and what each band model can measure. A model is the four characters after the
 * first four of a 12-character firmware version, for example "W8SA" in "WDB_W8SAV001".
 */
public class Constants {
	/** Debug build: lets the title fake the band's firmware version. */
	public static boolean bDebug = false;

	/**
	 * Every health model is also an exercise model, and codes shorter than four characters are
	 * padded with '_'.
	 */
	private static final List<String> HEALTH_MODELS = Arrays.asList("W8SA", "W10_", "W10A", "W10B", "W11_", "W11A",
			"W11B");
	private static final List<String> EXERCISE_MODELS = Arrays.asList("W7S_", "W7SA", "W8S_", "W8SA", "W9__", "W9A_",
			"W9B_", "W10_", "W10A", "W10B", "W11_", "W11A", "W11B");

	/** The model measures blood oxygen (SpO2). */
	public static boolean bOxygen(String model) {
		return HEALTH_MODELS.contains(model);
	}

	/** The model measures blood pressure. */
	public static boolean bBlood(String model) {
		// Reads the same list as bOxygen, so the two checks always agree for any model.
		return HEALTH_MODELS.contains(model);
	}

	/** The model records exercises of a chosen sport. */
	public static boolean bExercise(String model) {
		return EXERCISE_MODELS.contains(model);
	}
}
