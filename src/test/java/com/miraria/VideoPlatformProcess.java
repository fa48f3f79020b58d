/*
 * Wraps a child process for tests. It merges stderr into stdout and collects every output line on
 * a daemon thread, and tests poll those lines through count and controlPort while the process
 * runs. Static helpers build deterministic NAL-unit data, write it as an Annex-B file, launch
 * VideoPlatformStub through the source launcher and poll a condition against a deadline. close()
 * kills the process, so try-with-resources ends every child even when an assertion fails.
 */
package com.miraria;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs a process (the stand-in platform or the program) and keeps its output lines. */
final class VideoPlatformProcess implements AutoCloseable {
	/**
	 * The java binary of the JDK running the tests, so children use the same Java.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	final Process m_process;
	/**
	 * The reader thread appends while test threads iterate in controlPort, count and string
	 * concatenation. CopyOnWriteArrayList iteration works on a snapshot and never throws
	 * ConcurrentModificationException.
	 */
	final List<String> m_lstLine = new CopyOnWriteArrayList<>();

	VideoPlatformProcess(Path _pathDir, String... _asCommand) throws IOException {
		// Error output goes through the same reader, so its lines can be counted too. Reading the
		// pipe continuously keeps the child from blocking on a full output buffer.
		m_process = new ProcessBuilder(_asCommand).directory(_pathDir.toFile()).redirectErrorStream(true).start();
		Thread oReader = new Thread(() -> {
			try (BufferedReader oIn = new BufferedReader(new InputStreamReader(m_process.getInputStream()))) {
				for (String sLine; (sLine = oIn.readLine()) != null;) {
					m_lstLine.add(sLine);
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread, so a readLine still blocked on a live child cannot keep the test JVM
		// running. An IOException after the kill just ends the loop.
		oReader.setDaemon(true);
		oReader.start();
	}

	/** The stand-in serving the device, one file a channel; returns once it listens. */
	static VideoPlatformProcess startPlatform(String _sDeviceId, Path... _apathChannel) throws Exception {
		// Ports "0" and "0" let the OS pick free ports. The script path resolves against the
		// current directory, and the channel files are passed as given.
		List<String> lstCommand = new ArrayList<>(List.of(JAVA, Path.of("stubs/VideoPlatformStub.java").toAbsolutePath().toString(), "0", "0", _sDeviceId));
		for (Path pathChannel : _apathChannel) {
			lstCommand.add(pathChannel.toString());
		}
		VideoPlatformProcess oPlatform = new VideoPlatformProcess(Path.of("."), lstCommand.toArray(new String[0]));
		// The platform prints its ports only after both sockets are bound, so once this returns
		// clients can connect without racing its startup.
		waitFor(() -> oPlatform.controlPort() > 0, 30000, "stand-in did not start: " + oPlatform.m_lstLine);
		return oPlatform;
	}

	int controlPort() {
		for (String sLine : m_lstLine) {
			if (sLine.contains("control port ")) {
				// Takes the digits after "control port ": a line "[VideoPlatformStub] control port
				// 40123 media port 40124 ..." gives 40123. The method returns 0 until such a line
				// appears.
				return Integer.parseInt(sLine.replaceAll(".*control port (\\d+).*", "$1"));
			}
		}
		return 0;
	}

	long count(String _sText) {
		// Counts lines that contain the text, not occurrences within a line.
		return m_lstLine.stream().filter(s -> s.contains(_sText)).count();
	}

	/** Annex-B NAL units with 00 00 00 01, NRI 3 headers, no zero bytes inside. */
	static List<byte[]> nalUnits(long _lSeed, int... _aiLength) {
		// A fixed seed gives the same bytes on every run, and each test passes its own seed.
		Random oRandom = new Random(_lSeed);
		int[] aiHeader = { 0x67, 0x68, 0x65, 0x61 };
		List<byte[]> lstNal = new ArrayList<>();
		for (int i = 0; i < _aiLength.length; i++) {
			// Five extra bytes: indices 0 to 3 hold the 00 00 00 01 start code and index 4 the
			// header, so a length of 10 gives a 15-byte array.
			byte[] abyNal = new byte[5 + _aiLength[i]];
			abyNal[3] = 1;
			// Units 0, 1 and 2 get 0x67, 0x68 and 0x65, and every later unit gets 0x61. The low
			// five bits give NAL types 7, 8, 5 and 1.
			abyNal[4] = (byte) aiHeader[Math.min(i, aiHeader.length - 1)];
			for (int j = 5; j < abyNal.length; j++) {
				// Values run from 1 to 255 and never 0, so no start code can appear inside a unit,
				// and splitting the stream cuts exactly at unit boundaries.
				abyNal[j] = (byte) (1 + oRandom.nextInt(255));
			}
			lstNal.add(abyNal);
		}
		return lstNal;
	}

	static Path write(Path _pathFile, List<byte[]> _lstNal) throws IOException {
		ByteArrayOutputStream baosStream = new ByteArrayOutputStream();
		_lstNal.forEach(baosStream::writeBytes);
		return Files.write(_pathFile, baosStream.toByteArray());
	}

	/**
	 * The message is built by the caller before waiting starts, so output lists inside it show the
	 * lines as of the call, not as of the timeout. The condition is always evaluated at least once
	 * before the deadline is checked.
	 */
	static void waitFor(BooleanSupplier _oCondition, long _lMillis, String _sMessage) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + _lMillis;
		while (!_oCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError(_sMessage);
			}
			Thread.sleep(50);
		}
	}

	@Override
	public void close() {
		// destroyForcibly does not wait for the process to exit.
		m_process.destroyForcibly();
	}
}
