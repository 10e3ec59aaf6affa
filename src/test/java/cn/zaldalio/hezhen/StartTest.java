/*
 * Checks that the manifest's launcher activity is the login screen with its phone and password
 * fields, finding it through the package manager as a home screen would. NATIVE graphics mode
 * makes view drawing real, so the PNG written afterwards holds actual pixels.
 */
package cn.zaldalio.hezhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: with the stub service and printer running, the host starts the app (App.onCreate),
 * then the activity the manifest names as launcher, and writes a picture of that screen to
 * target/screens/launcher.png. README: mvn -B -q test -Dtest=StartTest
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensLoginScreenWithPhoneAndPassword() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Null when the manifest names no launcher, which fails the test on the next line.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup lays out the window, so the decor view has a non-zero size for the bitmap below.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View root = activity.getWindow().getDecorView();
		assertEquals("cn.zaldalio.hezhen.activity.LoginActivity", launcher.getName());
		assertTrue(root.findViewById(R.id.txtPhone) instanceof EditText);
		// isShown also requires every parent to be visible, not only the field itself.
		assertTrue(root.findViewById(R.id.txtPassword).isShown());

		// Sized to the laid-out window, with 8 bits per ARGB channel.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "launcher.png"))) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
