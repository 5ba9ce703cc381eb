package debuggee;

/**
 * Debuggee the tests attach to; it loops for a minute.
 */
public class Looper {
	public static void main(String[] args) throws Exception {
		System.out.println("looping");
		for (int i = 0; i < 600; i++) {
			Thread.sleep(100); // MARK:loop
		}
	}
}
