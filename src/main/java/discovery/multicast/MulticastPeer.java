package discovery.multicast;

import discovery.listener.DiscoveryListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MulticastPeer {

    final int port;
    final String groupAddress;
    final String serviceName;
    final DiscoveryListener listener;
    boolean running ;
    boolean stopped;
    MulticastSocket socket;
    final Map<String,Long> lastSeen ;

    public MulticastPeer(String groupAddress, int port, String serviceName, DiscoveryListener listener) {
        this.groupAddress = groupAddress;
        this.port = port;
        this.serviceName = serviceName;
        this.listener = listener;
        this.lastSeen = new ConcurrentHashMap<>();
    }

    static void reportError(MulticastPeer peer, int code){
        if(peer.listener!=null){
            peer.listener.onError(code);
        }
    }
    /**
     * Returns true once any server has been silent for over 40 s, and removes and reports it after
     * 60 s. For example, last seen at t=0 gives true at 45 s and removal at 61 s.
     */
    static  boolean pruneExpired(MulticastPeer peer) {
        Iterator<String> itr = peer.lastSeen.keySet().iterator();
        boolean expired = false;
        for (; itr.hasNext(); ) {
            String address = itr.next();
            long now = System.currentTimeMillis();
            if (now - peer.lastSeen.get(address) > 40000) {
                expired = true;
            }
            if (now - peer.lastSeen.get(address) > 60000) {
                if (peer.listener != null) {
                    peer.listener.onServerRemoved(address);
                }
                // Removal goes through the iterator, which ConcurrentHashMap supports while the
                // receiver thread keeps writing.
                itr.remove();
            }
        }
        return expired;
    }

    /**
     * Setup runs on its own thread, so the caller never blocks. Failures reach the listener only
     * as onError codes.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InetAddress group = InetAddress.getByName(groupAddress);
                    if(group==null){
                        reportError(MulticastPeer.this, DiscoveryListener.error_invalid_server_address);
                        return;
                    }
                    socket = new MulticastSocket(port);
                    // -Ddiscovery.interface=lo: join and send on that interface only, e.g. to keep a run on loopback.
                    String nic = System.getProperty("discovery.interface");
                    if (nic != null) {
                        socket.setNetworkInterface(NetworkInterface.getByName(nic));
                    }
                    socket.joinGroup(group);
                    // A TTL of 2 keeps packets within a couple of router hops.
                    socket.setTimeToLive(2);
                    // Set before the worker threads start, because both loop only while it is
                    // true. A stop() that came before the socket existed closes it here instead.
                    synchronized (MulticastPeer.this) {
                        if (stopped) {
                            socket.close();
                            return;
                        }
                        running = true;
                    }
                    ReplyReceiver replyReceiver = new ReplyReceiver(MulticastPeer.this,group);
                    new Thread(replyReceiver).start();
                    HeartbeatSender heartbeatSender = new HeartbeatSender(MulticastPeer.this);
                    new Thread(heartbeatSender).start();

                    if(listener!=null){
                        listener.onStarted();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    reportError(MulticastPeer.this, DiscoveryListener.error_created_socket);
                }

            }
        }).start();
    }

    /**
     * Before the socket is created it only marks the peer stopped, and the setup thread then closes
     * the socket. Closing it makes a blocked receive throw, so the receiver loop exits once running
     * is false.
     */
    public synchronized void stop() {
        stopped = true;
        if(socket!=null){
            running = false;
            socket.close();
            if(listener!=null){
                listener.onStopped();
            }

        }
    }

}
