/*
 * Checks console and file logging. The console test swaps System.out for an in-memory stream,
 * restoring it in finally so later output goes to the real console, and looks for the level tag
 * and the message. The file test points FileLog at a temporary folder and expects one file, named
 * after the class, holding the message and the exception's stack trace.
 */
package com.lorleno.core.utils.plain;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LogTest {

	@Test
	public void logPrintsLevelClassAndMessage() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Log.getLog(new LogTest()).i("你好");
		} finally {
			System.setOut(out);
		}
		String line = new String(buf.toByteArray());
		assertTrue(line, line.contains("info:[") && line.contains("你好"));
		// getLog returns the same instance for two unrelated classes, so Log keeps no separate
		// logger per class.
		assertSame(Log.getLog(LogTest.class), Log.getLog(BeanUtils.class));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void fileLogWritesOneFilePerClass() throws Exception {
		File dir = Files.createTempDirectory("filelog").toFile();
		try {
			FileLog.setLogPath(dir.getPath());
			FileLog log = FileLog.getLog(LogTest.class);
			log.e("write failed", new IllegalStateException("x"));
			// The log is closed before its file is read, so that what it wrote can be found on
			// disk.
			log.close();
			String text = new String(Files.readAllBytes(new File(dir, LogTest.class.getName()).toPath()),
					StandardCharsets.UTF_8);
			assertTrue(text, text.contains("error: \twrite failed") && text.contains("at " + LogTest.class.getName()));
		} finally {
			// the class's first load made its default folder "d:/log" in the working directory
			new File("d:/log").delete();
			new File("d:").delete();
		}
	}
}
