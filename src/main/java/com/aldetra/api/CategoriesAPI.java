/*
 * Client for the category endpoints. Each public method starts its own thread, sends a
 * cookie-carrying GET or POST through Apache HttpClient, parses the JSON reply and reports to the
 * activity through ICategories or INews with a RequestState. Callbacks run on that worker thread,
 * not the UI thread, and the activity must implement the interface it is cast to. close() detaches
 * the activity, and requests still running then return without calling back.
 */
package com.aldetra.api;

import static com.aldetra.App.PUBLISHER_ID;

import android.app.Activity;
import android.util.Log;

import com.aldetra.database.DataController;
import com.aldetra.database.DataController.RequestState;
import com.aldetra.gazeta.ua.R;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.json.StartActivity;
import com.aldetra.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesAPI {

	/**
	 * The GET URLs carry PUBLISHER_ID in the path; the POST URLs send it as a form field instead.
	 */
	private final String TOGLE_CATEGORY_URL = "https://api.publisher.example/Api/Category/ToggleDisabled";
	private final String SET_ALL_ENABLED_URL = "https://api.publisher.example/Api/Category/DeleteDisabled/" + PUBLISHER_ID;
	private final String GET_ALL_DISABLED_URL = "https://api.publisher.example/Api/Category/GetDisabled/" + PUBLISHER_ID;
	private final String SET_DISABLED_URL = "https://api.publisher.example/Api/Category/AddDisabled";
	private final String GET_ALL_PABLISHERS_CATEGORIES = "https://api.publisher.example/Api/Category/GetByPublisher/" + PUBLISHER_ID;
	/**
	 * Used both as the Context for the cookie and the database writes and as the callback target;
	 * null after close.
	 */
	private Activity activity;
	/**
	 * Replaced by a new instance on each write and shared by all worker threads.
	 */
	private DataController newsDataController;

	public CategoriesAPI(Activity activity) {
		this.activity = activity;
	}

	public void close() {
		activity = null;
	}

	/**
	 * Also true while the activity is finishing, so no callback reaches an activity that is going
	 * away.
	 */
	public boolean isClosed() {
		return activity == null || activity.isFinishing();
	}

	/**
	 * Always ends in onGetAllPublishersCategories when the activity is still open, whether the
	 * request failed, the JSON was bad or the write succeeded; the callback carries no status, so
	 * the caller reads the stored categories to learn the outcome.
	 */
	public void getAllPublishersCategories() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String allPublishersCategoriesRequest = getRequestWithCookie(GET_ALL_PABLISHERS_CATEGORIES);
				Log.v("TESTING", "allPublishersCategoriesRequest = " + allPublishersCategoriesRequest);
				if (allPublishersCategoriesRequest == null) {
					if (activity == null || activity.isFinishing()) {
						return;
					} else {
						((INews) activity).onGetAllPublishersCategories();
					}
				} else {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(allPublishersCategoriesRequest);
						if (activity == null || activity.isFinishing()) {
							return;
						} else {
							newsDataController = new DataController();
							newsDataController.writeCategories(activity, jsonObject);
							// Checked again after writeCategories, since the write can take long
							// enough for the activity to finish.
							if (activity == null || activity.isFinishing()) {
								return;
							} else {
								((INews) activity).onGetAllPublishersCategories();
							}
						}
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
						if (!isClosed()) {
							((INews) activity).onGetAllPublishersCategories();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * A null reply shows a toast and reports NO_INTERNET; bad JSON or a missing "Authenticated"
	 * also reports NO_INTERNET but without the toast; "Authenticated": false reports BAD_COOKIE
	 * and writes nothing.
	 */
	public void getBlockedCategories() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String blockedCategoriesRequest = getRequestWithCookie(GET_ALL_DISABLED_URL);
				Log.v("TESTING", "blockedCategoriesRequest = " + blockedCategoriesRequest);
				if (blockedCategoriesRequest == null) {
					if (activity == null || activity.isFinishing()) {
						return;
					} else {
						ToastUtils.showToast(activity.getString(R.string.no_connection_with_internet), activity);
						((ICategories) activity).onGetBlockedCategories(RequestState.NO_INTERNET);
					}
				} else {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(blockedCategoriesRequest);
						if (activity == null || activity.isFinishing()) {
							return;
						} else {
							// getBoolean throws JSONException if the key is missing or not a
							// boolean, which lands in the catch below.
							boolean isAuthorized = jsonObject.getBoolean("Authenticated");
							if (isAuthorized) {
								newsDataController = new DataController();
								newsDataController.writeBlockedCategories(activity, jsonObject);
								((ICategories) activity).onGetBlockedCategories(RequestState.AUTHORIZED);
							} else {
								((ICategories) activity).onGetBlockedCategories(RequestState.BAD_COOKIE);
							}
						}
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
						if (!isClosed()) {
							((ICategories) activity).onGetBlockedCategories(RequestState.NO_INTERNET);
						}
					}
				}
			}
		}).start();
	}

	public void toggleCategory(final int id, final boolean state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// For id 12 and state false the form body is
				// PublisherId=131&CategorieId=12&Toggle=false, as String.valueOf gives "true" or
				// "false".
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("PublisherId", PUBLISHER_ID));
				nameValuePairs.add(new BasicNameValuePair("CategorieId", String.valueOf(id)));
				nameValuePairs.add(new BasicNameValuePair("Toggle", String.valueOf(state)));
				String toggleCategoryRequest = postRequestWithCookie(TOGLE_CATEGORY_URL, nameValuePairs);
				Log.v("TESTING", "toggleCategoryRequest = " + toggleCategoryRequest);
				if (toggleCategoryRequest == null) {
					if (activity == null || activity.isFinishing()) {
						return;
					} else {
						((ICategories) activity).onToggleCategory(RequestState.NO_INTERNET);
					}
				} else {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(toggleCategoryRequest);
						if (activity == null || activity.isFinishing()) {
							return;
						} else {
							boolean isAuthorized = jsonObject.getBoolean("Authenticated");
							if (isAuthorized) {
								((ICategories) activity).onToggleCategory(RequestState.AUTHORIZED);
							} else {
								((ICategories) activity).onToggleCategory(RequestState.BAD_COOKIE);
							}
						}
					} catch (JSONException e) {
						// On bad JSON no callback is made here, unlike getBlockedCategories.
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}
				}
			}
		}).start();
	}

	public void setCategoriesDisabled(final ArrayList<Integer> categoriesIdList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One CategoriesIds field per id under the same key, e.g. [3, 7] gives
				// PublisherId=131&CategoriesIds=3&CategoriesIds=7; an empty list sends only
				// PublisherId.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(categoriesIdList.size() + 1);
				nameValuePairs.add(new BasicNameValuePair("PublisherId", PUBLISHER_ID));
				for (Integer id : categoriesIdList) {
					nameValuePairs.add(new BasicNameValuePair("CategoriesIds", String.valueOf(id)));
				}
				String allCategoriesDisabledRequest = postRequestWithCookie(SET_DISABLED_URL, nameValuePairs);
				Log.v("TESTING", "allCategoriesDisabledRequest = " + allCategoriesDisabledRequest);
				if (allCategoriesDisabledRequest == null) {
					if (activity == null || activity.isFinishing()) {
						return;
					} else {
						((ICategories) activity).onAllCategoriesDisabled(RequestState.NO_INTERNET);
					}
				} else {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(allCategoriesDisabledRequest);
						if (activity == null || activity.isFinishing()) {
							return;
						} else {
							boolean isAuthorized = jsonObject.getBoolean("Authenticated");
							if (isAuthorized) {
								((ICategories) activity).onAllCategoriesDisabled(RequestState.AUTHORIZED);
							} else {
								((ICategories) activity).onAllCategoriesDisabled(RequestState.BAD_COOKIE);
							}
						}
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}
				}
			}
		}).start();
	}

	public void setAllCategoriesEnabled() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A plain GET with no body; the outcome is reported through the same RequestState
				// values as the POST methods.
				String allCategoriesEnabledRequest = getRequestWithCookie(SET_ALL_ENABLED_URL);
				Log.v("TESTING", "allCategoriesEnabledRequest = " + allCategoriesEnabledRequest);
				if (allCategoriesEnabledRequest == null) {
					if (activity == null || activity.isFinishing()) {
						return;
					} else {
						((ICategories) activity).onAllCategoriesEnabled(RequestState.NO_INTERNET);
					}
				} else {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(allCategoriesEnabledRequest);
						if (activity == null || activity.isFinishing()) {
							return;
						} else {
							boolean isAuthorized = jsonObject.getBoolean("Authenticated");;
							if (isAuthorized) {
								((ICategories) activity).onAllCategoriesEnabled(RequestState.AUTHORIZED);
							} else {
								((ICategories) activity).onAllCategoriesEnabled(RequestState.BAD_COOKIE);
							}
						}
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Returns the reply body with "\n" after each line, or null on failure. A failed execute only
	 * prints the error and leaves inputStream null, so the InputStreamReader constructor throws,
	 * the catch logs it and null is returned, which callers report as NO_INTERNET. The HTTP status
	 * is not checked, so an error page comes back as text and fails later as JSON.
	 */
	private String postRequestWithCookie(String url, List<NameValuePair> nameValuePairs) {
		InputStream inputStream = null;
		String response = null;
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
		String cookie = StartActivity.getCookie(activity);
		httppost.setHeader("Cookie", cookie);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// UrlEncodedFormEntity encodes the pairs in list order, matching the Content-type
			// header set above.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httppost);
			HttpEntity httpEntity = null;
			if (httpResponse != null) {
				httpEntity = httpResponse.getEntity();
				inputStream = httpEntity.getContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			inputStream.close();
			return stringBuilder.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return response;
	}

	/**
	 * Same flow as postRequestWithCookie without a body: the body text on success, null when the
	 * request or the read fails.
	 */
	private String getRequestWithCookie(String url) {
		InputStream inputStream = null;
		String response = null;
		HttpGet httpget = new HttpGet(url);
		String cookie = StartActivity.getCookie(activity);
		httpget.setHeader("Cookie", cookie);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpget);
			HttpEntity httpEntity = null;
			if (httpResponse != null) {
				httpEntity = httpResponse.getEntity();
				inputStream = httpEntity.getContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			inputStream.close();
			return stringBuilder.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return response;
	}
}
