package solveto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import solveto.activities.HomeActivity;

/**
 * Starts the app in Robolectric, as README says: the home screen on a database holding two
 * contacts, written as a picture to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

	@Test
	public void start() throws Exception {
		android.content.Context c = Fixtures.reset(true);
		Fixtures.contact(c, "Anna", "Bernard", "Initech");
		Fixtures.contact(c, "Zoe", "Martin", "Acme");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		View v = home.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(System.getProperty("picture", "target/home.png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
