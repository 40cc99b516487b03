/*
 * Callbacks the multicast peer uses to report start, stop, servers found or removed, and errors by
 * the codes below.
 */
package discovery.listener;

public interface DiscoveryListener {
    void onStarted();
    void onStopped();
    void onServerRemoved(String ip);
    void onServerFound(String ip, String name, String type);
    public static final int error_invalid_server_address = 1;
    public static final int error_created_socket = 2;
    void onError(int code);
}
