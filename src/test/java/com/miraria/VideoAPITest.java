/*
 * Drives VideoAPI in-process against a two-channel VideoPlatformStub process. It calls initCreate
 * on channel 0 and restartCreate on channel 1, then waits for a third request that the test never
 * makes. Each time it checks that NettySocketMgr's file queue yields exactly the served NAL units,
 * in order. NettySocketMgr is a singleton, so the queue carries over between steps, and
 * assertReceived drains it each time.
 */
package com.miraria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miraria.netty.client.NettySocketMgr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VideoAPI against the stand-in platform; surefire gives this class its own JVM. */
class VideoAPITest {
	@TempDir
	Path m_pathDir;

	/**
	 * Each poll drains removeViewBytesFile() until it returns null, adding to one list across
	 * polls. Polling stops once at least the expected count has arrived. Units beyond that count,
	 * if taken in the same drain, fail the size assertion.
	 */
	private static void assertReceived(List<byte[]> _lstExpected, String _sWhat) throws InterruptedException {
		List<byte[]> lstReceived = new ArrayList<>();
		VideoPlatformProcess.waitFor(() -> {
			byte[] byNal;
			while ((byNal = NettySocketMgr.getInstance().removeViewBytesFile()) != null) {
				lstReceived.add(byNal);
			}
			return lstReceived.size() >= _lstExpected.size();
		}, 20000, _sWhat + ": received " + lstReceived.size() + " of " + _lstExpected.size());
		assertEquals(_lstExpected.size(), lstReceived.size(), _sWhat);
		for (int i = 0; i < _lstExpected.size(); i++) {
			assertArrayEquals(_lstExpected.get(i), lstReceived.get(i), _sWhat + " NAL unit " + i);
		}
	}

	@Test
	void initRestartAndReconnect() throws Exception {
		// The 2000-byte unit on channel 0 and the 3500-byte unit on channel 1 both exceed 1400
		// bytes, so each step also covers FU-A reassembly.
		List<byte[]> lstChannel0 = VideoPlatformProcess.nalUnits(3, 10, 4, 2000, 100);
		List<byte[]> lstChannel1 = VideoPlatformProcess.nalUnits(4, 12, 5, 3500);
		try (VideoPlatformProcess oPlatform = VideoPlatformProcess.startPlatform("rdmonitor",
				VideoPlatformProcess.write(m_pathDir.resolve("ch0.h264"), lstChannel0),
				VideoPlatformProcess.write(m_pathDir.resolve("ch1.h264"), lstChannel1))) {
			VideoAPI oVideoAPI = new VideoAPI();
			oVideoAPI.initCreate("127.0.0.1", oPlatform.controlPort(), "rdmonitor", 0);
			assertReceived(lstChannel0, "initCreate channel 0");

			oVideoAPI.restartCreate("127.0.0.1", oPlatform.controlPort(), "rdmonitor", 1);
			assertReceived(lstChannel1, "restartCreate channel 1");
			// Two requests so far, one from each create call.
			assertEquals(2, oPlatform.count("request device rdmonitor"));

			// the stand-in has closed the stream: the watchdog asks again by itself
			VideoPlatformProcess.waitFor(() -> oPlatform.count("request device rdmonitor") == 3, 20000,
					"no reconnect: " + oPlatform.m_lstLine);
			assertReceived(lstChannel1, "reconnect channel 1");
		}
	}
}
