// Stand-in for DDPush's UDPClientBase (org.ddpush.im.v1.client.appuser): a UDP client that sends
// heartbeats to the push server and hands every packet it receives to onPushMessage.
//
// Packet format (both directions), big-endian:
//   offset 0      1 byte   version (1)
//   offset 1      1 byte   appId
//   offset 2      1 byte   cmd: 0 = heartbeat (client -> server, no content),
//                               32 = text push (server -> client, UTF-8 content)
//   offset 3     16 bytes  uid (client's user id, e.g. md5 of the user name)
//   offset 19     2 bytes  content length (unsigned)
//   offset 21     n bytes  content
// The server learns the client's address from its heartbeats and sends pushes there.
package org.ddpush.im.v1.client.appuser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public abstract class UDPClientBase {
	private static final int HEADER_LENGTH = 21;
	private static final int CMD_HEARTBEAT = 0;

	private final int appId;
	private final byte[] uid;
	private final InetSocketAddress server;
	private final DatagramSocket socket;
	private int heartbeatInterval = 50;
	private volatile boolean running;
	private volatile long sentPackets, receivedPackets;
	private Thread heartbeat;

	/** clientVer is not sent */
	public UDPClientBase(int appId, int clientVer, byte[] uid, String serverIp, int serverPort) throws Exception {
		this.appId = appId;
		this.uid = uid;
		this.server = new InetSocketAddress(serverIp, serverPort);
		this.socket = new DatagramSocket();
	}

	public abstract boolean hasNetworkConnection();

	/** 每次心跳发出后调用，可释放唤醒锁 */
	public abstract void trySystemSleep();

	public abstract void onPushMessage(Message message);

	/** 心跳间隔（秒） */
	public void setHeartbeatInterval(int seconds) {
		heartbeatInterval = seconds;
	}

	public long getSentPackets() {
		return sentPackets;
	}

	public long getReceivedPackets() {
		return receivedPackets;
	}

	public void start() {
		running = true;
		Thread receiver = new Thread("ddpush-receive") {
			@Override
			public void run() {
				byte[] buf = new byte[HEADER_LENGTH + 65535];
				while (running) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
					} catch (Exception e) {
						break;
					}
					if (packet.getLength() < HEADER_LENGTH) {
						continue;
					}
					receivedPackets++;
					byte[] data = new byte[packet.getLength()];
					System.arraycopy(buf, 0, data, 0, data.length);
					try {
						onPushMessage(new Message(data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		heartbeat = new Thread("ddpush-heartbeat") {
			@Override
			public void run() {
				while (running) {
					if (hasNetworkConnection()) {
						try {
							sendHeartbeat();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					trySystemSleep();
					try {
						Thread.sleep(heartbeatInterval * 1000L);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		receiver.setDaemon(true);
		heartbeat.setDaemon(true);
		receiver.start();
		heartbeat.start();
	}

	private void sendHeartbeat() throws Exception {
		byte[] data = new byte[HEADER_LENGTH];
		data[0] = 1;
		data[1] = (byte) appId;
		data[2] = CMD_HEARTBEAT;
		System.arraycopy(uid, 0, data, 3, 16);
		socket.send(new DatagramPacket(data, data.length, server));
		sentPackets++;
	}

	public void stop() {
		running = false;
		socket.close();
		if (heartbeat != null) {
			heartbeat.interrupt();
		}
	}
}
