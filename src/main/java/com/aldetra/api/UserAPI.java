/*
 * Runs user account actions against a remote HTTP service for an Android activity: sign-in by
 * device id, sign-in with credentials, sign-up, sign-out, and fetching the last configuration.
 * Dialog-driven methods read input on the UI thread into instance fields, then start a background
 * thread whose Runnable reads those fields and calls postRequest or getRequest. postRequest
 * records the response's first Set-Cookie header in a shared field, and the sign-in code reads it
 * straight afterwards to store the cookie in private shared preferences under IUser.USER_COOKIE.
 * getRequest sends the stored cookie back. Callbacks cast the activity to IUser, so those paths
 * need an activity implementing IUser.
 */
package com.aldetra.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aldetra.gazeta.ua.R;
import com.aldetra.interfaces.IUser;
import com.aldetra.json.StartActivity;
import com.aldetra.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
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

public class UserAPI 
{
	/**
	 * Used for dialogs, toasts, shared preferences and IUser callbacks; set to null by close().
	 */
	private Activity activity;
	/**
	 * The three credential fields hold the last values typed into a dialog and are read later by
	 * the background Runnables, so each thread sends whatever was entered most recently.
	 */
	private String userName;
	private String password;
	private String confirmPassword;
	/**
	 * Written by postRequest from the last response; the sign-in paths clear it before their
	 * request so only a header from that response can be stored.
	 */
	private Header cookieHeader;
	/**
	 * Last configuration response; reset to null before each fetch.
	 */
	private String result;
	
	/**
	 * Preference key under which a successful credential sign-in stores the entered user name.
	 */
	final private String USER_LOGIN = "login";
	final private String USER_PASSWORD = "password";
	
