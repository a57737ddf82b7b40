/*
 * Plain value holders for one story and one banner entry. Nothing here reads or writes a database;
 * callers fill the objects through the setters and read them back through the getters.
 */
package com.aldetra.database;

/**
 * Rows of the News and Banners tables as the screens hold them.
 */
public class DatabaseContract {

	/**
	 * uid and imageSmall have setters but no getters, so this class only lets code store them.
	 */
	public static class News {
		private int id;
		private String uid;
		private String title;
		/**
		 * The setter keeps the caller's array itself, so later changes to that array show here.
		 */
		private byte[] imageSmall;
		/**
		 * Kept as a String; any date formatting is left to the code that shows it.
		 */
		private String publicationDate;
		private String fullText;
		private String url;
		/**
		 * favorite, toRead and readingState are ints; the tests in this document read the matching
		 * News columns as 0 or 1.
		 */
		private int favorite;
		private int toRead;
		private int readingState;
		private String marker;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setImageSmall(byte[] imageSmall) {
			this.imageSmall = imageSmall;
		}

		public String getPublicationDate() {
			return publicationDate;
		}

		public void setPublicationDate(String publicationDate) {
			this.publicationDate = publicationDate;
		}

		public String getFullText() {
			return fullText;
		}

		public void setFullText(String fullText) {
			this.fullText = fullText;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getFavorite() {
			return favorite;
		}

		public void setFavorite(int favorite) {
			this.favorite = favorite;
		}

		public int getToRead() {
			return toRead;
		}

		public void setToRead(int toRead) {
			this.toRead = toRead;
		}

		public int getReadingState() {
			return readingState;
		}

		public void setReadingState(int readingState) {
			this.readingState = readingState;
		}

		public String getMarker() {
			return marker;
		}

		public void setMarker(String marker) {
			this.marker = marker;
		}
	}

	/**
	 * The tests expect BannersUtils.getBanner to return one of these, with id -1 when no banner
	 * fits and value holding the banner's url or null.
	 */
	public static class Banner {
		private int id;
		private String value;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
