/*
 * Holds integer constants grouped into nested drawable and string classes, plus an empty attr
 * class.
 */
package com.mt.airad;

public final class AirAdResources {

	public static final class drawable {
		public static final int drawableIdDefault = 2130837504;
	}

	public static final class string {
		public static final int stringIdFirst = 2130903040;
		public static final int stringIdSecond = 2130903041;
	}

	public static final class attr {
	}
}
