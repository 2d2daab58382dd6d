package cn.com.pelnofen.printer;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds ESC/POS command byte sequences and hands them to native code for transport. Command
 * methods return the native result code unchanged. Methods that print or move paper call
 * checkStatus first, so they may throw instead of returning.
 */
public class Printer {
	static {
		System.loadLibrary("xml2");
		System.loadLibrary("usb-1.0");
		System.loadLibrary("AraBMApiDev");
		System.loadLibrary("AraBMApiPrinter");
	}

	/**
	 * Result codes returned by the native calls. Within this class only RESULT_OK is ever tested,
	 * and any other value is treated as a failure.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAIL = -1000;
	public static final int WRONG_CONNECTION = -1001;
	public static final int DEVICE_BUSY = -1002;
	public static final int DEVICE_NOT_OPEN = -1003;
	public static final int TIMEOUT = -1004;
	public static final int NO_PERMISSION = -1005;
	public static final int WRONG_PARAMETER = -1006;
	public static final int DECODE_ERROR = -1007;
	public static final int INIT_FAIL = -1008;
	public static final int UNKNOWN_ERROR = -1009;
	public static final int NOT_SUPPORT = -1010;
	public static final int NOT_ENOUGH_MEMORY = -1011;
	public static final int DEVICE_NOT_FOUND = -1012;
	public static final int DEVICE_REOPEN = -1013;
	
	public static final int NO_PAPER = -4000;
	
	/** Print modes */
	public static final byte PRINT_MODE_FONT_B = 0x01;
	/**
	 * The print-mode flags are separate bits, so they can be OR'ed into one selectPrintMode
	 * argument and cast back to byte: EMPHASIZED | DOUBLE_WIDTH gives 0x28.
	 */
	public static final byte PRINT_MODE_EMPHASIZED = 0x08;
	public static final byte PRINT_MODE_DOUBLE_HEIGHT = 0x10;
	public static final byte PRINT_MODE_DOUBLE_WIDTH = 0x20;
	/**
	 * 0x80 does not fit a signed byte, so the cast stores -128; the bit pattern sent is still
	 * 0x80.
	 */
	public static final byte PRINT_MODE_UNDERLINE = (byte) 0x80;
	
	/** Bit image modes */
	public static final byte BIT_IMAGE_MODE_8_DOT_SINGLE_DENSITY = 0x00;
	public static final byte BIT_IMAGE_MODE_8_DOT_DOUBLE_DENSITY = 0x01;
	public static final byte BIT_IMAGE_MODE_24_DOT_SINGLE_DENSITY = 0x20;
	public static final byte BIT_IMAGE_MODE_24_DOT_DOUBLE_DENSITY = 0x21;

	/** Print modes for Kanji characters */
	public static final byte PRINT_MODE_FOR_KANJI_DOUBLE_WIDTH = 0x04;
	public static final byte PRINT_MODE_FOR_KANJI_DOUBLE_HEIGHT = 0x08;
	public static final byte PRINT_MODE_FOR_KANJI_UNDERLINE = (byte) 0x80;
	
	/** Character sizes */
	public static final byte CHARACTER_SIZE_NORMAL_WIDTH = 0x00;
	/**
	 * Width values sit in the high nibble and height values in the low nibble, so one of each can
	 * be OR'ed into a single selectCharacterSize argument: DOUBLE_WIDTH | TRIPLE_HEIGHT gives
	 * 0x12.
	 */
	public static final byte CHARACTER_SIZE_DOUBLE_WIDTH = 0x10;
	public static final byte CHARACTER_SIZE_TRIPLE_WIDTH = 0x20;
	public static final byte CHARACTER_SIZE_4X_WIDTH = 0x30;
	public static final byte CHARACTER_SIZE_5X_WIDTH = 0x40;
	public static final byte CHARACTER_SIZE_6X_WIDTH = 0x50;
	public static final byte CHARACTER_SIZE_7X_WIDTH = 0x60;
	public static final byte CHARACTER_SIZE_8X_WIDTH = 0x70;
	public static final byte CHARACTER_SIZE_NORMAL_HEIGHT = 0x00;
	public static final byte CHARACTER_SIZE_DOUBLE_HEIGHT = 0x01;
	public static final byte CHARACTER_SIZE_TRIPLE_HEIGHT = 0x02;
	public static final byte CHARACTER_SIZE_4X_HEIGHT = 0x03;
	public static final byte CHARACTER_SIZE_5X_HEIGHT = 0x04;
	public static final byte CHARACTER_SIZE_6X_HEIGHT = 0x05;
	public static final byte CHARACTER_SIZE_7X_HEIGHT = 0x06;
	public static final byte CHARACTER_SIZE_8X_HEIGHT = 0x07;
	
	public static final byte PRINT_POSITION_OF_HRI_CHARACTERS_NOT_PRINTED = 0x00;
	public static final byte PRINT_POSITION_OF_HRI_CHARACTERS_ABOVE_THE_BARCODE = 0x01;
	public static final byte PRINT_POSITION_OF_HRI_CHARACTERS_BELOW_THE_BARCODE = 0x02;
	public static final byte PRINT_POSITION_OF_HRI_CHARACTERS_BOTH_ABOVE_AND_BELOW_THE_BARCODE = 0x03;
	
	/** Transmitted when requested statuses are related to paper sensor. */
	public static final byte TRANSMITS_PAPER_SENSOR_STATUS = 0x01;
	/** Transmitted when requested statuses are related to cash drawer. */
	public static final byte TRANSMITS_DRAWER_KICK_OUT_CONNECTOR_STATUS = 0x02;
	/** Transmitted when requested statuses are related to ink. */
	public static final byte TRANSMITS_INK_STATUS = 0x04;

