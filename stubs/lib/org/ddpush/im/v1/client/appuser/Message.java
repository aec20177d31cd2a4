// Stand-in for DDPush's client Message (org.ddpush.im.v1.client.appuser): one received packet,
// laid out as described in UDPClientBase (21-byte header, then the content).
package org.ddpush.im.v1.client.appuser;

public class Message {
	private final byte[] data;

	Message(byte[] data) {
		this.data = data;
	}

	/** 整个数据包（含包头） */
	public byte[] getData() {
		return data;
	}

	public int getCmd() {
		return data[2] & 0xff;
	}

	/** 包头之后内容的字节数 */
	public int getContentLength() {
		return (data[19] & 0xff) << 8 | (data[20] & 0xff);
	}
}
