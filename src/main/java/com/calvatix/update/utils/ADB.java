package com.calvatix.update.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Installs through adb on the local device from any thread; unlike a CalvatixSession it needs no
 * Looper, and it returns once adb has finished.
 */
public class ADB {

	public static void install(String path) {
		run("adb", "connect", "127.0.0.1");
		run("adb", "-s", "127.0.0.1:5555", "install", "-r", path);
	}

	private static void run(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];
			// Output is drained so the process cannot stall on a full pipe before waitFor.
			while (in.read(buffer) > 0) {
			}
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
