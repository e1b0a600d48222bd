/*
 * Decides where the app goes after the splash. A background task finds the app's first stored
 * account, resumes a session with its stored password, loads the user profile and checks for an
 * app update. It returns a Bundle tagged with a UserInfoResult. A fully authenticated, provisioned
 * user goes straight to the main screen. Every other outcome opens the login screen for a result,
 * and a successful login result is forwarded to the main screen. The splash finishes after each
 * path.
 */
package com.mellano.sds.imoc.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.connector.EdsConnector;
import com.mellano.sds.imoc.dto.ApplicationUpdate;
import com.mellano.sds.imoc.dto.UserProfile;

/**
 * 
 * Main activity; Presents the splash screen and redirects to login
 * or main screen as appropriate
 * 
 */
public class ImocSplashActivity extends Activity {

    /**
     * Outcomes of the background check; handleUserInfoResult chooses the next screen from them.
     */
    private enum UserInfoResult {
    	NEW_USER,
    	AUTH_OK,
    	NON_PROVISIONED_USER,
    	AUTH_ERROR
    }
	
	UserInfoTask userInfoTask;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The login result's extras are copied as they are into the main activity intent. The
		// splash finishes whatever the result, so a cancelled login leaves the app.
		if(resultCode == RESULT_OK) {
			// Login succeeded; launch the main activity
			Intent mainActivityIntent = new Intent(ImocSplashActivity.this, ImocMainActivity.class);
			mainActivityIntent.putExtras(data.getExtras());
        	startActivity(mainActivityIntent);
		}
		