	/**
	 * The length-prefixed printBarcode shifts 0x00 to 0x06 up by 65, so UPC_A goes out as 65.
	 * CODE93 (0x48, 72) and later values are sent unchanged.
	 */
	public static final byte BARCODE_SYSTEM_UPC_A = 0x00;
	public static final byte BARCODE_SYSTEM_UPC_E = 0x01;
	public static final byte BARCODE_SYSTEM_JAN13 = 0x02;
	public static final byte BARCODE_SYSTEM_JAN8 = 0x03;
	public static final byte BARCODE_SYSTEM_CODE39 = 0x04;
	public static final byte BARCODE_SYSTEM_ITF = 0x05;
	public static final byte BARCODE_SYSTEM_CODABAR = 0x06;
	public static final byte BARCODE_SYSTEM_CODE93 = 0x48;
	public static final byte BARCODE_SYSTEM_CODE128 = 0x49;
	public static final byte BARCODE_SYSTEM_GS1_128 = 0x4A;
	public static final byte BARCODE_SYSTEM_GS1_DATABAR_OMNIDIRECTIONAL = 0x4B;
	public static final byte BARCODE_SYSTEM_GS1_DATABAR_TRUNCATED = 0x4C;
	public static final byte BARCODE_SYSTEM_GS1_DATABAR_LIMITED = 0x4D;
	public static final byte BARCODE_SYSTEM_GS1_DATABAR_EXPANDED = 0x4E;

	private static final byte NUL = 0x00;
	private static final byte EOT = 0x04;
	private static final byte ENQ = 0x05;
	private static final byte HT = 0x09;
	private static final byte LF = 0x0a;
	private static final byte FF = 0x0c;
	private static final byte CR = 0x0d;
	private static final byte DLE = 0x10;
	private static final byte CAN = 0x18;
	private static final byte ESC = 0x1b;
	private static final byte FS = 0x1c;
	private static final byte GS = 0x1d;
	private static final byte RS = 0x1e;
	private static final byte SP = 0x20;

	/**
	 * The current instance of the printer.
	 */
	protected static Printer printer = null;

	/**
	 * The model name of the physical printer.
	 */
	private String mModel;

	/**
	 * Creates the printer and loads its settings.
	 * 
	 * @param context
	 *            the application context.
	 */
	protected Printer(Context context) {
		// Must run before anything reads mModel. The model string it sets decides which status
		// query and bitmap routine are used, and no Java code in this class assigns it.
		loadSettings(context);
	}

	/**
	 * Get the singleton instance of the printer.
	 * 
	 * @param context
	 *            the application context.
	 * @return the printer
	 */
	public static Printer getInstance(Context context) {
		// Only the context of the first call reaches loadSettings. Later calls return the same
		// instance and ignore their argument.
		if (printer != null)
			return printer;

		printer = new Printer(context);
		return printer;
	}

	/**
	 * Get the singleton instance of the printer.
	 * 
	 * @return the printer
	 */
	public static Printer getInstance() {
		// When this is the first call, the constructor and loadSettings receive a null context.
		return getInstance(null);
	}

	/**
	 * Load the printer settings. This is only used internally by the
	 * constructor.
	 * 
	 * @param context
	 *            the application context.
	 */
	private native void loadSettings(Context context);

	/**
	 * Power on the printer.
	 * 
	 * @return the operation result
	 */
	public native int powerOn();

	/**
	 * Power off the printer.
	 * 
	 * @return the operation result
	 */
	public native int powerOff();

	/**
	 * Open the device for I/O operations.
	 * 
	 * @return the operation result
	 */
	public native int open();

	/**
	 * Close the device.
	 * 
	 * @return the operation result
	 */
	public native int close();

	/**
	 * Send a command and get its response from the printer.
	 * 
	 * @param cmdBuf
	 *            the command buffer
	 * @param recBuf
	 *            the response buffer
	 * @return the operation result
	 */
	public native int escPosCommandSend(byte[] cmdBuf, byte[] recBuf);

	/**
	 * Send a command to the printer.
	 * 
	 * @param cmdBuf
	 *            the command buffer
	 * @return the operation result
	 */
	public int escPosCommandSend(byte[] cmdBuf) {
		// Passes null as the response buffer for commands whose reply is not read.
		return escPosCommandSend(cmdBuf, null);
	}

