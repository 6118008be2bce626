package app.heartbeat;

/**
 * Provides Heart Beats Header
 */
public interface HeartBeatHeaderProvider {

    /**
     * The task resolves to the encoded heart-beat header string.
     */
    u4.j_2<String> getHeartBeatsHeader();

}
