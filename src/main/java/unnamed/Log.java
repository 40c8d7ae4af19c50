/*
 * Sends messages to the midlet logger when one is set, and otherwise to standard error. There
 * logError also prints the stack trace, or notes that no throwable was given.
 */
package unnamed;

public class Log {
	private static StringBuffer buffer = null;
	private static MainMidlet logger;

	public static void log(String message) {
		if (logger != null) {
			logger.logInfo(message);
		} else {
			System.err.println(message);
		}
	}

	public static void logError(String message, Throwable t) {
		if (t != null) {
			if (logger != null) {
				logger.logFailure("", message, t);
			} else {
				System.err.println(message + "; " + t + "; " + t.getMessage());
				t.printStackTrace();
			}
		} else {
			if (logger != null) {
				logger.printError(message + "; (no exception)");
			} else {
				System.err.println(message + "; (no exception)");
			}
		}
	}

	public static void reset() {
		buffer = null;
	}
	
}
