package com.selbero.bcliquor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the content server stand-in and runs the app from its launcher as a user
 * would, then takes the steps given in the system property "steps", separated by '|': "tap:TEXT", "type:TEXT",
 * "back", "at:LATITUDE,LONGITUDE" (the GPS's fix) and "scan:CODE" (the scanner's answer). After the start and after
 * each step it prints the current screen and its texts and saves target/run/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	@Test
	public void run() throws Exception {
		File dir = new File("target/run");
		dir.mkdirs();
		// native graphics sets itself up on the first thread that uses it: let that be this one
		Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		b.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(16));
		Phone phone = Phone.launch();
		report(phone, dir, 0, "start");
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("tap:")) {
				phone.tap(arg);
			} else if (step.startsWith("type:")) {
				phone.type(arg);
			} else if (step.equals("back")) {
				phone.back();
			} else if (step.startsWith("at:")) {
				String[] at = arg.split(",");
				Phone.locate(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
				phone.settle();
			} else if (step.startsWith("scan:")) {
				Intent scan = phone.external.get(phone.external.size() - 1);
				phone.answer(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			report(phone, dir, ++n, step);
		}
	}

	private static void report(Phone phone, File dir, int n, String step) throws Exception {
		File png = new File(dir, String.format("%02d.png", n));
		phone.shot(png);
		System.out.println("[" + n + "] " + step + " -> " + phone.describe() + " (" + png + ")");
	}
}
