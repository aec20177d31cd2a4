// Part of the backend stand-in (see StubServer): the push sender. Speaks the DDPush stand-in's
// UDP packets (stubs/lib/org/ddpush/.../UDPClientBase): it learns each client's address from its
// heartbeats (uid = md5 of the user id) and sends cmd 32 text messages to it.
package stubserver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Push {
	private final DatagramSocket socket;
	private final Map<String, SocketAddress> clients = new ConcurrentHashMap<String, SocketAddress>();

	Push(int port) throws java.io.IOException {
		DatagramSocket s;
		try {
			s = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		} catch (java.net.BindException e) {
			// the port is another server's (two test runs at once): this one pushes from any port
			s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		}
		socket = s;
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					if (p.getLength() >= 19)
						clients.put(hex(Arrays.copyOfRange(buf, 3, 19)), p.getSocketAddress());
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Forgets this user's client address (until its next heartbeat). */
	public void forget(String userId) {
		clients.remove(hex(md5(userId)));
	}

	/** Whether this user's push client has sent a heartbeat. */
	public boolean online(String userId) {
		return clients.containsKey(hex(md5(userId)));
	}

	/** Sends a text push to the user, if their client is known; true when sent. */
	public boolean send(String userId, String text) {
		byte[] uid = md5(userId);
		SocketAddress to = clients.get(hex(uid));
		if (to == null)
			return false;
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		byte[] packet = new byte[21 + content.length];
		packet[0] = 1;
		packet[1] = 1;
		packet[2] = 32;
		System.arraycopy(uid, 0, packet, 3, 16);
		packet[19] = (byte) (content.length >> 8);
		packet[20] = (byte) content.length;
		System.arraycopy(content, 0, packet, 21, content.length);
		try {
			socket.send(new DatagramPacket(packet, packet.length, to));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void stop() {
		socket.close();
	}

	static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