	final private String SING_UP_URL = "https://api.service.example/Api/User/SignUp";
	final private String SING_IN_URL = "https://api.service.example/Api/User/SignIn";
	final private String SING_OUT_URL = "https://api.service.example/Api/User/SignOut";
	final private String AUTO_SING_IN_URL = "https://api.service.example/api/User/autoSignIn";
	final private String LAST_CONFIG_URL = "https://api.service.example/api/user/GetLastConfig";
	final private String LAST_CONFIG_WITH_PARAM_URL = LAST_CONFIG_URL +"/1";
	
	
	public UserAPI(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Afterwards isClosed returns true, and the device-id sign-in then skips its toast, preference
	 * and callback steps.
	 */
	public void close()
	{
		this.activity = null;
	}
	
	public boolean isClosed()
	{
		// Also true while the activity is finishing, so work that finishes late does not touch a
		// closing screen.
		return (activity == null || activity.isFinishing());
	}
	
	/**
	 * Posts the device's ANDROID_ID as "deviceid" on a new thread. With no response it shows a
	 * no-connection toast and, for a StartActivity, opens the list activity with false. If
	 * authenticated and a cookie arrived, it saves the cookie and calls onSingIn; otherwise it
	 * shows the synchronization toast.
	 */
	public void singInByDeviceId()
	{

		Thread signInThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				String android_id = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
				cookieHeader = null;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("deviceid", android_id));	
				String singInByDeviceIdRequest = postRequest(AUTO_SING_IN_URL, nameValuePairs);
				
				Log.v("TESTING", "singInByDeviceIdRequest = "+ singInByDeviceIdRequest);
				
				// postRequest returns null when the request or reading the body failed.
				if (singInByDeviceIdRequest == null)
				{
					if (activity != null && !activity.isFinishing())
					{
						ToastUtils.showToast(activity.getString(R.string.no_connection_with_internet), activity);
						if (activity instanceof StartActivity)
							((StartActivity)activity).startListActivity(false);
					}
				}
				else
				{
					try
					{
						JSONObject jobj = new JSONObject(singInByDeviceIdRequest);
						// Both are needed: an authenticated reply without a Set-Cookie header
						// stores nothing and falls through to the toast branch.
						if (jobj.getBoolean("Authenticated") && cookieHeader != null)
						{
							String cookie = cookieHeader.getValue();
							// Keeps only the part before the first ';', e.g. "sid=abc; path=/"
							// becomes "sid=abc", dropping cookie attributes.
							if (cookie.indexOf(";") >= 0)
								cookie = cookie.substring(0, cookie.indexOf(";"));
							// Checked again because the activity may have been closed while the
							// request was in flight.
							if (activity != null && !activity.isFinishing())
							{
								SharedPreferences.Editor editor = activity.getSharedPreferences(
									    activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
								editor.putString(IUser.USER_COOKIE, cookie);
									editor.apply();
									((IUser)activity).onSingIn();
							}
						}
						else if (!isClosed())
							ToastUtils.showToast(activity.getString(R.string.syncronization_ok), activity);
						
					} catch(JSONException e)
					{
						Log.e("JSON Parser", "Error parsing data "+ e.toString());
					}
				}
			}
		});
		signInThread.start();
	}
	
	/**
	 * Shows the dialog only when StartActivity.isOnline reports a connection; otherwise nothing
	 * happens.
	 */
	public void signIn()
	{		
		if (StartActivity.isOnline(activity))
		{
			final Dialog singInDialog = new Dialog(activity);
			singInDialog.setContentView(R.layout.signin);
			singInDialog.setTitle(activity.getString(R.string.sign_in));
			final EditText editTextUserName = (EditText) singInDialog.findViewById(R.id.editTextUserNameToLogin);
			final EditText editTextPassword = (EditText) singInDialog.findViewById(R.id.editTextPasswordToLogin);
			Button btnSignIn = (Button) singInDialog.findViewById(R.id.buttonSignIn);
			btnSignIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					userName = editTextUserName.getText().toString();
					password = editTextPassword.getText().toString();
										
					// Whitespace-only input counts as filled. On an empty field the dialog stays
					// open so the user can correct it.
					if(userName.equals("") || password.equals(""))
					{
						Toast.makeText(activity.getApplicationContext(),
								"Field Vaccant", Toast.LENGTH_LONG).show();
					}
					else
					{
						startSingInThread();
						singInDialog.dismiss();
					}		
				}
			});				
			singInDialog.show();
		}
	}
	
	/**
	 * Shared by the sign-in button and by a sign-up that the server answers with code 2.
	 */
	private void startSingInThread()
	{
		Thread singInThread = new Thread(new SingInThread());
		singInThread.start();
	}
	
	/**
	 * Requires all three fields to be non-empty and the password to equal its confirmation; either
	 * failure shows a toast and keeps the dialog open.
	 */
	public void signUp()
	{
		if (StartActivity.isOnline(activity))
		{
			final Dialog singUpDialog = new Dialog(activity);
			singUpDialog.setContentView(R.layout.signup);
			singUpDialog.setTitle(activity.getString(R.string.sign_up));
			final EditText editTextUserName = (EditText)singUpDialog.findViewById(R.id.editTextUserName);
			final EditText editTextPassword = (EditText)singUpDialog.findViewById(R.id.editTextPassword);
			final EditText editTextConfirmPassword = (EditText)singUpDialog.findViewById(R.id.editTextConfirmPassword);
			Button buttonSignUp = (Button)singUpDialog.findViewById(R.id.buttonCreateAccount);
			buttonSignUp.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					userName = editTextUserName.getText().toString();
					password = editTextPassword.getText().toString();
					confirmPassword = editTextConfirmPassword.getText().toString();
					
					if (userName.equals("") || password.equals("") || confirmPassword.equals(""))
						ToastUtils.showToast("Field Vaccant", activity);
					else
					{
						if (!password.equals(confirmPassword))
							ToastUtils.showToast("Password Does Not Matches", activity);
						else
						{
							SingUpThread singUpThread = new SingUpThread();
							Thread thread = new Thread(singUpThread);
							thread.start();
							singUpDialog.dismiss();
						}
					}
				}
			});
			singUpDialog.show();
		}
	}
	
	/**
	 * Confirmation dialog: OK starts the sign-out request on a new thread, Cancel only dismisses.
	 */
	public void signOut()
	{
		if (StartActivity.isOnline(activity))
		{
			final Dialog signOutDialog = new Dialog(activity);
			signOutDialog.setContentView(R.layout.signout);
			signOutDialog.setTitle(activity.getString(R.string.sign_out));
			final Button buttonOKSignIn = (Button) signOutDialog.findViewById(R.id.button_sign_out_ok);
			buttonOKSignIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Thread singOutThread = new Thread(new SingOutThread());
					singOutThread.start();
					signOutDialog.dismiss();
				}
			});
		
			final Button buttonCancelSignIn = (Button) signOutDialog.findViewById(R.id.button_sign_out_cancel);
			buttonCancelSignIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					signOutDialog.dismiss();
				}
			});	
			signOutDialog.show();
		}
	}
	
	/**
	 * The callback runs on the background thread and receives null when the request or read
	 * failed.
	 */
	public void getLastConfig()
	{
		if (StartActivity.isOnline(activity))
		{
			result = null;
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					result = getRequest(LAST_CONFIG_URL);
					Log.v("TESTING", "getLastConfig result = "+ result);
					((IUser)activity).onLastConfigReceived(result);
				}
			});
			
			thread.start();
		}
	}
	
	/**
	 * Sends a form-encoded POST with an x-DeviceType header and stores the response's first
	 * Set-Cookie header, or null if there is none, in cookieHeader. The body is read line by line
	 * with each line ending in "\n", so {"a":1} comes back as {"a":1} followed by a newline.
	 */
	private String postRequest(String adress, List<NameValuePair>nameValuePairs)
    {
    	InputStream is = null;
    	String result = null;    
    	HttpPost httppost = new HttpPost(adress);
    	httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
    	HttpClient httpclient = new DefaultHttpClient();     
        try 
        {
        	httppost.setHeader("x-DeviceType", "Android");
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost); 
            if (response != null)
            {
            	HttpEntity entity = response.getEntity();
            	cookieHeader = response.getFirstHeader("Set-Cookie");
            	is = entity.getContent(); 	  
            }
        } catch (ClientProtocolException e) 
        {
        	e.printStackTrace();
        } catch (IOException e) 
        {
            e.printStackTrace();
        } 
        
        // If the request threw, is is still null, constructing the reader throws, and the catch
        // logs it, so the method returns null.
        try
        {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	while ((line = reader.readLine()) != null) 
        		sb.append(line + "\n");        	
        	is.close(); 
        	result = sb.toString();
        } catch(Exception e)
        {            
        	Log.e("Buffer Error", "Error converting result " + e.toString());
        }    
        return result;    
    }  
	
	
	/**
	 * Same reading and null-on-failure as postRequest, but sends the stored cookie and does not
	 * touch cookieHeader.
	 */
	private String getRequest(String adress)
    {
    	InputStream is = null;
    	String result = null;    
    	HttpGet httpget = new HttpGet(adress);
    	String cookie = StartActivity.getCookie(activity);
    	httpget.setHeader("Cookie", cookie);
    	HttpClient httpclient = new DefaultHttpClient();     
        try 
        {
            HttpResponse response = httpclient.execute(httpget); 
            if (response != null)
            {
            	HttpEntity entity = response.getEntity();
            	is = entity.getContent(); 	  
            }
        } catch (ClientProtocolException e) 
        {
        	e.printStackTrace();
        } catch (IOException e) 
        {
            e.printStackTrace();
        } 
        
        try
        {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	while ((line = reader.readLine()) != null) 
        		sb.append(line + "\n");        	
        	is.close(); 
        	result = sb.toString();
        } catch(Exception e)
        {            
        	Log.e("Buffer Error", "Error converting result " + e.toString());
        }    
        return result;    
    }  
	
	/**
	 * Posts the entered email, password and confirmation, then reads Message.Code from the JSON
	 * reply.
	 */
	class SingUpThread implements Runnable
	{
		@Override
		public void run() 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("email", userName));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("passwordConfirm", confirmPassword));
			String singUpHttpRequest = postRequest(SING_UP_URL, nameValuePairs);
			
			Log.v("TESTING", "singUpHttpRequest = "+ singUpHttpRequest);
			if (singUpHttpRequest == null)
				return;
			
			// Stays -1 when the reply cannot be parsed, so only an explicit code of 2 leads on to
			// an automatic sign-in with the same credentials.
			int code = -1;
			JSONObject jobj = null;
			try
			{
				jobj = new JSONObject(singUpHttpRequest);
				JSONObject msg = jobj.getJSONObject("Message");
				code = msg.getInt("Code");
				
			} catch(JSONException e)
			{
				Log.e("JSON Parser", "Error parsing data "+ e.toString());
			}
			if (code == 2)
			{
				startSingInThread();
			}
		}	
	}
	
	/**
	 * On an authenticated reply with a cookie, saves the user name and the trimmed cookie. It
	 * gives no UI feedback on failure, unlike the device-id path.
	 */
	class SingInThread implements Runnable
	{
		@Override
		public void run() 
		{
			cookieHeader = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", userName));
			nameValuePairs.add(new BasicNameValuePair("password", password));		
			String singInHttpRequest = postRequest(SING_IN_URL, nameValuePairs);
			
			Log.v("TESTING", "singInHttpRequest = "+ singInHttpRequest);
			if (singInHttpRequest == null)
				return;
			
			JSONObject jobj = null;
			try
			{
				jobj = new JSONObject(singInHttpRequest);
				if (jobj.getBoolean("Authenticated") && cookieHeader != null)
				{
					String cookie = cookieHeader.getValue();
					if (cookie.indexOf(";") >= 0)
						cookie = cookie.substring(0, cookie.indexOf(";"));
					SharedPreferences.Editor editor = activity.getSharedPreferences(
						    activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
					editor.putString(USER_LOGIN, userName);
					editor.putString(IUser.USER_COOKIE, cookie);
					editor.apply();
				}
				
			} catch(JSONException e)
			{
				Log.e("JSON Parser", "Error parsing data "+ e.toString());
			}
		}	
	}
	
	/**
	 * Treats the sign-out as successful only when the reply explicitly says Authenticated is
	 * false, and only then removes the stored cookie.
	 */
	class SingOutThread implements Runnable
	{		
		@Override
		public void run() 
		{
			String singOutHttpRequest = getRequest(SING_OUT_URL);
			Log.v("TESTING", "singOutHttpRequest = "+ singOutHttpRequest);
			// Defaults to true so that a missing response or unparsable JSON is reported as a
			// sign-out error and leaves the cookie in place.
			boolean isAuthenticated = true;
			JSONObject jobj = null;
			try
			{
				if (singOutHttpRequest != null)
				{
					jobj = new JSONObject(singOutHttpRequest);
					isAuthenticated = jobj.getBoolean("Authenticated");
				}
			} catch(JSONException e)
			{
				Log.e("JSON Parser", "Error parsing data "+ e.toString());
			}
			if (isAuthenticated)
				ToastUtils.showToast("Sign out error", activity);
			else
			{
				ToastUtils.showToast("Sign out completed", activity);
				SharedPreferences.Editor editor = activity.getSharedPreferences(
					    activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
				editor.remove(IUser.USER_COOKIE);
				editor.apply();
			}
		}
	}
}
