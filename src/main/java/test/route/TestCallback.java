package test.route;

import com.prirotor.network.server.packet.Packet;
import com.prirotor.server.route.client.RouteCallback;

import java.util.List;

/**
 * Buckets each response's round-trip time into fixed latency bins for ResultManager.
 */
public class TestCallback extends RouteCallback {

	/**
	 * Set at construction, which happens right before the send.
	 */
	private long sendTime = System.currentTimeMillis();

	@Override
	public void onCalled(boolean result, List<Packet> responseList) {
		if (!result) {
			// Failures are counted under 4001, away from every latency bin.
			ResultManager.add(4001);
			return;
		}
		long t = System.currentTimeMillis() - sendTime;
		// t rounds up to the next bin edge, for example 7 becomes 10 and 150 becomes 101.
		if (t <= 1) {
			t = 1;
		} else if (t <= 2) {
			t = 2;
		} else if (t <= 3) {
			t = 3;
		} else if (t <= 4) {
			t = 4;
		} else if (t <= 5) {
			t = 5;
		} else if (t <= 10) {
			t = 10;
		} else if (t <= 15) {
			t = 15;
		} else if (t <= 20) {
			t = 20;
		} else if (t <= 30) {
			t = 30;
		} else if (t <= 40) {
			t = 40;
		} else if (t <= 60) {
			t = 60;
		} else if (t <= 80) {
			t = 80;
		} else if (t <= 100) {
			t = 100;
		} else {
			t = 101;
		}
		ResultManager.add(t);
	}
}
