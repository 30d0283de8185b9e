package io.prirolor.eglx;

public final class R {
	private R() {
	}
}
