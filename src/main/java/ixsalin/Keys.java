package ixsalin;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * The key map: which key gives which command in which key mode. The modes are 0 editing, 1 quit
 * Y/N question, 2 save Y/N question, 3 help screen, 4 settings screen, 5 new-file Y/N question,
 * 6 colour chooser, 7 font chooser and 8 margin chooser. Modes 1, 2, 5, 6, 7 and 8 have no
 * commands: JDFrame reads their keys raw.
 */
public class Keys {

	/** key mode, key (as KeyStroke.getKeyStroke reads it), command, the key's name for a reader */
	private static final String[][] KEY_MAP = {
		{"0", "F1", "open file", "F1"},
		{"0", "F2", "save file", "F2"},
		{"0", "F3", "save file as", "F3"},
		{"0", "F4", "new file", "F4"},
		{"0", "F5", "show help screen", "F5"},
		{"0", "ctrl H", "show help screen", "Ctrl-H"},
		{"0", "meta shift SLASH", "show help screen", "Command-?"},
		{"0", "F6", "show settings screen", "F6"},
		{"0", "F7", "find", "F7"},
		{"0", "F8", "find next", "F8"},
		{"0", "ctrl D", "find next", "Ctrl-D"},
		{"0", "meta D", "find next", "Command-D"},
		{"0", "F9", "insert timestamp", "F9"},
		{"0", "F10", "line and word count", "F10"},
		{"0", "F11", "switch out of fullscreen mode", "F11"},
		{"0", "F12", "reset margins and font", "F12"},
		{"0", "ctrl R", "reapply margins", "Ctrl-R"},
		{"0", "ctrl Q", "quit", "Ctrl-Q"},
		{"0", "ctrl Z", "undo", "Ctrl-Z"},
		{"0", "ctrl Y", "redo", "Ctrl-Y"},
		{"0", "ctrl W", "delete word", "Ctrl-W"},
		{"3", "ESCAPE", "exit help screen", "Escape"},
		{"3", "F6", "switch from help to settings screen", "F6"},
		{"4", "ESCAPE", "exit settings screen", "Escape"},
		{"4", "F", "set foreground colour", "F"},
		{"4", "B", "set background colour", "B"},
		{"4", "C", "set caret colour", "C"},
		{"4", "T", "set selection text colour", "T"},
		{"4", "S", "set selection background colour", "S"},
		{"4", "K", "toggle caret thickness", "K"},
		{"4", "D", "toggle colour chooser mode", "D"},
		{"4", "MINUS", "decrease font size", "-"},
		{"4", "shift EQUALS", "increase font size", "+"},
		{"4", "N", "change font", "N"},
		{"4", "R", "restore colour defaults", "R"},
		{"4", "A", "toggle antialiasing", "A"},
		{"4", "U", "toggle autobackup", "U"},
		{"4", "L", "change line endings", "L"},
		{"4", "H", "toggle command reminder", "H"},
		{"4", "M", "change margins", "M"},
		{"4", "I", "dump debug info", "I"},
	};

	private static Keys instance;

	private static int currentKeyMode = 0;

	/** "mode key" to command */
	private final Map<String, String> commands = new HashMap<String, String>();

	/** command to the name of its first key */
	private final Map<String, String> keyNames = new LinkedHashMap<String, String>();

	private Keys() {
		for (String[] row : KEY_MAP) {
			commands.put(row[0] + " " + KeyStroke.getKeyStroke(row[1]), row[2]);
			if (!keyNames.containsKey(row[2])) {
				keyNames.put(row[2], row[3]);
			}
		}
	}

	public static synchronized Keys getInstance() {
		if (instance == null) {
			instance = new Keys();
		}
		return instance;
	}

	/** the command bound to this key in the current key mode, or null */
	public static String keyEventToCommand(KeyEvent e) {
		return getInstance().commands.get(currentKeyMode + " " + KeyStroke.getKeyStrokeForEvent(e));
	}

	public static String getEnglishKeyStringForCommand(String command) {
		return getInstance().keyNames.get(command);
	}

	public static int getCurrentKeyMode() {
		return currentKeyMode;
	}

	public static void setCurrentKeyMode(int mode) {
		currentKeyMode = mode;
	}

	public static List<String> listCommands() {
		return new ArrayList<String>(getInstance().keyNames.keySet());
	}
}
