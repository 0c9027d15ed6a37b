package test.route;

import com.prirotor.network.server.buffer.NewByteBuffer;
import com.prirotor.server.route.client.RouteRequest;

/**
 * Test route request whose body is 256 bytes.
 */
public class TestPacket extends RouteRequest {

	public static byte[] b = new byte[256];

	@Override
	public String defaultServerKey() {
		return null;
	}

	@Override
	public void writeToBuffer0(NewByteBuffer buffer) {
		buffer.writeBytes(b);
	}

	@Override
	public void readFromBuffer0(NewByteBuffer buffer) {
		// Reads exactly the 256 bytes that writeToBuffer0 writes and drops them, which keeps the
		// buffer aligned.
		buffer.getBuff().readBytes(new byte[256]);
	}

	@Override
	public short getType() {
		return 26505;
	}

	@Override
	public void execPacket() {
		// The receiving side answers every request straight away.
		response();
	}

}
