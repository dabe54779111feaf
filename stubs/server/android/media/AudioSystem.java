/*
 * Stand-in（替身）for the native audio layer behind AudioSystem.setStreamVolumeIndexAS, in the
 * four-argument form MagicVol hooks (Robolectric's SDK 35 has only three). stubs.host.ModuleHost
 * loads it in the framework side of the server's class loader; it keeps the last index received.
 */
package android.media;

public class AudioSystem {

    private static int sLastIndex = -1;

    public static int setStreamVolumeIndexAS(int stream, int index, boolean hasPlayback, int streamAS) {
        sLastIndex = index;
        return 0;
    }
}