		// Kill the splash to enable fresh restart of app
		//  (will need to start from scratch if user returns later)
    	finish();
	}

	@Override
	public void onBackPressed() {

		// cancel(false) does not interrupt the running work. loadUserInfo checks isCancelled
		// between network steps and returns early, and a cancelled task gets onCancelled instead
		// of onPostExecute.
		if(userInfoTask != null) {
			userInfoTask.cancel(false);
		}
		
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set default values on first run
		PreferenceManager.setDefaultValues(this,
		        R.xml.preferences, false);
		
		setContentView(R.layout.activity_splash);
		
		userInfoTask = new UserInfoTask();
		userInfoTask.execute();
		
	}
	 
	private class UserInfoTask extends AsyncTask<Void,Void,Bundle> {

		final AccountManager accountManager;
		
		UserInfoTask() {
			accountManager = AccountManager.get(getApplication());
		}
		
		@Override
		protected Bundle doInBackground(Void... params) {
			return loadUserInfo(params);
	    }
		
		@Override
		protected void onCancelled() {
			// Clears the field so later back presses do not try to cancel a finished task again.
			userInfoTask = null;
		}

		@Override
	    protected void onPostExecute(Bundle result) {
			handleUserInfoResult(result);
	    }
		
		protected Bundle loadUserInfo(Void... params) {

			if(isCancelled()) {
				return null;
			}
			
			Bundle result = new Bundle();
			// Only the first account of this type is used; the later login branches fetch it again
			// by index 0.
			Account[] accounts = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT");
			
			if(accounts.length == 0) {					
				// New user; send to login
			    try {
			          // New users have no network work to do, so a 1.5 second pause keeps the
			          // splash visible. An interruption only shortens it.
			          Thread.sleep(1500);
			      } catch (InterruptedException e) {
			      }
				result.putSerializable("UserInfoTaskResult", UserInfoResult.NEW_USER);
				return result;
			} else {
				final Account user = accounts[0];
				final EdsConnector connector = EdsConnector.getInstance(getApplication());
				String password = accountManager.getPassword(user);
				try {
					// A failed session resume ends with AUTH_ERROR, which sends the user to login
					// with the account name prefilled.
					connector.loginWithToken(user.name, password);
				} catch (Exception e1) {
					Log.d("imoc.ImocSplashActivity", "Failed to start new session:"+e1.getMessage()+". User will have to perform a full login");
					result.putSerializable("UserInfoTaskResult", UserInfoResult.AUTH_ERROR);
					return result;
				}

				if(isCancelled()) {
					return null;
				}

				UserProfile userInfo = null;
				try {
					userInfo = connector.getUserProfile();
				} catch (Exception e1) {
					Log.d("imoc.ImocSplashActivity", "Failed to retrieve user info:"+e1.getMessage()+". User will not be able to advance beyond login screen");
					result.putSerializable("UserInfoTaskResult", UserInfoResult.AUTH_ERROR);
					return result;
				}

				if(isCancelled()) {
					return null;
				}

				// A profile with no component IDs cannot receive alerts and is reported as
				// NON_PROVISIONED_USER instead of AUTH_OK.
				if (userInfo.componentIds.isEmpty()) {
					result.putSerializable("UserInfoTaskResult", UserInfoResult.NON_PROVISIONED_USER);
					return result;
				}

				
				result.putSerializable("UserProfile", userInfo);
				result.putSerializable("UserInfoTaskResult", UserInfoResult.AUTH_OK);
				
				// Check for update
				try {
					// An update check failure does not change the AUTH_OK result. The
					// "ApplicationUpdate" key is only present when an update object came back,
					// which is what containsKey tests later.
					ApplicationUpdate applicationUpdate = connector.getApplicationUpdate();
					if(applicationUpdate != null) {
						result.putSerializable("ApplicationUpdate", applicationUpdate);
					}
				} catch (Exception e) {
					// Can continue without application update; it will be retrieved next launch
					Log.d("imoc.ImocSplashActivity", "Failed to retrieve application update:"+e.getMessage()+". Will try next time application is started.");
				}

				return result;
			}
			
		}
		
		protected void handleUserInfoResult(Bundle result) {
			// Reads the outcome written under "UserInfoTaskResult" in loadUserInfo.
			UserInfoResult userInfoTaskResult = (UserInfoResult) result.getSerializable("UserInfoTaskResult");

			Intent intent;
			Account account;
			
			// Launch the main activity or the login screen depending on the result
			switch (userInfoTaskResult) {
				case NEW_USER:
					// New user; send to login
					intent = new Intent(ImocSplashActivity.this, ImocLoginActivity.class);
		            intent.putExtra(ImocLoginActivity.EXTRA_ACCOUNT_TYPE, "com.mellano.sds.imoc.ACCOUNT");
		            intent.putExtra(ImocLoginActivity.EXTRA_AUTH_TOKEN_TYPE, "Full access");
		            intent.putExtra(ImocLoginActivity.EXTRA_NEW_ACCOUNT, true);
		            startActivityForResult(intent, 0);
		            
					break;

				case AUTH_OK:
					// Authenticated user; launch Main activity with alerts
					intent = new Intent(ImocSplashActivity.this, ImocMainActivity.class);

					Bundle mainActivityExtras = new Bundle();
					
					UserProfile userInfo = (UserProfile)result.getSerializable("UserProfile");					
					// The component ID collection becomes a String array, which the main activity
					// turns back into a set for the drawer.
					mainActivityExtras.putStringArray(ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, 
							userInfo.componentIds.toArray(
								new String[userInfo.componentIds.size()]));
					
					if(result.containsKey("ApplicationUpdate")) {
						mainActivityExtras.putSerializable(ImocMainActivity.APPLICATION_UPDATE_EXTRA, result.getSerializable("ApplicationUpdate"));
					}
					intent.putExtras(mainActivityExtras);
		        	startActivity(intent);
		        	// Only this branch finishes here; the login branches finish in
		        	// onActivityResult once login returns.
		        	finish();
					break;
					
				case NON_PROVISIONED_USER:
					// identified user, but after login
					//  no components returned (user cannot receive any alerts)
					account = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT")[0];			
					intent = new Intent(ImocSplashActivity.this, ImocLoginActivity.class);
		            intent.putExtra(ImocLoginActivity.EXTRA_ACCOUNT_TYPE, "com.mellano.sds.imoc.ACCOUNT");
		            intent.putExtra(ImocLoginActivity.EXTRA_AUTH_TOKEN_TYPE, "Full access");
		            intent.putExtra(ImocLoginActivity.EXTRA_ACCOUNT_NAME, account.name);
		            intent.putExtra(ImocLoginActivity.EXTRA_ON_LOAD_TOAST, 
		            		"User is not provisioned to receive alerts. Please contact administrator");
					
		            startActivityForResult(intent, 0);
		            
					break;
				// Reached for AUTH_ERROR: login opens with the existing account name and an
				// authentication failure toast.
				default:
					// identified user, but the session or user info could not be obtained;
					//  send to log on screen with the existing account name
					//  as the default choice for login
					account = accountManager.getAccountsByType("com.mellano.sds.imoc.ACCOUNT")[0];			
					intent = new Intent(ImocSplashActivity.this, ImocLoginActivity.class);
		            intent.putExtra(ImocLoginActivity.EXTRA_ACCOUNT_TYPE, "com.mellano.sds.imoc.ACCOUNT");
		            intent.putExtra(ImocLoginActivity.EXTRA_AUTH_TOKEN_TYPE, "Full access");
		            intent.putExtra(ImocLoginActivity.EXTRA_ACCOUNT_NAME, account.name);
		            intent.putExtra(ImocLoginActivity.EXTRA_ON_LOAD_TOAST, 
		            		"Unable to authenticate user");
		            startActivityForResult(intent, 0);
					break;
				
			}

		}
		
	}
	
}
