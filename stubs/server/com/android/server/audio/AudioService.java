/*
 * Stand-in（替身）for system_server's AudioService, in the newer form that MagicVol's hook is
 * written for: only the members the hook touches. stubs.host.ModuleHost loads it in the server's
 * class loader, before Robolectric's own AudioService, whose mStreamStates is an array.
 */
package com.android.server.audio;

import android.content.Context;
import android.util.SparseArray;

public class AudioService {

    /** 各 stream 的最大音量（AOSP 默认值）；STREAM_MUSIC = 3 为 15。*/
    protected static int[] MAX_STREAM_VOLUME = {5, 7, 7, 15, 7, 7, 15, 7, 15, 15, 15, 15};

    private final Context mContext;
    private final SparseArray<VolumeStreamState> mStreamStates = new SparseArray<>();

    public AudioService(Context context) {
        mContext = context;
    }

    /** 为每个 stream 建状态，上限在此刻读 MAX_STREAM_VOLUME。*/
    private void createStreamStates() {
        for (int stream = 0; stream < MAX_STREAM_VOLUME.length; stream++) {
            mStreamStates.put(stream, new VolumeStreamState(MAX_STREAM_VOLUME[stream] * 10));
        }
    }

    class VolumeStreamState {
        private int mIndexMin;
        private int mIndexMax;

        VolumeStreamState(int indexMax) {
            mIndexMin = 0;
            mIndexMax = indexMax;
        }
    }
}
