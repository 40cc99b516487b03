/*
 * Keeps one MulticastPeer at a time: start replaces any current peer with a new one for the given
 * service name, and stop shuts the current one down.
 */
package discovery;

import discovery.listener.DiscoveryListener;
import discovery.multicast.MulticastPeer;

public class DiscoveryClient {

    // -Ddiscovery.group: another group address (with -Ddiscovery.interface=lo, runs stay on this machine).
    private String groupAddress = System.getProperty("discovery.group", "224.0.0.251");
    private int port = 15353;

    private MulticastPeer peer;

    public void start(String serviceName, final DiscoveryListener listener){
        // The old peer is stopped before it is replaced, so its worker threads end.
        if(peer!=null){
            peer.stop();
        }
        peer = new MulticastPeer(groupAddress, port,serviceName, listener);
        peer.start();
    }
    public void stop(){
        if(peer!=null){
            peer.stop();
        }
    }
}
