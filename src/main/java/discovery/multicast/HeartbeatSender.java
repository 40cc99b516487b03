/*
 * Loops while the peer runs and, every five seconds, multicasts "<serviceName>_Client" to the
 * group. It sends only when no server is known or when pruneExpired reports one unseen for over 40
 * seconds.
 */
package discovery.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

class HeartbeatSender implements Runnable{

   final MulticastPeer peer;
   HeartbeatSender(MulticastPeer peer){
        this.peer = peer;
   }

    @Override
    public void run() {
        while (peer.running){
            // pruneExpired runs first on every pass, so stale entries are dropped and reported
            // removed even when nothing is sent.
            if(MulticastPeer.pruneExpired(peer)||peer.lastSeen.isEmpty()){
                String msg = peer.serviceName+"_Client";
                byte[] buffer = msg.getBytes();
                try {
                    DatagramPacket heart = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(peer.groupAddress),peer.port);
                    peer.socket.send(heart);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
