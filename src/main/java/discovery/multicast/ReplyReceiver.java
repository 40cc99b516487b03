/*
 * Reads datagrams on the peer's socket while it runs and turns server replies into lastSeen times
 * and onServerFound calls, which the heartbeat thread's pruning later expires.
 */
package discovery.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

class ReplyReceiver implements Runnable{
    final MulticastPeer owner;
    final InetAddress group;
    ReplyReceiver(MulticastPeer owner,InetAddress group){
        this.owner = owner;
        this.group = group;
    }

    @Override
    public void run() {
        // One buffer and packet are reused for every receive, and getLength gives each message's
        // size.
        byte[] buf = new byte[1024];
        final DatagramPacket recv = new DatagramPacket(buf, buf.length,group, owner.port);
        while (owner.running){
            if(owner.socket!=null){
                try {
                    owner.socket.receive(recv);
                    String msg = new String(buf, 0, recv.getLength());
                    // A reply must contain both the service name and "_Server", anywhere in its
                    // text.
                    if(msg.contains(owner.serviceName)&&msg.contains("_Server")){
                        String serverIp = recv.getAddress().getHostAddress();
                        // The text must also contain the dotted address the packet came from;
                        // otherwise it is only logged.
                        if(msg.contains(serverIp)){
                            if(owner.listener!=null) {
                                // The last-seen time is refreshed only when a listener exists.
                                owner.lastSeen.put(serverIp,System.currentTimeMillis());
                                // Text after the first ';' is split on ';', so "x;printer;laser"
                                // gives name "printer" and type "laser"; with no ';' indexOf is -1
                                // and the whole message becomes the name.
                                String serverInfo = msg.substring(msg.indexOf(";")+1);
                                String[] infos = serverInfo.split(";");
                                String name = infos[0];
                                String type = infos.length>1? infos[1] : "";
                                owner.listener.onServerFound(serverIp,name,type);
                            }
                        }else{
                            System.out.println("xyz-client, ip is wrong, serverIp = "+serverIp+", msg = "+msg);
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
