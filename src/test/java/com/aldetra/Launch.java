/*
 * Runs StartActivity against a stub server fed from stubs/server/data.tsv, then builds
 * NewsListActivity from the intent the splash screen started. It prints each row's title and date,
 * or the visible big-image header, and saves the drawn screen as a PNG. Native graphics mode and
 * the fixed w360dp-h640dp qualifiers give a real bitmap of a known size. The server is stopped in
 * finally even when a wait fails.
 */
package com.aldetra;

import static com.aldetra.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetra.database.NewsListActivity;
import com.aldetra.json.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import apiserver.ApiServer;

/**
 * The app's start as its host would run it (README): the launcher, then the news list it opens.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

	@Test
	public void launch() throws Exception {
		ApiServer server = TestSupport.startServer(Files.readAllLines(Path.of("stubs/server/data.tsv")));
		try {
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			// Once StartActivity is finishing, its next started intent is the one the list is
			// built from.
			waitFor("the splash screen to finish", start::isFinishing);
			NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class,
					shadowOf(start).getNextStartedActivity()).setup().get();
			ListView rows = ((View) list.findViewById(com.aldetra.gazeta.ua.R.id.NewsList)).findViewById(android.R.id.list);
			// rows may be null if the lookup found nothing; more than two adapter items counts as
			// a loaded list.
			waitFor("the list's rows", () -> rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
			// A fixed two-second pause leaves time for images to load before the screen is drawn.
			Thread.sleep(2000);
			waitFor("images", () -> true);
			View screen = list.getWindow().getDecorView();
			for (int i = 0; i < rows.getChildCount(); i++) {
				TextView title = rows.getChildAt(i).findViewById(com.aldetra.gazeta.ua.R.id.NewsListTitle);
				TextView date = rows.getChildAt(i).findViewById(com.aldetra.gazeta.ua.R.id.NewsListData);
				TextView header = rows.getChildAt(i).findViewById(com.aldetra.gazeta.ua.R.id.BigImageText);
				// Story rows have a title view; other rows are printed only while their header
				// text is visible.
				if (title != null) {
					System.out.println("row: " + title.getText() + " | " + date.getText());
				} else if (header != null && header.getVisibility() == View.VISIBLE) {
					System.out.println("header: " + header.getText());
				}
			}
			// The bitmap takes the decor view's size; PNG is lossless, so the quality value 100
			// has no effect.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/news_list.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved as target/news_list.png");
		} finally {
			TestSupport.tearDown(server);
		}
	}
}
