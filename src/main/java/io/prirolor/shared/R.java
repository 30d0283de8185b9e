package io.prirolor.shared;

public final class R {
	private R() {
	}
}