	/**
	 * Executes horizontal tab.
	 */
	public int horizontalTab() {
		checkStatus();
		
		byte[] cmdBuf = { HT };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print the data in the printer buffer and line feed (1-lines).
	 */
	public int printAndLineFeed() {
		checkStatus();

		byte[] cmdBuf = { LF };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print data in buffer and restore the standard mode.
	 */
	public int printAndReturnToStandardMode() {
		checkStatus();

		byte[] cmdBuf = { FF };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print data in buffer and carriage return (1 lines).
	 */
	public int printAndCarriageReturn() {
		checkStatus();

		byte[] cmdBuf = { CR };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Real-time transmit printer status.
	 * 
	 * @param n
	 *            the specified status, which can be multiple bytes: <ul>
	 *            <li>printer status</li> <li>offline status</li> <li>error
	 *            status</li> <li>paper roll sensor status</li> </ul>
	 * @param m
	 *            the status to be transmitted: <ul> <li>{@link #TRANSMITS_PAPER_SENSOR_STATUS}</li>
	 *            <li>{@link #TRANSMITS_DRAWER_KICK_OUT_CONNECTOR_STATUS}</li>
	 *            <li>{@link #TRANSMITS_INK_STATUS}</li> </ul>
	 * @param status
	 *            the returned status; indexed by n, from high to low.
	 */
	public int transmitRealTimeStatus(byte n, byte m, byte[] status) {
		// Same query with the extra m byte; the reply is written into status.
		byte[] cmdBuf = { DLE, EOT, n, m };
		return escPosCommandSend(cmdBuf, status);
	}

	/**
	 * Real-time transmit printer status.
	 * 
	 * @param n
	 *            the specified status, which can be multiple bytes: <ul>
	 *            <li>printer status</li> <li>offline status</li> <li>error
	 *            status</li> <li>paper roll sensor status</li> </ul>
	 * @param status
	 *            the returned status; indexed by n, from high to low.
	 */
	public int transmitRealTimeStatus(byte n, byte[] status) {
		// No checkStatus here, because checkStatus sends this very query and would recurse without
		// end. checkStatus passes a one-byte buffer.
		byte[] cmdBuf = { DLE, EOT, n };
		return escPosCommandSend(cmdBuf, status);
	}

	/**
	 * Sends a real-time request to the printer from the host to acquire a
	 * recovery from an error.
	 * @param n the type of the request
	 */
	public int sendRealTimeRequestToPrinter(byte n) {
		byte[] cmdBuf = { DLE, ENQ, n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Deletes all print data in the current print buffer.
	 */
	public int cancelPrintDataInPageMode() {
		byte[] cmdBuf = { CAN };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Sets the right-side character spacing to (n dots).
	 * @param n the specified dots
	 */
	public int setRightSideCharacterSpacing(byte n) {
		byte[] cmdBuf = { ESC, SP, n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Configure the font mode.
	 * @param n the mode flag: <ul> 
	 * <li>{@link #PRINT_MODE_FONT_B}</li>
	 * <li>{@link #PRINT_MODE_EMPHASIZED}</li>
	 * <li>{@link #PRINT_MODE_DOUBLE_HEIGHT}</li>
	 * <li>{@link #PRINT_MODE_DOUBLE_WIDTH}</li>
	 * <li>{@link #PRINT_MODE_UNDERLINE}</li> 
	 * </ul> 
	 */
	public int selectPrintMode(byte n) {
		byte[] cmdBuf = { ESC, '!', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Set absolute print position.
	 * 
	 * @param nL
	 *            the least significant bits.
	 * @param nH
	 *            the most significant bits.
	 */
	public int setAbsolutePrintPosition(byte nL, byte nH) {
		byte[] cmdBuf = { ESC, '$', nL, nH };
		return escPosCommandSend(cmdBuf);
	}
	
	
	/** 
	 * Set absolute print position (up to 65535)
	 * @param n
	 * 	the distance between the beginning of the line and the current print position is <code>n</code>
	 * */
	public int setAbsolutePrintPosition(int n){
		// The position goes out low byte first: n = 300 sends 0x2C then 0x01. The casts keep only
		// the low 16 bits, so 65536 is sent as 0.
		byte[] cmdBuf = { ESC, '$', (byte)n, (byte)(n >> 8) };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select user-defined character set.
	 * 
	 * @see Printer#cancelUserDefinedCharacterSet()
	 */
	public int selectUserDefinedCharacterSet() {
		byte[] cmdBuf = { ESC, '%', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Cancel user-defined character set.
	 * 
	 * @see Printer#selectUserDefinedCharacterSet()
	 */
	public int cancelUserDefinedCharacterSet() {
		byte[] cmdBuf = { ESC, '%', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Selects bit-image mode to print the bit image as specified by the size
	 * and density specified in <code>m</code>.
	 * 
	 * @param m
	 *            the mode flag: <ul> <li>{@link #BIT_IMAGE_MODE_8_DOT_SINGLE_DENSITY}</li>
	 *            <li>{@link #BIT_IMAGE_MODE_8_DOT_DOUBLE_DENSITY}</li> <li>{@link #BIT_IMAGE_MODE_24_DOT_SINGLE_DENSITY}</li>
	 *            <li>{@link #BIT_IMAGE_MODE_24_DOT_DOUBLE_DENSITY}</li> </ul>
	 * @param nL
	 *            the least significant bits.
	 * @param nH
	 *            the most significant bits.
	 * @param data
	 *            the image data.
	 */
	public int selectBitImageMode(byte m, byte nL, byte nH, byte[] data) {
		checkStatus();
		// Five header bytes (ESC '*' m nL nH) are followed by the image data copied verbatim. data
		// must already match the column count in nL/nH and the dot height of m.
		byte[] cmdBuf = new byte[5 + data.length];
		cmdBuf[0] = ESC;
		cmdBuf[1] = '*';
		cmdBuf[2] = m;
		cmdBuf[3] = nL;
		cmdBuf[4] = nH;
		System.arraycopy(data, 0, cmdBuf, 5, data.length);
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * 
	 * Selects bit-image mode to print the bit image as specified by the size
	 * and density specified in <code>m</code>.
	 * @param m
	 *            the mode flag: <ul> <li>{@link #BIT_IMAGE_MODE_8_DOT_SINGLE_DENSITY}</li>
	 *            <li>{@link #BIT_IMAGE_MODE_8_DOT_DOUBLE_DENSITY}</li> <li>{@link #BIT_IMAGE_MODE_24_DOT_SINGLE_DENSITY}</li>
	 *            <li>{@link #BIT_IMAGE_MODE_24_DOT_DOUBLE_DENSITY}</li> </ul>
	 * @param n
	 *            the number of horizontal dots, sent as two bytes
	 * @param data
	 *            the image data.
	 * 
	 */
	public int selectBitImageMode(byte m, int n ,byte[] data){
		checkStatus();
		byte[] cmdBuf = new byte[5 + data.length];
		// This overload supplies a one-byte response buffer, while the byte overload passes none.
		byte[] recBuf = new byte[1];
		cmdBuf[0] = ESC;
		cmdBuf[1] = '*';
		cmdBuf[2] = m;
		// n is the column count in dots, low byte first: printBitmapAsBitImageBands passes
		// roundWidth, so 104 becomes 0x68, 0x00.
		cmdBuf[3] = (byte)n;
		cmdBuf[4] = (byte)(n >> 8);
		System.arraycopy(data, 0, cmdBuf, 5, data.length);
		return escPosCommandSend(cmdBuf, recBuf);
	}
	/**
	 * Turn one dot-width underline mode on.
	 * 
	 * @see Printer#turnTwoDotWidthUnderlineModeOn()
	 * @see Printer#turnUnderlineModeOff()
	 */
	public int turnOneDotWidthUnderlineModeOn() {
		byte[] cmdBuf = { ESC, '-', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn two dot-width underline mode on.
	 * 
	 * @see Printer#turnOneDotWidthUnderlineModeOn()
	 * @see Printer#turnUnderlineModeOff()
	 */
	public int turnTwoDotWidthUnderlineModeOn() {
		byte[] cmdBuf = { ESC, '-', 2 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn underline mode off.
	 * 
	 * @see Printer#turnOneDotWidthUnderlineModeOn()
	 * @see Printer#turnTwoDotWidthUnderlineModeOn()
	 */
	public int turnUnderlineModeOff() {
		byte[] cmdBuf = { ESC, '-', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select default line spacing.
	 */
	public int selectDefaultLineSpacing() {
		byte[] cmdBuf = { ESC, '2' };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Set line spacing.
	 * 
	 * @param n
	 *            the specified line spacing
	 */
	public int setLineSpacing(byte n) {
		byte[] cmdBuf = { ESC, '3', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Restore the printer to its default settings.
	 * 
	 */
	public int initializePrinter() {
		byte[] cmdBuf = { ESC, '@' };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print with font of Emphasized mode.
	 * 
	 * @see Printer#turnEmphasizedModeOff()
	 */
	public int turnEmphasizedModeOn() {
		byte[] cmdBuf = { ESC, 'E', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print with normal font, i.e. NOT Emphasized mode.
	 * 
	 * @see Printer#turnEmphasizedModeOn()
	 */
	public int turnEmphasizedModeOff() {
		byte[] cmdBuf = { ESC, 'E', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn Double-strike mode on.
	 * 
	 * @see Printer#turnDoubleStrikeModeOff()
	 */
	public int turnDoubleStrikeModeOn() {
		byte[] cmdBuf = { ESC, 'G', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn Double-strike mode off.
	 * 
	 * @see Printer#turnDoubleStrikeModeOn()
	 */
	public int turnDoubleStrikeModeOff() {
		byte[] cmdBuf = { ESC, 'G', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print the data in print buffer and feeds the paper by <code>n</code>.
	 * 
	 * @param n
	 *            the specified feed length
	 */
	public int printAndFeedPaper(byte n) {
		checkStatus();
		byte[] cmdBuf = { ESC, 'J', n };
		return escPosCommandSend(cmdBuf);
	}
	
	/**
	 * Sets the character font.
	 * @param n the character font to be used: <ul>
	 * <li>0</li> <li>1</li> <li>2</li><li>3</li> <li>48</li> <li>49</li>
	 * <li>50</li><li>51</li> </ul>
	 */
	public int selectCharacterFont(byte n) {
		byte[] cmdBuf = { ESC, 'M', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn 90 degrees clockwise rotation mode on.
	 */
	public int turn90DegreesClockwiseRotationModeOnWithOneDotCharacterSpacing() {
		byte[] cmdBuf = { ESC, 'V', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn 90 degrees clockwise rotation mode on with 1.5-dot character spacing.
	 */
	public int turn90DegreesClockwiseRotationModeOnWithOneAndAHalfDotCharacterSpacing() {
		byte[] cmdBuf = { ESC, 'V', 2 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn 90 degrees clockwise rotation mode off.
	 */
	public int turn90DegreesClockwiseRotationModeOff() {
		byte[] cmdBuf = { ESC, 'V', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Executes left alignment.
	 */
	public int leftJustification() {
		byte[] cmdBuf = { ESC, 'a', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Executes center alignment.
	 */
	public int centeringJustification() {
		byte[] cmdBuf = { ESC, 'a', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Executes right alignment.
	 */
	public int rightJustification() {
		byte[] cmdBuf = { ESC, 'a', 2 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select paper sensor (paper end signal) to output "paper end" signal.
	 * @param n
	 *            <ul> <li>n = 0: The roll paper near-end sensor is enabled,
	 *            but the roll paper end sensor is disabled</li> <li>n = 1: Both
	 *            the roll paper near-end sensor and roll paper end sensor are
	 *            enabled</li> </ul>
	 */
	public int selectPaperSensorToOutputPaperEndSignal(byte n) {
		byte[] cmdBuf = { ESC, 'c', '3', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print the data in buffer and feeds <code>n</code> lines.
	 * 
	 * @param n
	 *            the number of the lines to be fed
	 */
	public int printAndFeedLines(byte n) {
		checkStatus();
		byte[] cmdBuf = { ESC, 'd', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print the data in buffer and feeds <code>n</code> lines in reverse
	 * direction.
	 * 
	 * @param n
	 *            the number of the lines to be fed
	 */
	public int printAndReverseFeedLines(byte n) {
		checkStatus();
		byte[] cmdBuf = { ESC, 'e', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Generates pulse.
	 * 
	 * @param m
	 *            Specifies where to send a pulse: <br>
	 *            <ul> <li>0: pin 2</li> <li>1: pin 5</li> <li>48: pin 2</li>
	 *            <li>49: pin 5</li> </ul>
	 * @param t1
	 *            Specifies the on time of the pulse
	 * @param t2
	 *            Specifies the off time of the pulse
	 */
	public int generatePulse(byte m, byte t1, byte t2) {
		byte[] cmdBuf = { ESC, 'p', m, t1, t2 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Selects the printing color. n specifies the printing color: <ul> <li><code>n</code> = 0,
	 * 48</li> <li><code>n</code> = 1, 49</li> </ul>
	 */
	public int selectPrintingColor(byte n) {
		byte[] cmdBuf = { ESC, 'r', n };
		return escPosCommandSend(cmdBuf);
	}
	
	/**
	 * Select character code table.
	 * @param n the specified code table.
	 */
	public int selectCharacterCodeTable(byte n) {
		byte[] cmdBuf = { ESC, 't', n };
		return escPosCommandSend(cmdBuf);
	}
	
	/**
	 * Transmit paper sensor status.
	 * @param status the returned status
	 */
	public int transmitPaperSensorStatus(byte[] status){
		// No checkStatus here, because checkStatus sends this query for the yx112 model and would
		// recurse.
		byte[] cmdBuf = { ESC, 'v' };
		return escPosCommandSend(cmdBuf, status);
	}

	/**
	 * Turns upside-down print mode on.
	 */
	public int turnUpsideDownPrintModeOn() {
		byte[] cmdBuf = { ESC, '{', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turns upside-down print mode off.
	 */
	public int turnUpsideDownPrintModeOff() {
		byte[] cmdBuf = { ESC, '{', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Set the print mode for Kanji characters.
	 * @param n the mode flag: <ul> 
	 * <li>{@link #PRINT_MODE_FOR_KANJI_DOUBLE_WIDTH}</li>
	 * <li>{@link #PRINT_MODE_FOR_KANJI_DOUBLE_HEIGHT}</li>
	 * <li>{@link #PRINT_MODE_FOR_KANJI_UNDERLINE}</li> </ul>
	 */
	public int selectPrintModeForKanjiCharacters(byte n) {
		byte[] cmdBuf = { FS, '!', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select double-byte Kanji character mode.
	 */
	public int selectKanjiCharacterMode() {
		byte[] cmdBuf = { FS, '&' };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn one dot-width underline mode on.
	 */
	public int turnOneDotWidthUnderlineModeOnForKanjiCharacters() {
		byte[] cmdBuf = { FS, '-', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn two dot-width underline mode on.
	 */
	public int turnTwoDotWidthUnderlineModeOnForKanjiCharacters() {
		byte[] cmdBuf = { FS, '-', 2 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn underline mode off.
	 */
	public int turnUnderlineModeOffForKanjiCharacters() {
		byte[] cmdBuf = { FS, '-', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Sets the left and right spacing of Kanji characters.
	 * 
	 * @param n1
	 *            the left spacing
	 * @param n2
	 *            the right spacing
	 */
	public int setKanjiCharacterSpacing(byte n1, byte n2) {
		byte[] cmdBuf = { FS, 'S', n1, n2 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn quadruple size mode on for Kanji characters.
	 */
	public int turnQuadrupleSizeModeOnForKanjiCharacters() {
		byte[] cmdBuf = { FS, 'W', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn quadruple size mode off for Kanji characters.
	 */
	public int turnQuadrupleSizeModeOffForKanjiCharacters() {
		byte[] cmdBuf = { FS, 'W', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select character size.
	 * @param n the mode flag: <ul> 
	 * <li>{@link #CHARACTER_SIZE_NORMAL_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_DOUBLE_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_DOUBLE_HEIGHT}</li> 
	 * <li>{@link #CHARACTER_SIZE_TRIPLE_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_TRIPLE_HEIGHT}</li>
	 * <li>{@link #CHARACTER_SIZE_4X_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_5X_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_6X_WIDTH}</li>
	 * <li>{@link #CHARACTER_SIZE_7X_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_8X_WIDTH}</li> 
	 * <li>{@link #CHARACTER_SIZE_4X_HEIGHT}</li>
	 * <li>{@link #CHARACTER_SIZE_5X_HEIGHT}</li> 
	 * <li>{@link #CHARACTER_SIZE_6X_HEIGHT}</li>
	 * <li>{@link #CHARACTER_SIZE_7X_HEIGHT}</li> 
	 * <li>{@link #CHARACTER_SIZE_8X_HEIGHT}</li> 
	 * </ul> 
	 */
	public int selectCharacterSize(byte n) {
		byte[] cmdBuf = { GS, '!', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn reverse printing mode on.
	 */
	public int turnReversePrintingModeOn() {
		byte[] cmdBuf = { GS, 'B', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Turn reverse printing mode off.
	 */
	public int turnReversePrintingModeOff() {
		byte[] cmdBuf = { GS, 'B', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select print position of HRI characters.
	 * @param n the position flag:
	 * <ul><li>{@link #PRINT_POSITION_OF_HRI_CHARACTERS_NOT_PRINTED}</li> 
	 * <li>{@link #PRINT_POSITION_OF_HRI_CHARACTERS_ABOVE_THE_BARCODE}</li> 
	 * <li>{@link #PRINT_POSITION_OF_HRI_CHARACTERS_BELOW_THE_BARCODE}</li> 
	 * <li>{@link #PRINT_POSITION_OF_HRI_CHARACTERS_BOTH_ABOVE_AND_BELOW_THE_BARCODE}</li> 
	 * </ul>
	 */
	public int selectPrintPositionOfHRICharacters(byte n) {
		byte[] cmdBuf = { GS, 'H', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Sets the left margin.
	 * @param nL the least significant bits. 
	 * @param nH the most significant bits. 
	 */
	public int setLeftMargin(byte nL, byte nH) {
		byte[] cmdBuf = { GS, 'L', nL, nH };
		return escPosCommandSend(cmdBuf);
	}

	
	/**
	 * Sets the left margin (max 65535 units)
	 * 
	 * */
	public int setLeftMargin(int n) {
		// Same low-byte-first split as setAbsolutePrintPosition(int): n = 512 sends 0x00, 0x02.
		byte[] cmdBuf = { GS, 'L', (byte)n, (byte)(n >> 8) };
		return escPosCommandSend(cmdBuf);
	}
	
	/**
	 * Clear print buffer and sets print position to the beginning of print
	 * line.
	 */
	public int clearBufferAndSetPrintPositionToTheBeginningOfPrintLine() {
		byte[] cmdBuf = { GS, 'T', 0 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print buffer and sets print position to the beginning of print line.
	 */
	public int printBufferAndSetPrintPositionToTheBeginningOfPrintLine() {
		checkStatus();
		byte[] cmdBuf = { GS, 'T', 1 };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select cut mode and cut paper.
	 * 
	 * @param m
	 *            the cut mode.
	 * <ul><li>0: full cut</li> <li>1: partial cut</li> </ul>
	 */
	public int selectCutModeAndCutPaper(byte m) {
		checkStatus();
		byte[] cmdBuf = { GS, 'V', m };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Feed paper to (cutting position + <code>n</code>) and cut paper.
	 * 
	 * @param m
	 *            specifies the cut mode: <ul> <li>0, 48, 65: full cut</li>
	 *            <li>1, 49, 66: partial cut</li> </ul>
	 * @param n
	 *            feed paper by the length of (cutting position + <code>n</code>).
	 */
	public int selectCutModeAndCutPaper(byte m, byte n) {
		checkStatus();
		byte[] cmdBuf = { GS, 'V', m, n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Select barcode height.
	 * 
	 * @param n
	 *            the height
	 */
	public int selectBarcodeHeight(byte n) {
		byte[] cmdBuf = { GS, 'h', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print barcode data. The command is terminated with NUL.
	 * 
	 * @param m
	 *            the type of the barcode: <ul> <li>{@link #BARCODE_SYSTEM_UPC_A}</li>
	 *            <li>{@link #BARCODE_SYSTEM_UPC_E}</li>
	 *            <li>{@link #BARCODE_SYSTEM_JAN13}</li>
	 *            <li>{@link #BARCODE_SYSTEM_JAN8}</li>
	 *            <li>{@link #BARCODE_SYSTEM_CODE39}</li>
	 *            <li>{@link #BARCODE_SYSTEM_ITF}</li>
	 *            <li>{@link #BARCODE_SYSTEM_CODABAR}</li> </ul>
	 * @param data
	 *            the contents of the barcode
	 */
	public int printBarcode(byte m, byte[] data) {
		checkStatus();
		// Three header bytes, the data, then one terminating zero. For 12 data bytes the buffer is
		// 16 long and index 15 holds the NUL.
		byte[] cmdBuf = new byte[4 + data.length];
		cmdBuf[0] = GS;
		cmdBuf[1] = 'k';
		cmdBuf[2] = m;
		System.arraycopy(data, 0, cmdBuf, 3, data.length);
		// This index equals 3 + data.length, the slot right after the copied data.
		cmdBuf[4 + data.length - 1] = NUL;

		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print barcode data with an explicit length <code>n</code>.
	 * Types 0 to 6 are mapped to 65 to 71.
	 * 
	 * @param m
	 *            the type of the barcode: <ul> <li>{@link #BARCODE_SYSTEM_UPC_A},
	 *            65</li> <li>{@link #BARCODE_SYSTEM_UPC_E}, 66</li>
	 *            <li>{@link #BARCODE_SYSTEM_JAN13}, 67</li>
	 *            <li>{@link #BARCODE_SYSTEM_JAN8}, 68</li>
	 *            <li>{@link #BARCODE_SYSTEM_CODE39}, 69</li>
	 *            <li>{@link #BARCODE_SYSTEM_ITF}, 70</li>
	 *            <li>{@link #BARCODE_SYSTEM_CODABAR}, 71</li>
	 *            <li>{@link #BARCODE_SYSTEM_CODE93}, 72</li>
	 *            <li>{@link #BARCODE_SYSTEM_CODE128}, 73</li>
	 *            <li>{@link #BARCODE_SYSTEM_GS1_128}, 74</li>
	 *            <li>{@link #BARCODE_SYSTEM_GS1_DATABAR_OMNIDIRECTIONAL}, 75</li>
	 *            <li>{@link #BARCODE_SYSTEM_GS1_DATABAR_TRUNCATED}, 76</li>
	 *            <li>{@link #BARCODE_SYSTEM_GS1_DATABAR_LIMITED}, 77</li>
	 *            <li>{@link #BARCODE_SYSTEM_GS1_DATABAR_EXPANDED}, 78</li> </ul>
	 * @param n
	 *            is the number of chars in the barcode.
	 * @param data
	 *            is the contents of the barcode.
	 */
	public int printBarcode(byte m, byte n, byte[] data) {
		checkStatus();
		// Only the seven system numbers 0 to 6 are shifted into 65 to 71. A negative byte or 0x48
		// and above passes through untouched, and 6 + 65 = 71 still fits a byte.
		if (m >= BARCODE_SYSTEM_UPC_A && m <= BARCODE_SYSTEM_CODABAR) {
			m += 65;
		}
		// The header holds GS 'k' m n and the data follows with no terminator. n is sent exactly
		// as given, so the caller keeps it equal to the number of data bytes.
		byte[] cmdBuf = new byte[4 + data.length];
		cmdBuf[0] = GS;
		cmdBuf[1] = 'k';
		cmdBuf[2] = m;
		cmdBuf[3] = n;
		System.arraycopy(data, 0, cmdBuf, 4, data.length);
		
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Transmit status. Using this function, the host can recognize the
	 * printer status when printing.
	 * 
	 * @param n
	 *            specify the type of the status to be returned:
	 *            <ul> <li>n = 1, 49: transmit paper sensor status</li> <li> n = 2,
	 *            50: transmit drawer kickout connector pin status</li> <li>n =
	 *            3, 51: transmit peripheral device status</li> <li>n = 4, 52:
	 *            transmit recovery process execution necessity status</li> 
	 *            </ul>
	 * @param status
	 *            the status.
	 * @return the operation result
	 */
	public int transmitStatus(byte n, byte[] status) {
		byte cmdBuf[] = { GS, 'r', n };
		return escPosCommandSend(cmdBuf, status);
	}

	/**
	 * Print raster bit image.
	 * 
	 * @param m
	 *            the mode flag
	 * @param xL
	 *            the least significant byte of the number of horizontal bytes
	 * @param xH
	 *            the most significant byte of the number of horizontal bytes
	 * @param yL
	 *            the least significant byte of the number of vertical bytes
	 * @param yH
	 *            the most significant byte of the number of vertical bytes
	 * @param data
	 *            the image data.
	 */
	public int printRasterBitImage(byte m, byte xL, byte xH, byte yL, byte yH,
			byte[] data) {
		checkStatus();
		// Fixed eight-byte header, as in the int overload: GS v 0x30, then m and the size fields.
		byte[] cmdBuf = new byte[8 + data.length];
		cmdBuf[0] = GS;
		cmdBuf[1] = 'v';
		cmdBuf[2] = 0x30;
		cmdBuf[3] = m;
		cmdBuf[4] = xL;
		cmdBuf[5] = xH;
		cmdBuf[6] = yL;
		cmdBuf[7] = yH;

		System.arraycopy(data, 0, cmdBuf, 8, data.length);
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print raster bit image
	 *
	 * @param m
	 *            the mode flag
	 *            <ul>
	 *            <li>Normal</li><li>Double-width</li><li>Double-height</li><li>Quadruple</li>
	 *            </ul>
	 * @param x
	 * 			  the horizontal printing size
	 * @param y
	 * 			  the vertical printing size 
	 * @param data
	 *            the image data.
	 */
	public int printRasterBitImage(byte m,int x,int y,byte[] data){
		checkStatus();
		byte[] cmdBuf = new byte[8 + data.length];
		cmdBuf[0] = GS;
		cmdBuf[1] = 'v';
		// x counts bytes per row and y counts dot rows, both low byte first. A 100 x 50 bitmap
		// gives x = 13 and y = 50, sent as 0x0D 0x00 0x32 0x00, with 650 data bytes following.
		cmdBuf[2] = 0x30;
		cmdBuf[3] = m;
		cmdBuf[4] = (byte)x;
		cmdBuf[5] = (byte)(x >> 8);
		cmdBuf[6] = (byte)y;
		cmdBuf[7] = (byte)(y >> 8);

		System.arraycopy(data, 0, cmdBuf, 8, data.length);
		return escPosCommandSend(cmdBuf);
	}
	/**
	 * Set up barcode width.
	 * 
	 * @param n
	 *            specifies the width of the barcode.<br>
	 *            <ul> <li>n = 2, 50: width = 2</li> <li>n = 3, 51: width = 3</li>
	 *            <li>n = 4, 52: width = 4</li> </ul>
	 */
	public int setBarcodeWidth(byte n) {
		byte[] cmdBuf = { GS, 'w', n };
		return escPosCommandSend(cmdBuf);
	}

	/**
	 * Print the bitmap using the method that fits the printer model.
	 * 
	 * @param bitmap
	 *            The bitmap to be printed.
	 */
	public int printBitmap(Bitmap bitmap) {
		// The model string comes from loadSettings. Any other value, including null, ends in a
		// RuntimeException rather than a result code.
		if ("sw-58s".equals(mModel))
			return printBitmapAsRasterBitImage(bitmap);
		else if ("yx112".equals(mModel))
			return printBitmapAsBitImageBands(bitmap, BIT_IMAGE_MODE_24_DOT_DOUBLE_DENSITY);
		else
			throw new RuntimeException("Unknown printer model: " + mModel + ".");
	}

	/**
	 * Print the bitmap as a raster bit image.
	 * 
	 * @param bitmap
	 *            The bitmap to be printed.
	 */
	private int printBitmapAsRasterBitImage(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width * height];
		// One byte packs eight horizontal dots and each row rounds up to whole bytes: width 100
		// gives 13 bytes per row, the last using only its top 4 bits.
		byte[] data = new byte[(width + 7) / 8 * height];

		bitmap.getPixels(argb, 0, width, 0, 0, width, height);

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int a = (argb[i * width + j] & 0xff000000) >>> 24;
				int r = (argb[i * width + j] & 0x00ff0000) >>> 16;
				int g = (argb[i * width + j] & 0x0000ff00) >>> 8;
				int b = (argb[i * width + j] & 0x000000ff);

				// Inverted luminance with 0.3/0.59/0.11 weights, scaled by alpha so transparent
				// pixels count as white. Opaque black gives 255 and white gives 0. Black at alpha
				// 200 gives about 200 and prints, while at alpha 100 it gives about 100 and does
				// not.
				int gray = (int) ((255 - (r * 0.3f + g * 0.59f + b * 0.11f))
						* (a / 255f));

				// Pixels below the threshold leave the zero already in the fresh array.
				if (gray < 128) {
					continue;
				}

				// The leftmost pixel of each group of eight is the most significant bit: pixel j =
				// 9 sets mask 0x40 in byte 1 of its row.
				data[(width + 7) / 8 * i + j / 8] |= 1 << (7 - j % 8);
			}
		}

		// The x argument is bytes per row, not pixel width. Padding bits on the right stay zero.
		return printRasterBitImage((byte) 0x00, (width + 7) / 8, height, data);
	}

	/**
	 * Print the bitmap as bands of bit images.
	 * 
	 * @param bitmap
	 *            The bitmap to be printed.
	 */
	private int printBitmapAsBitImageBands(Bitmap bitmap, int mode) {
		int width = bitmap.getWidth(); // 图片宽度
		int height = bitmap.getHeight(); // 图片长度
		int[] argb = new int[width * height]; // 存储图片每一个像素点的非透明度，红，绿，蓝四个分量。
		int hScale = 8; // 水平打印密度
		int vScale = 24; // 每次打印的点行数，8 or 24

		// Only the band height depends on mode; hScale stays 8 in every case.
		switch (mode) {
		case BIT_IMAGE_MODE_8_DOT_SINGLE_DENSITY:
		case BIT_IMAGE_MODE_8_DOT_DOUBLE_DENSITY:
			vScale = 8;
			break;
		case BIT_IMAGE_MODE_24_DOT_SINGLE_DENSITY:
		case BIT_IMAGE_MODE_24_DOT_DOUBLE_DENSITY:
			vScale = 24;
			break;
		default:
			// An unrecognised mode falls back to 24-dot single density and keeps the initial
			// vScale of 24, which matches it.
			mode = BIT_IMAGE_MODE_24_DOT_SINGLE_DENSITY;
			break;
		}
		// Width 100 becomes 104. Height 50 with vScale 24 becomes 72, which is three bands.
		int roundWidth= (width + hScale - 1) / hScale * hScale;// 根据横向的点数调整宽度，使其必须是8的倍数
		int roundHeight = (height + vScale - 1) / vScale * vScale;// 根据纵向的点数调整长度，使其必须是vScale的倍数

		// 获取位图像素信息。
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);

		for (int r = 0; r < roundHeight / vScale; r++) {// vScale点行打印一次
			// Each band is sent as its own bit-image command from a fresh zeroed buffer of
			// vScale/8 bytes per column: 104 columns x 3 bytes = 312 bytes in 24-dot mode.
			byte[] data = new byte[roundWidth * vScale / 8];

			// The height test stops at the bitmap's last row, so the rest of the final band stays
			// blank. With height 50 the third band fills only rows 48 and 49.
			for (int row = 0; row < vScale && (r * vScale + row < height); row++) { // 遍历多行的某一行像素点
				int index = (row + r * vScale) * width;
				for (int col = 0; col < width; col++) { // 遍历某一行的像素点,顺序记录图片的每一列点到数组red中
					int a = (argb[index + col] & 0xff000000) >>> 24;// Alpha
					int r0 = (argb[index + col] & 0x00ff0000) >>> 16;// Red
					int g0 = (argb[index + col] & 0x0000ff00) >>> 8;// Green
					int b0 = (argb[index + col] & 0x000000ff);// Blue

					int gray = (int) ((255 - (r0 * 0.3f + g0 * 0.59f + b0 * 0.11f)) * (a / 255f));
					// Columns are stored one after another, with the top row of each byte in the
					// most significant bit. Col 5, row 10 in 24-dot mode sets mask 0x20 in byte
					// 16.
					if (gray >= 128)
						data[vScale / 8 * col + row / 8] |= 1 << (7 - row % 8);
				}
			}
			// The column count sent is roundWidth, so the padding columns past the bitmap width go
			// out blank.
			int ret = selectBitImageMode((byte) mode, roundWidth, data);

			// A failed band ends the image and its code is returned; the later bands are not sent.
			if (ret != RESULT_OK)
				return ret;
		}
		return RESULT_OK;
	}

	/**
	 * Check the status of the device. If the paper is exhausted, throw an
	 * PaperExhaustedException.
	 */
	private void checkStatus() {
		// A one-byte reply buffer serves both query styles.
		byte[] rs = new byte[1];
		// The query and the test differ per model. A model other than these two makes every method
		// that calls this throw, while methods that skip it still send.
		if ("sw-58s".equals(mModel)) {
			int ret = transmitRealTimeStatus((byte) 0x04, rs);

			if (ret != RESULT_OK) {
				// A failed query throws instead of returning ret, so callers see that code only
				// inside the exception message.
				throw new RuntimeException("Command send error! " + ret);
			}

			// Only these two exact byte values are recognised. Any other reply, even one differing
			// in a single bit, aborts with a generic RuntimeException.
			if (rs[0] == 0x72) {
				throw new PaperExhaustedException("No paper!");
			} else if (rs[0] != 0x12) {
				throw new RuntimeException("Unknown error with status " + rs[0]
						+ ".");
			}
		} else if ("yx112".equals(mModel)) {
			int ret = transmitPaperSensorStatus(rs);

			if (ret != RESULT_OK) {
				throw new RuntimeException("Command send error! " + ret);
			}

			// The paper bit is tested first, so the paper exception wins when both bits are set.
			// Other bits are ignored.
			if ((rs[0] & 0x04) == 0x04) {
				throw new PaperExhaustedException("No paper!");
			} else if ((rs[0] & 0x80) == 0x80) {
				throw new RuntimeException("Printer overheat.");
			}
		} else
			throw new RuntimeException("Unknown printer model: " + mModel + ".");
	}
}
