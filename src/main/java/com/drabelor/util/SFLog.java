/*
 * Gives static logging entry points at five levels under a fixed tag. At every level, the
 * message-only and format overloads have empty bodies and discard their arguments. The overloads
 * that take a Throwable send the message to the Crashlytics log and then report the error to
 * Crashlytics.
 */
package com.drabelor.util;

import com.crashlytics.android.Crashlytics;

public class SFLog {
	public static final String TAG = "BankApp";

	private SFLog() {
	}

	public static void v(String message) {
	}

	public static void v(String format, Object... args) {
	}

	/**
	 * The message is logged before the exception is reported, so it comes first in Crashlytics'
	 * record.
	 */
	public static void v(String message, Throwable error) {
		Crashlytics.log(message);
		Crashlytics.logException(error);
	}

	public static void d(String message) {
	}

	public static void d(String format, Object... args) {
	}

	public static void d(String message, Throwable error) {
		Crashlytics.log(message);
		Crashlytics.logException(error);
	}

	public static void i(String message) {
	}

	public static void i(String format, Object... args) {
	}

	public static void i(String message, Throwable error) {
		Crashlytics.log(message);
		Crashlytics.logException(error);
	}

	public static void w(String message) {
	}

	public static void w(String format, Object... args) {
	}

	public static void w(String message, Throwable error) {
		Crashlytics.log(message);
		Crashlytics.logException(error);
	}

	public static void e(String message) {
	}

	public static void e(String format, Object... args) {
	}

	public static void e(String message, Throwable error) {
		Crashlytics.log(message);
		Crashlytics.logException(error);
	}
}
