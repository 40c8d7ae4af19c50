/*
 * Forces a garbage collection on each logMemoryUsage call. In verbose mode it also reports the
 * free memory before and after, the bytes freed and the lowest pre-collection figure seen, and
 * flags a gain of 150 KB or more.
 */
package unnamed;

public class MemoryMonitor {

	
	private static MainMidlet logger = null;
	private static boolean verbose = false;
	private static long lowestFree = -1L;

	public static void init(MainMidlet midlet, boolean verboseMode) {
		logger = midlet;
		verbose = verboseMode;
		logMemoryUsage();
	}

	public static void logMemoryUsage() {
		if (verbose) {
			long before = Runtime.getRuntime().freeMemory();
			System.gc();
			long after = Runtime.getRuntime().freeMemory();
			long diff = after - before;
			// lowestFree starts at -1, so the first reading always becomes the minimum.
			if ((before < lowestFree) || (lowestFree < 0)) {
				lowestFree = before;
			}
			StringBuffer buf = new StringBuffer();
			buf.append("Had "+(before / 1024L)); buf.append(" KB + "); buf.append(diff); buf.append(" bytes = "+(after / 1024L)+" KB free"); 
			buf.append(". Lowest: "); buf.append(lowestFree / 1024L); buf.append(" Kbytes");
			if (diff >= 150 * 1024) {
				buf.append(" === HEAVY UNLOAD");
			}
			// Verbose mode needs init with a non-null logger.
			logger.logClassMessage(MemoryMonitor.class, buf.toString());
		} else {
			System.gc();
		}

	}

}
