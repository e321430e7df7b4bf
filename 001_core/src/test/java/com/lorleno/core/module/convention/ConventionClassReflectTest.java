/*
 * Checks that ConventionClassReflect finds classes carrying a runtime annotation both in the
 * test's class folder and in a freshly built jar, loads the jar's class by name, and finds none
 * for an annotation no class carries. It also checks that no class file or the jar stays open
 * afterwards, and then runs main. The jar is compiled on the fly, so the test needs a JDK compiler
 * and a Linux /proc.
 */
package com.lorleno.core.module.convention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ConventionClassReflectTest {

	/**
	 * Runtime retention is what lets the scan see the annotation through reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Mark {
	}

	@Mark
	public static class InFolder {
	}

	/**
	 * Compiles a @Mark class that is on no class path and puts it in target/convention-jar/marked.jar. Its random
	 * constants make the deflated entry large enough to be read in several parts.
	 */
	private static void makeJar() throws Exception {
		File src = Files.createTempDirectory("convention").toFile();
		File java = new File(src, "convjar/InJar.java");
		java.getParentFile().mkdirs();
		StringBuilder source = new StringBuilder("package convjar;\n@" + Mark.class.getCanonicalName() + "\npublic class InJar {\n");
		// A fixed seed makes the jar the same on every run.
		Random random = new Random(1);
		for (int k = 0; k < 3; k++) {
			source.append("String s" + k + " = \"");
			// 60000 characters stay below the 65535-byte limit the class-file format sets on one
			// string constant.
			for (int i = 0; i < 60000; i++)
				source.append((char) ('a' + random.nextInt(26)));
			source.append("\";\n");
		}
		Files.write(java.toPath(), (source + "}\n").getBytes(StandardCharsets.UTF_8));
		// Mark's compiled code location is put on the compile class path so that InJar's
		// annotation resolves.
		String classes = new File(Mark.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler returns 0 on success; getSystemJavaCompiler is null without a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", src.getPath(),
				java.getPath()));
		File dir = new File("target/convention-jar");
		dir.mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "marked.jar")));
		jar.putNextEntry(new JarEntry("convjar/InJar.class"));
		jar.write(Files.readAllBytes(new File(src, "convjar/InJar.class").toPath()));
		jar.close();
	}

	@Test
	public void findsAnnotatedClassesInFolderAndJar() throws Exception {
		makeJar();
		IConventionClassReflect reflect = new ConventionClassReflect();
		List<String> names = new ArrayList<String>();
		for (Class<?> c : reflect.getClassForAnnotation(Mark.class))
			names.add(c.getName());
		assertTrue(names.toString(), names.contains(InFolder.class.getName()));
		assertTrue(names.toString(), names.contains("convjar.InJar"));
		assertEquals("convjar.InJar", reflect.forName("convjar.InJar").getName());
		// Test is never placed on a class here, so no class is found for it.
		assertEquals(0, reflect.getClassForAnnotation(Test.class).length);
		// the scanned jar and class files are closed again
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Canonical paths resolve each descriptor link to the file it holds open.
			String open = fd.getCanonicalPath();
			assertFalse(open, open.endsWith(".class") || open.endsWith("marked.jar"));
		}
		ConventionClassReflect.main(new String[0]);
	}
}
