package ru.raldaro.jclazz.decompiler;

/**
 * This interface contains constants for parameter names.
 */
public interface Params {

	/**
	 * Help parameter name.
	 */
	public static final String HELP = "--help";

	/**
	 * File extension parameter name.
	 */
	public static final String EXTENSION = "-ext";

	/**
	 * Line numbers parameter name.
	 */
	public static final String WITH_LINE_NUMBERS = "--ln";
}
