/*
 * End-to-end tests that start VideoPlatformStub and the ClientConnectionTest main class as
 * separate JVMs in a temporary directory. They judge the program only by the video.h264 it writes
 * there and by both processes' output lines. One test expects the file to equal the served channel
 * byte for byte. The other serves a device id the program does not ask for, so the reply carries
 * errorInfo and the file must stay empty.
 */
package com.miraria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program, started as a process against the stand-in platform. */
class ClientConnectionTestTest {
	@TempDir
	Path m_pathDir;

	private VideoPlatformProcess startProgram(int _iControlPort) throws Exception {
		// The child gets the test JVM's classpath so the program's classes resolve. Its working
		// directory is m_pathDir, so video.h264 is written there.
		return new VideoPlatformProcess(m_pathDir, VideoPlatformProcess.JAVA, "-cp", System.getProperty("java.class.path"),
				"com.miraria.ClientConnectionTest", "127.0.0.1", String.valueOf(_iControlPort));
	}

	@Test
	void savesTheServedStream() throws Exception {
		// Unit lengths 10, 4, 3000 and 200. The 3000-byte unit is longer than the 1400-byte RTP
		// payload limit of VideoPlatformStub, so it travels as FU-A fragments and the client must
		// reassemble it.
		Path pathChannel0 = VideoPlatformProcess.write(m_pathDir.resolve("ch0.h264"), VideoPlatformProcess.nalUnits(1, 10, 4, 3000, 200));
		byte[] abyServed = Files.readAllBytes(pathChannel0);
		Path pathVideo = m_pathDir.resolve("video.h264");
		try (VideoPlatformProcess oPlatform = VideoPlatformProcess.startPlatform("rdmonitor", pathChannel0);
				VideoPlatformProcess oProgram = startProgram(oPlatform.controlPort())) {
			// Polling is needed because the file grows while the program runs. A read that throws,
			// for example before the file exists, counts as not yet matched.
			VideoPlatformProcess.waitFor(() -> {
				try {
					return Files.exists(pathVideo) && Arrays.equals(abyServed, Files.readAllBytes(pathVideo));
				} catch (Exception e) {
					return false;
				}
			}, 20000, "video.h264 is not the served stream; program: " + oProgram.m_lstLine + " stand-in: " + oPlatform.m_lstLine);
			assertArrayEquals(abyServed, Files.readAllBytes(pathVideo));
		}
	}

	@Test
	void refusedRequestSavesNothing() throws Exception {
		Path pathChannel0 = VideoPlatformProcess.write(m_pathDir.resolve("ch0.h264"), VideoPlatformProcess.nalUnits(2, 10, 4, 500));
		try (VideoPlatformProcess oPlatform = VideoPlatformProcess.startPlatform("otherdevice", pathChannel0);
				VideoPlatformProcess oProgram = startProgram(oPlatform.controlPort())) {
			VideoPlatformProcess.waitFor(() -> oProgram.count("received errorInfo") > 0, 20000,
					"no errorInfo; program: " + oProgram.m_lstLine + " stand-in: " + oPlatform.m_lstLine);
			// The extra 500 ms lets any late video write reach the file before the size is
			// checked. Exactly one errorInfo line shows that only one request reached the platform
			// by then.
			Thread.sleep(500);
			assertEquals(1, oPlatform.count("errorInfo="));
			// Files.size throws if the file is missing, so this asserts that the file was created
			// and is empty.
			assertEquals(0, Files.size(m_pathDir.resolve("video.h264")));
		}
	}
}
