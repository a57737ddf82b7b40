/*
 * Checks that the shared ImageLoader fetches a small story image from the stub server only after
 * sign-in has stored a session cookie. Once signed in, the decoded bitmap must be 104 by 78
 * pixels.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class ImageDownloaderTest {

	private static final String SMALL_IMAGE = "https://api.news.example/Api/News/ImageSmall/1001/104";

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.DATA);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void imagesAreFetchedWithTheStoredCookieThroughRedirects() {
		// Before sign-in the load must fail and give null.
		assertNull(ImageLoader.getInstance().loadImageSync(SMALL_IMAGE));
		TestSupport.signIn(server);
		Bitmap image = ImageLoader.getInstance().loadImageSync(SMALL_IMAGE);
		assertEquals(104, image.getWidth());
		assertEquals(78, image.getHeight());
	}
}
