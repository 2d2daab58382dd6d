/*
 * Walks one session in the order the printer needs, getInstance, powerOn, open, commands, close
 * and powerOff, against the printer the settings name, asserting nothing.
 */
package cn.com.pelnofen.printer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The README's example: prints a short receipt on the printer that the settings name. Robolectric
 * only hosts it. Run it with mvn -B test -Dtest=ReceiptExample; with stubs/printer.xml the bytes
 * land in target/receipt.bin.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

	@Test
	public void printReceipt() {
		// It neither clears Printer.printer nor sets the printer.settings property, so the
		// settings come from the run's configuration.
		Printer printer = Printer.getInstance(RuntimeEnvironment.getApplication());
		printer.powerOn();
		printer.open();

		printer.initializePrinter();
		printer.escPosCommandSend("Thank you!\n".getBytes(StandardCharsets.US_ASCII));
		printer.printBarcode(Printer.BARCODE_SYSTEM_CODE39, "A42".getBytes(StandardCharsets.US_ASCII));
		Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
		// Every black pixel prints, so on sw-58s each of the four rows becomes two 0xff bytes.
		logo.eraseColor(Color.BLACK);
		printer.printBitmap(logo);
		printer.selectCutModeAndCutPaper((byte) 0);

		printer.close();
		printer.powerOff();
	}
}
