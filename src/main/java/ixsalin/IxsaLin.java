package ixsalin;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Entry point: loads settings, picks a screen device and runs the editor full-screen. The
 * constructor blocks until the frame stops running.
 */
public class IxsaLin {
	
	private static GraphicsDevice gs;
	private static Window tempFullScreenWindow;
	
    public static void main(String[] args) {
    	String initialFile = null;
    	// Arguments are joined with single spaces into one path, so a name with spaces works
    	// unquoted. For example, the args "my" and "notes.txt" become "my notes.txt". Runs of
    	// spaces collapse to one.
    	if(args.length > 0) {
    		initialFile = args[0];
    		for(int i = 1; i < args.length; i ++) {
    			initialFile = initialFile + " ";
    			initialFile = initialFile + args[i];
    		}
    		System.out.println("Starting IxsaLin with '" + initialFile + "' ...");
    	} else {
    		System.out.println("Starting IxsaLin...");
    	}
    	// Any Throwable is caught so the goodbye message and System.exit always run. System.exit
    	// ends the process even while other threads such as BackupThread are alive. The exit
    	// status is 0 even after an error.
    	try {
    		new IxsaLin(initialFile);
    	} catch (Throwable t) {
    		System.out.println("Unexpected error caught: " + t);
    		System.out.println("Stacktrace: " + StringUtils.convertToString(t));
    	}
    	System.out.println("Thank you for using IxsaLin.  Have a nice " + DayBean.getTimeOfDayAsString() + "!");
        System.exit(0);
    }
    
    public IxsaLin(String initialFile) {

		// set up persistent settings
		Settings.init();
		
		// try to make it look like a native OS program
		if(!Settings.getAsBoolean("suppress.native.look.and.feel", false)) {
			GuiUtils.setNativeLookAndFeel();
		} else {
			System.out.println("Not setting native look & feel.");
		}

		// every 50 runs, show a donation prompt unless it has been suppressed
		try {
			int numberOfExecutions = Integer.parseInt(Settings.get("count.executions", "0"));
			boolean suppressDonationMessage = Settings.getAsBoolean("suppress.donation.message", false);
			// Shown on runs 5, 55, 105 and so on of the stored count. A non-numeric count makes
			// parseInt throw, and the prompt is then skipped.
			if( (!suppressDonationMessage) && ( numberOfExecutions % 50 == 5 )) {
				JOptionPane.showMessageDialog(null, "IxsaLin is donation-ware.  If you find IxsaLin useful, please consider donating via the website:\n www.author-site.example/ixsalin.", "Donation", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			// hardly matters if this goes wrong
		}
		
		JDFrame frame = null;
		BackupThread backupThread = null;
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		// screen.device is an index into getScreenDevices(). A non-numeric or out-of-range value
		// falls back to the default device.
		String deviceString = Settings.get("screen.device");
		if(deviceString == null) {
			gs = ge.getDefaultScreenDevice();
		} else {
			try {
				int index = Integer.parseInt(deviceString);
				gs = ge.getScreenDevices()[index];
			} catch (Exception ex) {
				System.err.println("Failed to switch to device [" + deviceString + "] - using default.");
				gs = ge.getDefaultScreenDevice();
			}
		}
		
    	boolean forceFullScreen = Settings.getAsBoolean("force.full.screen", false);
		
    	// force.full.screen skips the support check. Without support and without force, the
    	// constructor returns here and the editor never opens.
    	if(!gs.isFullScreenSupported() && !forceFullScreen) {
    		System.out.println("Full-screen mode not supported.  Please consider upgrading your version of Java, or using IxsaLin on a device that supports full-screen mode.");
    	} else {
    		
    		try {
    			// don't try to load the last open file if the user has specified one on the command-line
    			if(initialFile != null) {
    				Settings.set("last.open.file", null);
    			}
    			
	        	// initialise the frame and the backup thread
    			frame = new JDFrame();
    			backupThread = new BackupThread(frame);
			
	        	// if the user has specified a file to open on the command-line, open it
	        	if(initialFile != null) {
	        		File f = new File(initialFile);
	        		boolean created=false;
	        		// A missing file is created empty first, and created tells loadFile that it is
	        		// new.
	        		if(!f.exists()) {
	        			f.createNewFile();
	        			created=true;
	        		}
	        		frame.loadFile(f, created);
	        	}
			
	        	// switch into full screen mode
    			gs.setFullScreenWindow(frame);
	        	
	        	// The display mode is read after entering full-screen, so the sizes are those of
	        	// the device in use.
	        	DisplayMode dm = gs.getDisplayMode();

    			int screenWidth = dm.getWidth();
	        	int screenHeight = dm.getHeight();
	        	
        		frame.adjustMarginsAndFontSizeForDisplaySize(screenWidth, screenHeight);
        		
        		frame.setVisible(true);
        		frame.initFocus();
        		moveMouseAway();

    		}
    		catch(Exception e) {
    			System.err.println("Exception: " + e);
    			e.printStackTrace(System.err);
    			// On failure, full-screen is left so the desktop is usable again. The polling loop
    			// below still runs.
    			gs.setFullScreenWindow(null);
    		}
        	
    		

            System.out.println("IxsaLin started running at " + new Date());

            // Polls once a second on the main thread until the frame reports it has stopped.
            while(frame.isRunning()) {
            
            	try {
            		Thread.sleep(1000);
            	} catch(InterruptedException e) {

            	}
            }
            
            // halt only sets a flag and does not wait for the backup thread to finish.
            backupThread.halt();
            gs.setFullScreenWindow(null);
        }
    }
    
    /**
     * Hides and remembers the full-screen window. switchBackToFullScreen relies on that remembered
     * window, so it must only be called after this.
     */
    public static void tempSwitchOutOfFullScreen() {
    	tempFullScreenWindow = gs.getFullScreenWindow();
    	tempFullScreenWindow.setVisible(false);
    	gs.setFullScreenWindow(null);
    }
    
    public static void switchBackToFullScreen() {
    	// undo the minimise that goes with switching out
    	((Frame) tempFullScreenWindow).setState(Frame.NORMAL);
    	tempFullScreenWindow.setVisible(true);
    	gs.setFullScreenWindow(tempFullScreenWindow);
    }
    
    /** move the mouse to the centre of the screen */
    public static void moveMouseCentre() {
    	Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    	try {
    		Robot r = new Robot();
    		// For example, a 1280x800 screen puts the pointer at (640, 400).
    		r.mouseMove(size.width / 2, size.height / 2);
    	} catch (AWTException ex) {
    		// oh well, nothing for it, let's carry on!
    	}
    }
    
    /** move the mouse to the right-hand edge of the screen, out of the way */
    public static void moveMouseAway() {
    	Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    	try {
    		Robot r = new Robot();
    		// x equal to the screen width is the right edge, and y is 100 px below centre. For
    		// example, 1280x800 gives (1280, 500).
    		r.mouseMove(size.width, size.height / 2 + 100);
    	} catch (AWTException ex) {
    		// oh well, nothing for it, let's carry on!
    	}
    }

}
