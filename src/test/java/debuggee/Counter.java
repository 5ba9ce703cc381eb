package debuggee;

/**
 * Debuggee for the tests, which find its lines by the MARK comments.
 */
public class Counter extends Base implements Runnable {
	static int total = 5;
	int count;
	String name = "counter";
	boolean flag = true;
	Object nothing;
	int[] values = {3, 4, 5};

	public static void main(String[] args) {
		Counter c = new Counter();
		int first = args.length > 0 ? Integer.parseInt(args[0]) : 1; // MARK:main
		String prop = System.getProperty("counter.prop");
		c.count = c.sum(first); // MARK:call
		System.out.println("sum " + c.count + " " + prop); // MARK:print
		try {
			c.fail();
		} catch (IllegalStateException e) {
			System.out.println("caught " + e.getMessage()); // MARK:caught
		}
		c.run();
		System.out.println("done"); // MARK:done
	}

	int sum(int n) {
		int result = n; // MARK:sum
		for (int i = 0; i < values.length; i++) {
			result += values[i]; // MARK:loop
		}
		return result; // MARK:return
	}

	void fail() {
		throw new IllegalStateException("boom"); // MARK:throw
	}

	public void run() {
		total += count; // MARK:run
	}
}

class Base {
	protected int baseValue = 7;
}
