package ru.welnovex.connect.xray;

/**
 * Implemented by callers and passed to setLogger to receive messages.
 */
public interface Logger {
	void log(String message);
}
