package app.heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Provides Heart Beats Header
 */
public interface HeartBeatHeaderProvider {

    /**
     * The task resolves to the encoded heart-beat header string.
     */
    Task<String> getHeartBeatsHeader();

}
