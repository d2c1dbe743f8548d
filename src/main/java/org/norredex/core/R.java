package org.norredex.core;

public final class R {
	private R() {
	}

	public static final class id {
		private id() {
		}

		public static final int nativescript_accessibility_id = 0x7f080125;
	}
}
