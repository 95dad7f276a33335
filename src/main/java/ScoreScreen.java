/*
 * Menus, the help and about text pages, the high-score table and settings persistence share this
 * static class, along with packed resource loading. The loadAll method runs first: it fills the
 * string table, reads the resource directory, sets default scores and then loads and saves the
 * settings record, stepping GameFlow.loadPhase as it goes. A screen is chosen with setScreen from
 * a byte descriptor, after which handleInput and paint run every frame against the shared cursor,
 * topIndex and maxIndex fields. Resources are read by opening an entry with openBin, pulling bytes
 * with readByte and finishing with closeBin, which share binStream and binPos.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ScoreScreen
{
	/**
	 * Text table indexed by the byte values in screen descriptors; a '|' inside an entry marks a
	 * line break for wrapText and paint.
	 */
	public static String[] strings;
	/**
	 * Parallel arrays filled by loadResources and indexed by resource number: name, byte size,
	 * number of the bin file holding the start, and byte offset inside that file.
	 */
	private static String[] resNames;
	private static int[] resSizes;
	private static int[] resBins;
	private static int[] resOffsets;
	private static int resCount;
	private static InputStream binStream;
	/**
	 * Bytes already consumed from the current bin file, compared against 8192 in readByte.
	 */
	private static int binPos;
	private static int resIndex;
	private static int binIndex;
	public static int musicOn;
	public static int levelSetting;
	public static int vibrationOn;
	public static short[] highScores;
	public static String[] highScoreNames;
	public static Font largeFont;
	public static Font smallFont;
	public static byte[] screenData;
	/**
	 * For menus (type 0) this is the highlighted item; for text and score screens (types 1 and 2)
	 * it is the first visible line and moves in step with topIndex.
	 */
	public static int cursor;
	public static int savedCursor;
	public static int savedTop;
	public static int visibleRows;
	public static int topIndex;
	public static int startY;
	public static int lineWidth;
	/**
	 * Count of scrollable entries: menu items, wrapped text lines, or the 8 score rows.
	 */
	public static byte maxIndex;
	public static byte screenType;
	public static boolean showUpArrow;
	public static boolean showDownArrow;
	public static String wrappedText;
	public static String title;
	public static int titleY;
	public static Random random;
	
	static 
	{
		ScoreScreen.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		ScoreScreen.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		ScoreScreen.random = new Random();
	}
	
	public ScoreScreen() {
		super();
	}
	
	public static void loadAll()
	{
		// The status text and loadPhase are updated before each step, so a failure leaves the last
		// phase visible.
		GameFlow.cStatus = "loc read";
		appendVersion();
		++GameFlow.loadPhase;
		GameFlow.cStatus = "read dir";
		loadResources("res-head.bin");
		++GameFlow.loadPhase;
		GameFlow.cStatus = "rms init";
		// Defaults must be set before loadRecords, which writes into the arrays allocated here and
		// leaves them untouched when no record exists.
		resetScores();
		++GameFlow.loadPhase;
		GameFlow.cStatus = "read data";
		loadRecords();
		GameFlow.cStatus = "store data";
		// Writing straight back creates the record on first run, so later saves find exactly one
		// record and overwrite it.
		saveRecords();
		++GameFlow.loadPhase;
		GameFlow.cStatus = "sys inited";
	}
	
	public static void appendVersion()
	{
		loadStringTable("tx");
		// The '||' becomes line breaks when this entry is shown through wrapText.
		ScoreScreen.strings[15] = ScoreScreen.strings[15] + "studio.example||v" + GameCanvas.midlet.getAppProperty("MIDlet-Version");
	}
	
	private static boolean loadStringTable(final String s)
	{
		// Only 20 entries are read, so slot 20 stays null.
		ScoreScreen.strings = new String[21];
		InputStream inputStream = null;
		try {
			inputStream = s.getClass().getResourceAsStream("/" + s);
			// The first two bytes are a header and are not part of any string.
			inputStream.skip(2L);
			if (inputStream == null) {
				return false;
			}
			for (int i = 0; i < 20; ++i) {
				ScoreScreen.strings[i] = readString(inputStream);
			}
			inputStream.close();
			System.gc();
			return true;
		}
		catch (Exception ex) {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception ex2) {}
			}
			return false;
		}
	}
	
	// Reads a little-endian UTF-16 line ending in NUL, tab, LF or CR.
	private static String readString(final InputStream inputStream) throws Exception {
		String s = "";
		int read;
		do {
			// Two bytes form one UTF-16 code unit, low byte first; for example 0x41 then 0x00
			// gives 'A'.
			read = (inputStream.read() | inputStream.read() << 8);
			if (read != 0 && read != 9 && read != 10 && read != 13) {
				s += (char)read;
			}
		} while (read != 0 && read != 9 && read != 10 && read != 13);
		// Skips the two-byte unit that follows the terminator, such as the LF of a CR LF pair.
		inputStream.skip(2L);
		return s;
	}
	
	/**
	 * Reads single-byte characters up to a CR, then discards the one byte after it.
	 */
	private static String readCrLine(final InputStream inputStream) throws Exception {
		String s = "";
		int read;
		do {
			read = inputStream.read();
			if (read != 13) {
				s += (char)read;
			}
		} while (read != 13);
		inputStream.skip(1L);
		return s;
	}
	
	// Replaces spaces with '|' so that every line fits into the given width.
	public static String wrapText(final String s, final Font font, final int width) {
		// A '|' sentinel is appended so the last word ends like any other; scanning keeps the last
		// space that still fits and turns it into '|' once the line grows past width. An existing
		// '|' that fits ends the line early.
		final StringBuffer buffer = new StringBuffer(s);
		buffer.append('|');
		int lastBreak = 0;
		int j = 0;
		for (int i = 0; i < buffer.length(); i = lastBreak) {
			while (true) {
				if (j < buffer.length() && buffer.charAt(j) != ' ') {
					if (buffer.charAt(j) == '|' && font.substringWidth(buffer.toString(), i, j - i) < width) {
						lastBreak = j;
						break;
					}
				}
				else {
					if (font.substringWidth(buffer.toString(), i, j - i) >= width || j >= buffer.length()) {
						buffer.setCharAt(lastBreak, '|');
						break;
					}
					lastBreak = j;
				}
				++j;
			}
			++lastBreak;
			j = lastBreak;
		}
		// The extra '|' makes the result end in two markers, so setScreen counting from -1 gets
		// the line count: "a b" that fits becomes "a b||", two markers, maxIndex 1.
		buffer.append('|');
		return buffer.toString();
	}
	
	public static void loadResources(final String name)
	{
		try {
			InputStream resourceAsStream = GameCanvas.midlet.getClass().getResourceAsStream(name);
			if (resourceAsStream != null) {
				// The directory holds a count, then for each entry a name line followed by size,
				// bin number and offset, all CR-terminated.
				ScoreScreen.resCount = readNumber(resourceAsStream);
				ScoreScreen.resNames = new String[ScoreScreen.resCount];
				ScoreScreen.resSizes = new int[ScoreScreen.resCount];
				ScoreScreen.resBins = new int[ScoreScreen.resCount];
				ScoreScreen.resOffsets = new int[ScoreScreen.resCount];
				for (int i = 0; i < ScoreScreen.resCount; ++i) {
					ScoreScreen.resNames[i] = readCrLine(resourceAsStream);
					ScoreScreen.resSizes[i] = readNumber(resourceAsStream);
					ScoreScreen.resBins[i] = readNumber(resourceAsStream);
					ScoreScreen.resOffsets[i] = readNumber(resourceAsStream);
				}
				resourceAsStream.close();
			}
			resourceAsStream = null;
			System.gc();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Parses ASCII decimal digits up to a CR and then drops one more byte; "42" CR LF gives 4*10+2
	 * = 42.
	 */
	private static int readNumber(final InputStream inputStream) throws Exception {
		int n = 0;
		int read;
		do {
			read = inputStream.read();
			if (read != 13) {
				n = n * 10 + read - 48;
			}
		} while (read != 13);
		inputStream.read();
		return n;
	}
	
	private static int indexOfResource(final String s) {
		for (int i = 0; i < ScoreScreen.resCount; ++i) {
			if (ScoreScreen.resNames[i] != null && s.equals(ScoreScreen.resNames[i])) {
				return i;
			}
		}
		return -1;
	}
	
	public static byte[] readBinary(final String s) {
		try {
			openBin(s);
			// The size comes from the directory entry that openBin just selected.
			final byte[] array = new byte[ScoreScreen.resSizes[ScoreScreen.resIndex]];
			for (int i = 0; i < array.length; ++i) {
				array[i] = readByte();
			}
			closeBin();
			return array;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	public static void openBin(final String s) throws Exception {
		ScoreScreen.resIndex = indexOfResource(s);
		// The entry starts in file "/bin" plus its bin number; the offset bytes are read and
		// discarded to reach it.
		ScoreScreen.binStream = GameCanvas.midlet.getClass().getResourceAsStream("/bin" + ScoreScreen.resBins[ScoreScreen.resIndex]);
		ScoreScreen.binIndex = ScoreScreen.resBins[ScoreScreen.resIndex];
		if (ScoreScreen.binStream != null) {
			for (int i = 0; i < ScoreScreen.resOffsets[ScoreScreen.resIndex]; ++i) {
				ScoreScreen.binStream.read();
			}
			ScoreScreen.binPos = ScoreScreen.resOffsets[ScoreScreen.resIndex];
		}
	}
	
	// Data is split into 8192-byte bin files; continue with the next one when a file is used up.
	public static byte readByte() throws Exception {
		// At 8192 the current file is exhausted, so the next numbered file is opened and the read
		// repeats from position 0. With offset 8190 and size 5, two bytes come from bin N and
		// three from bin N+1.
		if (ScoreScreen.binPos != 8192) {
			++ScoreScreen.binPos;
			return (byte)ScoreScreen.binStream.read();
		}
		closeBin();
		try {
			++ScoreScreen.binIndex;
			ScoreScreen.binStream = GameCanvas.midlet.getClass().getResourceAsStream("/bin" + ScoreScreen.binIndex);
			ScoreScreen.binPos = 0;
		}
		catch (Exception ex) {}
		return readByte();
	}
	
	public static void closeBin() throws Exception {
		if (ScoreScreen.binStream != null) {
			ScoreScreen.binStream.close();
			ScoreScreen.binStream = null;
		}
		System.gc();
	}
	
	public static void resetScores()
	{
		ScoreScreen.musicOn = 0;
		ScoreScreen.levelSetting = 0;
		ScoreScreen.vibrationOn = 0;
		ScoreScreen.highScores = new short[8];
		ScoreScreen.highScoreNames = new String[8];
		ScoreScreen.highScoreNames[0] = "Ada";
		ScoreScreen.highScoreNames[1] = "Ben";
		ScoreScreen.highScoreNames[2] = "Cleo";
		ScoreScreen.highScoreNames[3] = "Dora";
		ScoreScreen.highScoreNames[4] = "Emil";
		ScoreScreen.highScoreNames[5] = "Finn";
		ScoreScreen.highScoreNames[6] = "Greta";
		ScoreScreen.highScoreNames[7] = "Hugo";
		ScoreScreen.highScores[0] = 700;
		ScoreScreen.highScores[1] = 600;
		ScoreScreen.highScores[2] = 500;
		ScoreScreen.highScores[3] = 400;
		ScoreScreen.highScores[4] = 300;
		ScoreScreen.highScores[5] = 200;
		ScoreScreen.highScores[6] = 100;
		ScoreScreen.highScores[7] = 50;
	}
	
	public static boolean loadRecords()
	{
		int n = 0;
		// The record is 3 setting bytes plus 8 rows of 12 name bytes and 2 score bytes, 3 + 8*14 =
		// 115.
		final byte[] array = new byte[115];
		RecordStore open = null;
		try {
			open = RecordStore.openRecordStore("MH_X", true);
			n = open.getNumRecords();
		}
		catch (Exception ex) {
			return false;
		}
		if (n != 0) {
			try {
				open.getRecord(1, array, 0);
			}
			catch (Exception ex2) {
				return false;
			}
			int n2 = 0;
			ScoreScreen.musicOn = array[n2++];
			ScoreScreen.levelSetting = array[n2++];
			ScoreScreen.vibrationOn = array[n2++];
			int i = 0;
			while (i < 8) {
				final StringBuffer sb = new StringBuffer("");
				for (int j = 0; j < 12; ++j) {
					// Each byte becomes one char, so names read back keep the space padding
					// saveRecords adds.
					sb.append((char)array[n2++]);
				}
				ScoreScreen.highScoreNames[i] = sb.toString();
				// Big-endian short: the high byte is shifted, and the low byte is masked so its
				// sign is dropped; 0x02, 0xBC gives 700.
				ScoreScreen.highScores[i] = (short)(array[n2++] << 8 | (array[n2++] & 0xFF));
				++i;
			}
		}
		try {
			if (open != null) {
				open.closeRecordStore();
			}
			return true;
		}
		catch (Exception ex3) {
			return false;
		}
	}
	
	public static boolean saveRecords()
	{
		final byte[] array = new byte[115];
		int n = 0;
		array[n++] = (byte)ScoreScreen.musicOn;
		array[n++] = (byte)ScoreScreen.levelSetting;
		array[n++] = (byte)ScoreScreen.vibrationOn;
		int i = 0;
		while (i < 8) {
			for (int j = 0; j < 12; ++j) {
				try {
					// Names shorter than 12 throw on charAt; the catch pads with a space, so "Ada"
					// is stored as "Ada" plus nine spaces. Only the low byte of each char is kept.
					array[n] = (byte)ScoreScreen.highScoreNames[i].charAt(j);
					++n;
				}
				catch (Exception ex2) {
					array[n++] = 32;
				}
			}
			array[n++] = (byte)(ScoreScreen.highScores[i] >> 8);
			array[n++] = (byte)(ScoreScreen.highScores[i] & 0xFF);
			++i;
		}
		RecordStore open = null;
		try {
			open = RecordStore.openRecordStore("MH_X", true);
			// With exactly one record it is overwritten in place; with none it is added as the
			// first.
			if (open.getNumRecords() == 1) {
				open.setRecord(1, array, 0, array.length);
			}
			else {
				open.addRecord(array, 0, array.length);
			}
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			if (open != null) {
				try {
					open.closeRecordStore();
				}
				catch (Exception ex3) {}
			}
		}
		return true;
	}
	
	public static void drawStringRight(final Graphics graphics, final String s, final int color, final int color2, final int x, final int y, final Font font) {
		// The extra 2 leaves room for the outline pixel to the right of the text.
		drawOutlinedString(graphics, s, color, color2, x - (font.stringWidth(s) + 2), y, font);
	}
	
	public static void drawStringCentered(final Graphics graphics, final String s, final int color, final int color2, final int y, final Font font) {
		// Centers on a 176-pixel-wide area.
		drawOutlinedString(graphics, s, color, color2, (176 - font.stringWidth(s)) >> 1, y, font);
	}
	
	public static void drawOutlinedString(final Graphics graphics, final String s, final int color, final int color2, final int x, final int y, final Font font) {
		graphics.setFont(font);
		graphics.setColor(color);
		// The outline colour is drawn at offsets around the point, then color2 is drawn on top at
		// the exact point.
		graphics.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color2);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void reset() {
		ScoreScreen.cursor = 0;
		ScoreScreen.savedCursor = 0;
		ScoreScreen.savedTop = 0;
		ScoreScreen.topIndex = 0;
		// Defaults used until a descriptor sets rows; lineWidth is the wrap width for text
		// screens.
		ScoreScreen.visibleRows = 4;
		ScoreScreen.lineWidth = 160;
	}
	
	/**
	 * The descriptor holds type at [0], first row y at [1] and visible rows at [2]; from [3] come
	 * string indices. With saveCursor true the current position is stored and the new screen
	 * starts at the top; with false the stored position is restored.
	 */
	public static void setScreen(final byte[] screenData, final boolean saveCursor, final String title, final int titleY) {
		ScoreScreen.title = title;
		ScoreScreen.screenData = screenData;
		if (saveCursor) {
			ScoreScreen.savedCursor = ScoreScreen.cursor;
			ScoreScreen.savedTop = ScoreScreen.topIndex;
			ScoreScreen.cursor = 0;
			ScoreScreen.topIndex = 0;
		}
		else {
			ScoreScreen.cursor = ScoreScreen.savedCursor;
			ScoreScreen.topIndex = ScoreScreen.savedTop;
		}
		ScoreScreen.screenType = screenData[0];
		ScoreScreen.titleY = titleY;
		ScoreScreen.visibleRows = screenData[2];
		ScoreScreen.startY = screenData[1];
		if (ScoreScreen.screenType == 1) {
			ScoreScreen.wrappedText = wrapText(ScoreScreen.strings[ScoreScreen.screenData[3]], ScoreScreen.largeFont, ScoreScreen.lineWidth);
			ScoreScreen.maxIndex = -1;
			for (int i = 0; i < ScoreScreen.wrappedText.length(); ++i) {
				if (ScoreScreen.wrappedText.charAt(i) == '|') {
					++ScoreScreen.maxIndex;
				}
			}
		}
		else if (ScoreScreen.screenType == 0) {
			// Everything after the three header bytes is a menu item, so the count is the length
			// minus 3.
			ScoreScreen.maxIndex = (byte)(screenData.length - 3);
		}
		else if (ScoreScreen.screenType == 2) {
			ScoreScreen.maxIndex = 8;
		}
		ScoreScreen.showDownArrow = false;
		ScoreScreen.showUpArrow = false;
	}
	
	public static void paint(final Graphics graphics) {
		if (ScoreScreen.title != null) {
			drawStringCentered(graphics, ScoreScreen.title, 0xFF945908, 0xFFF7EBDE, ScoreScreen.titleY, ScoreScreen.largeFont);
		}
		int startY = ScoreScreen.startY;
		if (ScoreScreen.screenType == 0) {
			// Only rows from topIndex up to visibleRows are drawn; the row under the cursor is
			// filled in red.
			for (int i = ScoreScreen.topIndex; i < ScoreScreen.maxIndex && i < ScoreScreen.topIndex + ScoreScreen.visibleRows; ++i) {
				if (i != ScoreScreen.cursor) {
					drawStringCentered(graphics, ScoreScreen.strings[ScoreScreen.screenData[i + 3]], 0xFF945908, 0xFFF7EBDE, startY, ScoreScreen.largeFont);
				}
				else {
					drawStringCentered(graphics, ScoreScreen.strings[ScoreScreen.screenData[i + 3]], 0xFF945908, 0xFFFF0000, startY, ScoreScreen.largeFont);
				}
				startY += ScoreScreen.largeFont.getHeight();
			}
		}
		else if (ScoreScreen.screenType == 1) {
			int line = 0;
			int from = 0;
			// Splits the wrapped text at each '|' and draws only lines from cursor onward,
			// stopping after visibleRows lines.
			while (ScoreScreen.wrappedText.indexOf("|", from) != -1) {
				final int index = ScoreScreen.wrappedText.indexOf("|", from);
				final String substring = ScoreScreen.wrappedText.substring(from, index);
				from = index + 1;
				if (line >= ScoreScreen.cursor) {
					drawStringCentered(graphics, substring, 0xFF945908, 0xFFF7EBDE, startY, ScoreScreen.largeFont);
					startY += ScoreScreen.largeFont.getHeight();
				}
				if (++line >= ScoreScreen.cursor + ScoreScreen.visibleRows) {
					break;
				}
			}
		}
		else if (ScoreScreen.screenType == 2) {
			// Each row is drawn as its rank right-aligned at x 23, the name from x 24 and the
			// score right-aligned at x 167.
			for (int j = ScoreScreen.cursor; j < ScoreScreen.maxIndex && j < ScoreScreen.topIndex + ScoreScreen.visibleRows; ++j) {
				drawStringRight(graphics, (j + 1) + ".", 0xFF945908, 0xFFF7EBDE, 23, startY, ScoreScreen.largeFont);
				drawOutlinedString(graphics, ScoreScreen.highScoreNames[j], 0xFF945908, 0xFFF7EBDE, 24, startY, ScoreScreen.largeFont);
				drawStringRight(graphics, " " + ScoreScreen.highScores[j], 0xFF945908, 0xFFF7EBDE, 167, startY, ScoreScreen.largeFont);
				startY += ScoreScreen.largeFont.getHeight();
			}
		}
		// The arrows show only on even ticks, so they blink.
		if ((GameCanvas.totalTicks & 0x1) == 0x0) {
			if (ScoreScreen.showDownArrow) {
				// The down arrow sits just under the last visible row; the up arrow sits 4 pixels
				// above the first row and points up.
				final int arrowY = ScoreScreen.visibleRows * ScoreScreen.largeFont.getHeight() + ScoreScreen.startY;
				drawStripes(graphics, arrowY, 5, 0xFF945908, 1);
				drawStripes(graphics, arrowY + 1, 3, 0xFFF7EBDE, 1);
			}
			if (ScoreScreen.showUpArrow) {
				final int arrowY = ScoreScreen.startY - 4;
				drawStripes(graphics, arrowY, 5, 0xFF945908, -1);
				drawStripes(graphics, arrowY - 1, 3, 0xFFF7EBDE, -1);
			}
		}
	}
	
	// Draws a small triangle of shrinking lines, growing in the direction of step.
	public static void drawStripes(final Graphics graphics, int y, int width, final int color, final int step) {
		graphics.setColor(color);
		// Two lines are drawn per width, which then shrinks by 2 and moves 1 right; width 5 gives
		// rows of 5, 3 and 1, six lines in all.
		int x = 176 - width >> 1;
		while (width > 0) {
			graphics.drawLine(x, y, x + width, y);
			y += step;
			graphics.drawLine(x, y, x + width, y);
			y += step;
			width -= 2;
			++x;
		}
	}
	
	public static void handleInput()
	{
		// Menus move once per press, while text and score screens scroll for as long as the key is
		// held.
		if ((ScoreScreen.screenType == 0 && GameCanvas.anyJustPressed(GameCanvas.upKeys)) || (ScoreScreen.screenType != 0 && GameCanvas.anyHeld(GameCanvas.upKeys))) {
			if (ScoreScreen.screenType == 0) {
				if (ScoreScreen.cursor > 0) {
					--ScoreScreen.cursor;
				}
				// Keeps the highlighted item inside the visible window by moving the window with
				// it.
				if (ScoreScreen.cursor < ScoreScreen.topIndex) {
					ScoreScreen.topIndex = ScoreScreen.cursor;
				}
			}
			else if ((ScoreScreen.screenType == 1 || ScoreScreen.screenType == 2) && ScoreScreen.cursor > 0) {
				--ScoreScreen.cursor;
				--ScoreScreen.topIndex;
			}
		}
		if ((ScoreScreen.screenType == 0 && GameCanvas.anyJustPressed(GameCanvas.downKeys)) || (ScoreScreen.screenType != 0 && GameCanvas.anyHeld(GameCanvas.downKeys))) {
			if (ScoreScreen.screenType == 0) {
				if (ScoreScreen.cursor < ScoreScreen.maxIndex - 1) {
					++ScoreScreen.cursor;
				}
				if (ScoreScreen.cursor >= ScoreScreen.topIndex + ScoreScreen.visibleRows) {
					ScoreScreen.topIndex = ScoreScreen.cursor - ScoreScreen.visibleRows + 1;
				}
			}
			// Scrolling stops once the last rows fill the window; with 8 scores and 4 rows, cursor
			// stops at 4.
			if ((ScoreScreen.screenType == 1 || ScoreScreen.screenType == 2) && ScoreScreen.cursor < ScoreScreen.maxIndex - ScoreScreen.visibleRows) {
				++ScoreScreen.cursor;
				++ScoreScreen.topIndex;
			}
		}
		if (GameCanvas.anyJustPressed(GameCanvas.fireKeys) || GameCanvas.isJustPressed(12)) {
			// Screens are told apart by comparing array identity with GameFlow's descriptors, so a
			// descriptor must be passed as that same array.
			if (ScoreScreen.screenData == GameFlow.ESCREEN_MENU) {
				switch (ScoreScreen.cursor) {
					case 0: {
						GameFlow.inScreen = false;
						break;
					}
					case 1: {
						setScreen(GameFlow.ESCREEN_HI, true, ScoreScreen.strings[16], 16);
						break;
					}
					case 2: {
						setScreen(GameFlow.ESCREEN_HELP, true, ScoreScreen.strings[0], 16);
						break;
					}
					case 3: {
						// The music entry's string index is 5 or 6, chosen by musicOn.
						GameFlow.ESCREEN_SETTINGS[3] = (byte)(5 + ScoreScreen.musicOn);
						setScreen(GameFlow.ESCREEN_SETTINGS, true, null, 0);
						break;
					}
					case 4: {
						setScreen(GameFlow.ESCREEN_ABOUT, true, ScoreScreen.strings[2], 16);
						break;
					}
					case 5: {
						GameFlow.running = false;
						GameFlow.inScreen = false;
						break;
					}
				}
			}
			else if (ScoreScreen.screenData == GameFlow.ESCREEN_HELP || ScoreScreen.screenData == GameFlow.ESCREEN_ABOUT || ScoreScreen.screenData == GameFlow.ESCREEN_HI) {
				setScreen(GameFlow.ESCREEN_MENU, true, null, 0);
			}
			else if (ScoreScreen.screenData == GameFlow.ESCREEN_SETTINGS) {
				if (ScoreScreen.cursor == 0) {
					ScoreScreen.musicOn = 1 - ScoreScreen.musicOn;
					GameFlow.ESCREEN_SETTINGS[3] = (byte)(5 + ScoreScreen.musicOn);
					if (ScoreScreen.musicOn == 1) {
						Assets.applySound();
					}
				}
				else if (ScoreScreen.cursor == 1) {
					setScreen(GameFlow.ESCREEN_MENU, true, null, 0);
					// Settings are written only when leaving this screen.
					saveRecords();
				}
			}
			else if (ScoreScreen.screenData == GameFlow.ESCREEN_PAUSE) {
				if (ScoreScreen.cursor == 0) {
					GameFlow.paused = false;
				}
				else if (ScoreScreen.cursor == 1) {
					ScoreScreen.musicOn = 1 - ScoreScreen.musicOn;
					GameFlow.ESCREEN_PAUSE[4] = (byte)(5 + ScoreScreen.musicOn);
					if (ScoreScreen.musicOn == 1) {
						Assets.applySound();
					}
				}
				else if (ScoreScreen.cursor == 2) {
					GameFlow.inScreen = false;
				}
			}
		}
		// The arrow flags are recomputed after every input pass from topIndex and the window size.
		if (ScoreScreen.topIndex == 0) {
			ScoreScreen.showUpArrow = false;
		}
		else {
			ScoreScreen.showUpArrow = true;
		}
		if (ScoreScreen.topIndex + ScoreScreen.visibleRows >= ScoreScreen.maxIndex) {
			ScoreScreen.showDownArrow = false;
		}
		else {
			ScoreScreen.showDownArrow = true;
		}
	}
	
	public static int randomRange(final int min, final int max) {
		if (max - min == 0) {
			return min;
		}
		// The remainder lies between -(max-min-1) and max-min-1, so its absolute value plus min
		// lands in [min, max). With min 3 and max 7 the result is 3 to 6.
		return Math.abs(ScoreScreen.random.nextInt() % (max - min)) + min;
	}
}
