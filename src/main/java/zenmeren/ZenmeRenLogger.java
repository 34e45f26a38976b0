package zenmeren;

public class ZenmeRenLogger {
	private static boolean logging = false;

	static {
		// Logging is on only if the ZENMEREN_LOG property is exactly "true". The property is read
		// once, when the class loads, so later changes to it have no effect.
		if ("true".equals(System.getProperty("ZENMEREN_LOG")))
			logging = true;
		if ("false".equals(System.getProperty("ZENMEREN_LOG")))
			logging = false;
	}

	/**
	 * Synchronized method to print something on the stdout.
	 * 
	 * @param msg
	 *            Something that should be printed out.
	 */
	public static synchronized void logMessage(String msg) {
		// Every message gets the "ZENMEREN: " prefix; PDUs are printed without it.
		logZenmeRenData("ZENMEREN: " + msg);
	}

	/**
	 * Synchronized method to print out a MarbenXPDU to the stdout.
	 * 
	 * @param pdu
	 *            The MarbenXPDU which should be printed out.
	 */
	public static synchronized void logPdu(MarbenXPDU pdu) {
		logZenmeRenData(pdu.toString());
	}

	/**
	 * Prints the given data to stdout if logging is enabled.
	 * 
	 * @param data
	 *            a <code>String</code> value
	 */
	public static void logZenmeRenData(String data) {
		if (logging) {
			System.out.println(data);
		}
	}

}
