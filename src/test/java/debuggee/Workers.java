package debuggee;

/**
 * Debuggee with a worker thread in its own group; the worker gives up after twenty seconds.
 */
public class Workers implements Runnable {
	public static void main(String[] args) throws Exception {
		ThreadGroup pool = new ThreadGroup("pool");
		Thread worker = new Thread(pool, new Workers(), "worker");
		worker.start();
		Thread.sleep(100);
		worker.join(); // MARK:join
		System.out.println("joined");
	}

	public void run() {
		for (int i = 0; i < 200; i++) {
			try {
				Thread.sleep(100); // MARK:work
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
