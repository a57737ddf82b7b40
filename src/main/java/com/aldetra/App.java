/*
 * Sets up the process-wide image loader once at start-up and holds state that other components
 * share: a news list and a lazily created Random. onCreate configures the ImageLoader singleton
 * with the cookie-sending downloader, so images load with the same session as other requests.
 */
package com.aldetra;

import android.app.Application;

import com.aldetra.database.DatabaseContract;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Random;

public class App extends Application {

	public static final String PUBLISHER_ID = "131";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String WIDTH = "app_width";
	public static final String NEED_ANIMATION_KEY = "need animation";

	public static final boolean isGA = true;

	public int actionBarHeight;
	public int titleBarHeight;

	/**
	 * Null until setNews is called; the setter stores the caller's list itself, so later changes
	 * to that list are seen through getNews.
	 */
	private ArrayList<DatabaseContract.News> news;
	private Random random;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity or service of the process, so the loader
		// is configured before anything asks it for an image.
		initImageLoader();
	}

	public ArrayList<DatabaseContract.News> getNews() {
		return news;
	}

	public void setNews(ArrayList<DatabaseContract.News> news) {
		this.news = news;
	}

	// Create global configuration and initialize ImageLoader with this
	// configuration
	private void initImageLoader() {
		
		// Memory cache takes 30% of available memory and keeps one decoded size per URI; the disk
		// cache holds up to 900 files named by MD5 of the URI; LIFO makes the newest request load
		// first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.imageDownloader(new AuthURLConnectionImageDownloader(this))
				.threadPriority(5).denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(30).discCacheFileCount(900).discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);
	}

	public Random getRandom() {
		// Made on first call and reused, so every caller draws from one sequence.
		if (random == null) {
			random = new Random();
		}

		return random;
	}
}
