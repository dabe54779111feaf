/*
 * Test data: an AudioService without createStreamStates, as on an Android version the module's
 * hook does not fit. Placed first on the stand-in host's server side, so the stream hook cannot be
 * installed and the retry chain runs to its end.
 */
package com.android.server.audio;

public class AudioService {
}
