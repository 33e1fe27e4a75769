/*
 * Runs the app under Robolectric with native graphics on a fixed 360x640dp xhdpi screen and
 * replays user steps read from a system property. Each step is matched by its prefix and handed to
 * Phone. report then saves a picture and prints the screen and any new outgoing intents, so the
 * output is a numbered log of the run.
 */
package com.selbero.bcliquor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.urbanairship.push.PushManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the content server stand-in and runs the app from its launcher as a user
 * would, then takes the steps given in the system property "steps", separated by '|': "tap:TEXT", "type:TEXT",
 * "enter" (the keyboard's action key), "touch:X,Y" (a point of the saved pictures), "back", "at:LATITUDE,LONGITUDE"
 * (the GPS's fix), "scan:CODE" (the scanner's answer) and "push:TEXT" (a push from the push service). After the start
 * and after each step it prints the current screen and its texts, and the intents the app sent to other apps, and
 * saves target/run/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	/** How many of the intents for other apps are printed. */
	private static int sReported;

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
		// An empty property must give no steps, because "".split would give one empty step, which
		// is unknown and would throw.
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
			// For steps with no colon, indexOf gives -1 and the substring is the whole step, which
			// those steps ignore.
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("tap:")) {
				phone.tap(arg);
			} else if (step.startsWith("type:")) {
				phone.type(arg);
			} else if (step.equals("enter")) {
				phone.enter();
			} else if (step.startsWith("touch:")) {
				String[] at = arg.split(",");
				// A malformed number throws NumberFormatException and ends the run.
				phone.touch(Float.parseFloat(at[0]), Float.parseFloat(at[1]));
			} else if (step.startsWith("push:")) {
				PushManager.deliverPush(phone.current(), arg);
				phone.settle();
			} else if (step.equals("back")) {
				phone.back();
			} else if (step.startsWith("at:")) {
				String[] at = arg.split(",");
				Phone.locate(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
				phone.settle();
			} else if (step.startsWith("scan:")) {
				// The scan answers the last intent sent out, so it must follow a step that started
				// the scanner.
				Intent scan = phone.external.get(phone.external.size() - 1);
				phone.answer(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			// The start saves 00.png and the steps count from 1, so the third step saves 03.png.
			report(phone, dir, ++n, step);
		}
	}

	private static void report(Phone phone, File dir, int n, String step) throws Exception {
		// %02d pads to two digits, so 3 gives 03.png while 100 gives 100.png.
		File png = new File(dir, String.format("%02d.png", n));
		phone.shot(png);
		System.out.println("[" + n + "] " + step + " -> " + phone.describe() + " (" + png + ")");
		// Only intents sent since the last report are printed, and sReported then moves to the end
		// of the list.
		for (Intent intent : phone.external.subList(sReported, phone.external.size())) {
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// A chooser is shown by the intent it wraps.
			System.out.println("    sent " + (inner != null ? "a chooser for " + describe(inner) : describe(intent)));
		}
		sReported = phone.external.size();
	}

	/** An intent for another app: its action and data, and its subject and text. */
	private static String describe(Intent intent) {
		String data = intent.getDataString();
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Absent parts are left out, so a dial intent prints as its action followed by its tel:
		// URI.
		return intent.getAction() + (data != null ? " " + data : "") + (subject != null ? " subject: " + subject : "")
				+ (text != null ? " text: " + text : "");
	}
}
