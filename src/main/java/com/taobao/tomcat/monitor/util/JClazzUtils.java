/*
 * Produces Java source text for a class, taken either from an entry inside a jar or from a
 * standalone class file, by writing a source file under the user's home directory and reading it
 * back as a string. If any step fails, the caller gets the stack trace text instead of source.
 */
package com.taobao.tomcat.monitor.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import ru.raldaro.jclazz.decompiler.ClassDecompiler;
import ru.raldaro.jclazz.decompiler.Utils;

public class JClazzUtils {
	/**
	 * Parsed once when the class loads and shared by both methods, so every generated file goes
	 * under pandora/.tmp in the user's home.
	 */
	private static Map<?, ?> params = Utils.parseArguments(new String[] { "-out=" + System.getProperty("user.home") + "/pandora/.tmp" });

	public static String decompiler(String jarFile, String classEntry) {
		try {
			byte[] bytes = XUtils.readFromJarFile(jarFile, classEntry);
			InputStream is = new ByteArrayInputStream(bytes);
			// The label joins jar and entry with "!/", for example app.jar!/a/B.class, while the
			// bytes come from the in-memory stream.
			String sourceFile = ClassDecompiler.generateJavaFile(jarFile + "!/" + classEntry, is, null, params);
			return XUtils.readRegularFile(sourceFile);
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new StringPrintWriter(sw));
			return sw.toString();
		}
	}

	public static String decompiler(String classFile) {
		try {
			String sourceFile = ClassDecompiler.generateJavaFile(classFile, params);
			return XUtils.readRegularFile(sourceFile);
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new StringPrintWriter(sw));
			return sw.toString();
		}
	}

	/**
	 * Autoflush is on and close does nothing, so the backing StringWriter can still be read after
	 * the trace is printed.
	 */
	static class StringPrintWriter extends PrintWriter {
		public StringPrintWriter(StringWriter sw) {
			super(sw, true);
		}

		@Override
		public void close() {
		}
	}
}
