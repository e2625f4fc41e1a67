/*
 * Starts pmw_main_popup with a launcher MAIN intent. While the current activity is finishing, it
 * builds whatever activity that one started next, so the chain ends on the screen a user would
 * see. It then waits for the app's initialisation and prints every visible, non-empty text view
 * under the decor view, depth first. Finally it renders the decor view in native graphics mode to
 * a PNG at the path in the start.png system property, or target/start.png when that property is
 * unset.
 */
package ccc71.pmw.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the launcher entry as the launcher would, follows the activity it hands
 * over to, prints what the screen shows and writes it to target/start.png. Run by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class pmw_start {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("ccc71.newpmw", pmw_main_popup.class.getName());
		Activity activity = Robolectric.buildActivity(pmw_main_popup.class, intent).setup().get();
		// An activity that finishes without starting another ends the loop and is the one printed
		// and drawn.
		while (activity.isFinishing()) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null)
				break;
			System.out.println("handed over to " + next.getComponent().getClassName());
			activity = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		pmw_main_test.waitForInit();
		View root = activity.getWindow().getDecorView();
		System.out.println("screen " + activity.getClass().getName() + " shows:");
		print(root);
		// Sizes the bitmap to the decor view as laid out by setup; ARGB_8888 keeps transparency in
		// the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View v) {
		// A view that is invisible or gone is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
