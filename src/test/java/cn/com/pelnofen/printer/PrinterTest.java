/*
 * Drives Printer end to end: each test writes a settings file that names a model and a fresh
 * device file, connects, issues commands, then reads back every byte written to the device and
 * compares it with the exact ESC/POS sequence expected. The tests share the device and printer
 * fields, so useSettings must run before getInstance, and powerOff releases the last printer
 * before the next connect and after each test. Printers built by failingOn make one command prefix
 * return TIMEOUT, to show how a failed send becomes the result.
 */
package cn.com.pelnofen.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One test for each kind of command that Printer sends, through Printer.getInstance and the
 * stand-in printer of stubs/, then the rules that those commands rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	/**
	 * TemporaryFolder gives each test its own settings and device files, so sent() sees only this
	 * test's bytes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Device file named in the current settings; sent() reads it whole, so it holds everything
	 * written since useSettings created it.
	 */
	private File device;
	/**
	 * Last connected printer, kept so powerOff can release it before the next connect and after
	 * each test.
	 */
	private Printer printer;

	/** Writes settings with the given attributes and a fresh device file, for the next getInstance. */
	private void useSettings(String attributes) throws IOException {
		device = folder.newFile();
		File settings = new File(folder.getRoot(), "printer.xml");
		// The attributes go in verbatim, so an empty string leaves no model attribute, which the
		// status check later reports as model null.
		Files.write(settings.toPath(), ("<printer " + attributes + " device=\"" + device + "\"/>")
				.getBytes(StandardCharsets.UTF_8));
		// getInstance finds the settings file through this system property.
		System.setProperty("printer.settings", settings.getPath());
		// Clearing the singleton makes the next getInstance load these settings instead of
		// returning the printer from an earlier connect.
		Printer.printer = null;
	}

	private Printer connect(String attributes) throws IOException {
		// A test may connect several times, and each connect replaces the singleton, so the
		// previous printer is powered off first.
		powerOff();
		useSettings(attributes);
		printer = Printer.getInstance(RuntimeEnvironment.getApplication());
		printer.powerOn();
		// Without open, sends fail with DEVICE_NOT_OPEN, as the closed-printer case in the last
		// test shows.
		printer.open();
		return printer;
	}

	@After
	public void powerOff() {
		if (printer != null)
			printer.powerOff();
	}

	private byte[] sent() throws IOException {
		return Files.readAllBytes(device.toPath());
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	private static Bitmap bitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A new ARGB bitmap starts transparent; filling it with white makes every pixel blank, so
		// only pixels set later print.
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}

	/** The open printer, whose sends of commands that begin with these two bytes time out. */
	private static Printer failingOn(final int first, final int second) {
		// This printer writes to the device of the current settings, as the extra bytes counted in
		// the yx112 band test show.
		return new Printer(RuntimeEnvironment.getApplication()) {
			@Override
			public int escPosCommandSend(byte[] cmdBuf, byte[] recBuf) {
				// Only the first two bytes are compared, so every command with that prefix times
				// out, while status queries with other prefixes still reach the device.
				if (cmdBuf[0] == first && cmdBuf[1] == second)
					return TIMEOUT;
				return super.escPosCommandSend(cmdBuf, recBuf);
			}
		};
	}

	@Test
	public void connectsToTheModelInTheSettings() throws IOException {
		useSettings("model=\"yx112\"");
		// The overload without a context must return the same object as the overload with one.
		printer = Printer.getInstance();
		assertSame(printer, Printer.getInstance(RuntimeEnvironment.getApplication()));
		assertEquals(Printer.RESULT_OK, printer.powerOn());
		assertEquals(Printer.RESULT_OK, printer.open());
		printer.horizontalTab();
		assertEquals(Printer.RESULT_OK, printer.close());
		assertEquals(Printer.RESULT_OK, printer.powerOff());
		// The yx112 status query shows the model that loadSettings set.
		assertArrayEquals(bytes(0x1b, 'v', 0x09), sent());
	}

	@Test
	public void sendsRawBytesAndReadsTheReply() throws IOException {
		connect("model=\"sw-58s\"");
		byte[] reply = new byte[1];
		assertEquals(Printer.RESULT_OK, printer.escPosCommandSend("Hi\n".getBytes(StandardCharsets.US_ASCII)));
		// The two-argument form also fills reply with the device's answer, while the one-argument
		// form above only writes.
		assertEquals(Printer.RESULT_OK, printer.escPosCommandSend(bytes(0x10, 0x04, 0x01), reply));
		assertEquals(0x12, reply[0]);
		assertArrayEquals(bytes('H', 'i', '\n', 0x10, 0x04, 0x01), sent());
	}

	@Test
	public void printsTheBufferAndMovesThePaper() throws IOException {
		connect("model=\"sw-58s\"");
		printer.horizontalTab();
		printer.printAndLineFeed();
		printer.printAndReturnToStandardMode();
		printer.printAndCarriageReturn();
		printer.printAndFeedPaper((byte) 5);
		printer.printAndFeedLines((byte) 2);
		printer.printAndReverseFeedLines((byte) 1);
		printer.printBufferAndSetPrintPositionToTheBeginningOfPrintLine();
		// Each printing command is preceded by the sw-58s status query 0x10 0x04 0x04, and the
		// byte arguments 5, 2 and 1 follow their command bytes unchanged.
		assertArrayEquals(bytes(0x10, 0x04, 0x04, 0x09, 0x10, 0x04, 0x04, 0x0a, 0x10, 0x04, 0x04, 0x0c,
				0x10, 0x04, 0x04, 0x0d, 0x10, 0x04, 0x04, 0x1b, 'J', 5, 0x10, 0x04, 0x04, 0x1b, 'd', 2,
				0x10, 0x04, 0x04, 0x1b, 'e', 1, 0x10, 0x04, 0x04, 0x1d, 'T', 1), sent());
	}

	@Test
	public void emptyRollStopsPrinting() throws IOException {
		// paper="out" makes the status replies report an empty roll.
		connect("model=\"sw-58s\" paper=\"out\"");
		assertThrows(PaperExhaustedException.class, () -> printer.printAndLineFeed());
		// Only the status query reaches the device; the line feed itself is never written.
		assertArrayEquals(bytes(0x10, 0x04, 0x04), sent());
	}

	@Test
	public void asksThePrinterItsStatus() throws IOException {
		connect("model=\"sw-58s\" paper=\"out\"");
		byte[] realTime = new byte[1];
		byte[] realTimeWithM = new byte[1];
		byte[] sensor = new byte[1];
		byte[] status = new byte[1];
		printer.transmitRealTimeStatus((byte) 4, realTime);
		printer.transmitRealTimeStatus((byte) 1, Printer.TRANSMITS_PAPER_SENSOR_STATUS, realTimeWithM);
		printer.transmitPaperSensorStatus(sensor);
		printer.transmitStatus((byte) 49, status);
		printer.sendRealTimeRequestToPrinter((byte) 2);
		// Status queries go out bare, without the check that precedes printing commands, and each
		// fills its one-byte reply: with paper out, 0x72 for n=4 and 0x0c for the sensor queries.
		assertArrayEquals(bytes(0x72, 0x12, 0x0c, 0x0c),
				new byte[] { realTime[0], realTimeWithM[0], sensor[0], status[0] });
		assertArrayEquals(bytes(0x10, 0x04, 0x04, 0x10, 0x04, 0x01, 0x01, 0x1b, 'v', 0x1d, 'r', 49,
				0x10, 0x05, 0x02), sent());
	}

	@Test
	public void laysOutAndStylesText() throws IOException {
		connect("model=\"sw-58s\"");
		printer.initializePrinter();
		// The flags OR into a single byte, 0x28 here, and the size flags into 0x12.
		printer.selectPrintMode((byte) (Printer.PRINT_MODE_EMPHASIZED | Printer.PRINT_MODE_DOUBLE_WIDTH));
		printer.selectCharacterSize((byte) (Printer.CHARACTER_SIZE_DOUBLE_WIDTH | Printer.CHARACTER_SIZE_TRIPLE_HEIGHT));
		printer.selectCharacterFont((byte) 1);
		printer.turnEmphasizedModeOn();
		printer.turnEmphasizedModeOff();
		printer.turnDoubleStrikeModeOn();
		printer.turnDoubleStrikeModeOff();
		printer.turnOneDotWidthUnderlineModeOn();
		printer.turnTwoDotWidthUnderlineModeOn();
		printer.turnUnderlineModeOff();
		printer.turn90DegreesClockwiseRotationModeOnWithOneDotCharacterSpacing();
		printer.turn90DegreesClockwiseRotationModeOnWithOneAndAHalfDotCharacterSpacing();
		printer.turn90DegreesClockwiseRotationModeOff();
		printer.turnUpsideDownPrintModeOn();
		printer.turnUpsideDownPrintModeOff();
		printer.turnReversePrintingModeOn();
		printer.turnReversePrintingModeOff();
		printer.leftJustification();
		printer.centeringJustification();
		printer.rightJustification();
		printer.setRightSideCharacterSpacing((byte) 3);
		printer.selectDefaultLineSpacing();
		printer.setLineSpacing((byte) 30);
		printer.setLeftMargin((byte) 8, (byte) 0);
		// 512 is sent as low byte 0 and high byte 2.
		printer.setLeftMargin(512);
		printer.setAbsolutePrintPosition((byte) 4, (byte) 1);
		// 300 is sent as 0x2c then 0x01.
		printer.setAbsolutePrintPosition(300);
		printer.selectCharacterCodeTable((byte) 16);
		printer.selectPrintingColor((byte) 1);
		printer.selectUserDefinedCharacterSet();
		printer.cancelUserDefinedCharacterSet();
		printer.cancelPrintDataInPageMode();
		printer.clearBufferAndSetPrintPositionToTheBeginningOfPrintLine();
		printer.selectPaperSensorToOutputPaperEndSignal((byte) 1);
		// None of these layout commands is preceded by the status query.
		assertArrayEquals(bytes(0x1b, '@', 0x1b, '!', 0x28, 0x1d, '!', 0x12, 0x1b, 'M', 1,
				0x1b, 'E', 1, 0x1b, 'E', 0, 0x1b, 'G', 1, 0x1b, 'G', 0,
				0x1b, '-', 1, 0x1b, '-', 2, 0x1b, '-', 0, 0x1b, 'V', 1, 0x1b, 'V', 2, 0x1b, 'V', 0,
				0x1b, '{', 1, 0x1b, '{', 0, 0x1d, 'B', 1, 0x1d, 'B', 0, 0x1b, 'a', 0, 0x1b, 'a', 1, 0x1b, 'a', 2,
				0x1b, ' ', 3, 0x1b, '2', 0x1b, '3', 30,
				// The int overloads send their value low byte first.
				0x1d, 'L', 8, 0, 0x1d, 'L', 0x00, 0x02, 0x1b, '$', 4, 1, 0x1b, '$', 0x2c, 0x01,
				0x1b, 't', 16, 0x1b, 'r', 1, 0x1b, '%', 1, 0x1b, '%', 0, 0x18, 0x1d, 'T', 0,
				0x1b, 'c', '3', 1), sent());
	}

	@Test
	public void printsKanjiText() throws IOException {
		connect("model=\"sw-58s\"");
		printer.selectKanjiCharacterMode();
		printer.selectPrintModeForKanjiCharacters(Printer.PRINT_MODE_FOR_KANJI_DOUBLE_WIDTH);
		printer.turnOneDotWidthUnderlineModeOnForKanjiCharacters();
		printer.turnTwoDotWidthUnderlineModeOnForKanjiCharacters();
		printer.turnUnderlineModeOffForKanjiCharacters();
		printer.setKanjiCharacterSpacing((byte) 1, (byte) 2);
		printer.turnQuadrupleSizeModeOnForKanjiCharacters();
		printer.turnQuadrupleSizeModeOffForKanjiCharacters();
		assertArrayEquals(bytes(0x1c, '&', 0x1c, '!', 0x04, 0x1c, '-', 1, 0x1c, '-', 2, 0x1c, '-', 0,
				0x1c, 'S', 1, 2, 0x1c, 'W', 1, 0x1c, 'W', 0), sent());
	}

	@Test
	public void printsBarcodes() throws IOException {
		connect("model=\"sw-58s\"");
		printer.selectBarcodeHeight((byte) 80);
		printer.setBarcodeWidth((byte) 3);
		printer.selectPrintPositionOfHRICharacters(Printer.PRINT_POSITION_OF_HRI_CHARACTERS_BELOW_THE_BARCODE);
		printer.printBarcode(Printer.BARCODE_SYSTEM_CODE39, bytes('A', '1'));
		printer.printBarcode(Printer.BARCODE_SYSTEM_UPC_A, (byte) 2, bytes('1', '2'));
		// Setup commands go bare and only printBarcode gets the status query; the form without a
		// length sends type 4 and ends the data with 0, while the length form sends type 65 and a
		// count byte.
		assertArrayEquals(bytes(0x1d, 'h', 80, 0x1d, 'w', 3, 0x1d, 'H', 2,
				0x10, 0x04, 0x04, 0x1d, 'k', 4, 'A', '1', 0,
				0x10, 0x04, 0x04, 0x1d, 'k', 65, 2, '1', '2'), sent());
	}

	@Test
	public void printsBitImagesFromReadyBytes() throws IOException {
		connect("model=\"sw-58s\"");
		printer.selectBitImageMode(Printer.BIT_IMAGE_MODE_8_DOT_SINGLE_DENSITY, (byte) 2, (byte) 0, bytes(0x81, 0x42));
		// The int count 300 becomes 0x2c, 0x01.
		printer.selectBitImageMode(Printer.BIT_IMAGE_MODE_8_DOT_DOUBLE_DENSITY, 300, bytes(0xff));
		printer.printRasterBitImage((byte) 0, (byte) 1, (byte) 0, (byte) 2, (byte) 0, bytes(0xf0, 0x0f));
		// Width 260 becomes 0x04 0x01 and height 513 becomes 0x01 0x02.
		printer.printRasterBitImage((byte) 1, 260, 513, bytes(0xaa));
		assertArrayEquals(bytes(0x10, 0x04, 0x04, 0x1b, '*', 0, 2, 0, 0x81, 0x42,
				0x10, 0x04, 0x04, 0x1b, '*', 1, 0x2c, 0x01, 0xff,
				0x10, 0x04, 0x04, 0x1d, 'v', 0x30, 0, 1, 0, 2, 0, 0xf0, 0x0f,
				0x10, 0x04, 0x04, 0x1d, 'v', 0x30, 1, 0x04, 0x01, 0x01, 0x02, 0xaa), sent());
	}

	@Test
	public void printsABitmapAsOneRasterImageOnSw58s() throws IOException {
		connect("model=\"sw-58s\"");
		// Ten pixels make two bytes a row; the leftmost pixel is the top bit, and a pixel prints
		// when its darkness scaled by alpha reaches 128.
		Bitmap bitmap = bitmap(10, 2);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(1, 0, Color.argb(100, 0, 0, 0));
		bitmap.setPixel(2, 0, Color.argb(200, 0, 0, 0));
		bitmap.setPixel(9, 1, Color.BLACK);
		assertEquals(Printer.RESULT_OK, printer.printBitmap(bitmap));
		// Pixel 0 gives 0x80 and pixel 2 at alpha 200 gives 0x20, so row 0 starts with 0xa0, while
		// pixel 1 at alpha 100 stays blank; pixel 9 of row 1 is bit 0x40 of that row's second
		// byte.
		assertArrayEquals(bytes(0x10, 0x04, 0x04, 0x1d, 'v', 0x30, 0, 2, 0, 2, 0, 0xa0, 0x00, 0x00, 0x40), sent());
		// A failed send is the result.
		assertEquals(Printer.TIMEOUT, failingOn(0x1d, 'v').printBitmap(bitmap));
	}

	@Test
	public void printsABitmapAsBandsOnYx112() throws IOException {
		connect("model=\"yx112\"");
		// Width 3 rounds up to 8 columns, 25 rows make two 24-dot bands, and each column's three
		// bytes follow the one before.
		Bitmap bitmap = bitmap(3, 25);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(1, 9, Color.BLACK);
		bitmap.setPixel(2, 24, Color.BLACK);
		printer.printBitmap(bitmap);
		byte[] first = new byte[24];
		// Pixel (0,0) is the top bit of column 0's first byte.
		first[0] = (byte) 0x80;
		// Pixel (1,9) is in column 1, whose bytes start at index 3; row 9 falls in the second of
		// them, index 4, as bit 0x40.
		first[4] = 0x40;
		byte[] second = new byte[24];
		// Pixel (2,24) is row 0 of the second band, in column 2, whose first byte is index 6.
		second[6] = (byte) 0x80;
		// Each band is the yx112 status query followed by the band command with mode 0x21 and 8
		// columns, low byte first.
		byte[] header = bytes(0x1b, 'v', 0x1b, '*', 0x21, 8, 0);
		byte[] expected = new byte[2 * (header.length + 24)];
		System.arraycopy(header, 0, expected, 0, header.length);
		System.arraycopy(first, 0, expected, header.length, 24);
		System.arraycopy(header, 0, expected, header.length + 24, header.length);
		System.arraycopy(second, 0, expected, 2 * header.length + 24, 24);
		assertArrayEquals(expected, sent());
		// A failed band is the result, and no later band follows it.
		assertEquals(Printer.TIMEOUT, failingOn(0x1b, '*').printBitmap(bitmap));
		// Only the first band's two-byte status query is added before the timeout stops the loop.
		assertEquals(expected.length + 2, sent().length);
	}

	@Test
	public void cutsThePaper() throws IOException {
		connect("model=\"sw-58s\"");
		printer.selectCutModeAndCutPaper((byte) 0);
		printer.selectCutModeAndCutPaper((byte) 66, (byte) 3);
		// Each cut gets the status query, and the second form adds its extra byte.
		assertArrayEquals(bytes(0x10, 0x04, 0x04, 0x1d, 'V', 0, 0x10, 0x04, 0x04, 0x1d, 'V', 66, 3), sent());
	}

	@Test
	public void opensTheCashDrawer() throws IOException {
		connect("model=\"sw-58s\"");
		printer.generatePulse((byte) 0, (byte) 25, (byte) 250);
		// The pulse command goes out bare, with no status query.
		assertArrayEquals(bytes(0x1b, 'p', 0, 25, 250), sent());
	}

	@Test
	public void barcodeTypesUpToCodabarAreShiftedAndLaterOnesSentAsGiven() throws IOException {
		connect("model=\"sw-58s\"");
		printer.printBarcode(Printer.BARCODE_SYSTEM_CODABAR, (byte) 1, bytes('A'));
		printer.printBarcode(Printer.BARCODE_SYSTEM_CODE93, (byte) 1, bytes('A'));
		// CODABAR goes out as 71 and CODE93 as 72.
		assertArrayEquals(bytes(0x10, 0x04, 0x04, 0x1d, 'k', 71, 1, 'A', 0x10, 0x04, 0x04, 0x1d, 'k', 72, 1, 'A'),
				sent());
	}

	@Test
	public void checkStatusRefusesAnEmptyRollOnYx112AnUnknownModelAndAClosedPrinter() throws IOException {
		connect("model=\"yx112\" paper=\"out\"");
		assertThrows(PaperExhaustedException.class, () -> printer.selectCutModeAndCutPaper((byte) 0));
		// On yx112 the check is the two-byte query, and the empty roll throws before the cut is
		// written.
		assertArrayEquals(bytes(0x1b, 'v'), sent());

		connect("");
		// With no model, the status check throws, while commands sent without it, such as
		// initializePrinter, still reach the device.
		RuntimeException unknown = assertThrows(RuntimeException.class, () -> printer.printAndLineFeed());
		assertEquals("Unknown printer model: null.", unknown.getMessage());
		assertThrows(RuntimeException.class, () -> printer.printBitmap(bitmap(1, 1)));
		printer.initializePrinter();
		assertArrayEquals(bytes(0x1b, '@'), sent());

		connect("model=\"sw-58s\"");
		// After close, the check's own send fails, and its result code ends the exception message.
		printer.close();
		RuntimeException failed = assertThrows(RuntimeException.class, () -> printer.printAndLineFeed());
		assertEquals("Command send error! " + Printer.DEVICE_NOT_OPEN, failed.getMessage());
	}
}
