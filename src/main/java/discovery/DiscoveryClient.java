package discovery;

import discovery.listener.DiscoveryListener;
import discovery.multicast.MulticastPeer;

public class DiscoveryClient {

    // -Ddiscovery.group: another group address (with -Ddiscovery.interface=lo, runs stay on this machine).
    private String groupAddress = System.getProperty("discovery.group", "224.0.0.251");
    private int port = 15353;

    private MulticastPeer receiver;

    public void start(String serviceName, final DiscoveryListener monitor){
        // Stops any earlier peer first, so only one socket and thread set is listening at a time.
        if(receiver!=null){
            receiver.stop();
        }
        receiver = new MulticastPeer(groupAddress, port,serviceName, monitor);
        receiver.start();
    }
    /**
     * Keeps the reference, so a later start stops this same peer again harmlessly.
     */
    public void stop(){
        if(receiver!=null){
            receiver.stop();
        }
    }
}
