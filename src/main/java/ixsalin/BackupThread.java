package ixsalin;

/**
 * 
 * 
 * Periodically saves a backup of the file being edited, so that the
 * user is not caught out if Java crashes or their computer crashes.
 * 
 */
public class BackupThread extends Thread {

	/** how long between backups, in ms */
	private final static long SAVE_EVERY = 1000 * 60 * 5;
	
	private boolean running = false;
	private volatile boolean halting = false;
	private JDFrame frame;
	

	public BackupThread(JDFrame frame) {
		this.frame = frame;
		// The thread starts itself, so the frame must be able to save a backup once the first
		// period elapses.
		start();
	}
	
	/**
	 * Each pass sleeps, then saves. A halt during the sleep still leads to one final saveBackup
	 * before the loop ends.
	 */
	public void run() {
		running = true;
		while(running) {
			// sleep for n minutes, checking every 250 ms to see if we should die yet
			safeSleep(SAVE_EVERY);
			saveBackup();
			if(halting) {
				running = false;
			}
		}
		running = false;
	}
	
	
	/** like sleep, but will pay attention to halting to avoid unnecessary waits when quitting */
	private void safeSleep(long ms) {
		long remaining = ms;
		// Sleeps in 250 ms steps so halt takes effect within about a quarter second. Five minutes
		// is 1200 steps.
		while(remaining > 0) {
			try {
				Thread.sleep(250);
			}
			catch(InterruptedException ex) {
				// should not happen
			}
			remaining -= 250;
			if(halting) {
				remaining = 0;
			}
		}
	}
	
	/** setting this causes the thread to stop processing */
	public void halt() {
		halting = true;
	}
	

	private void saveBackup() {
		frame.saveBackup();
	}


}
