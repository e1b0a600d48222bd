/*
 * Runs a login in the background and reports to the attached activity, which must implement
 * LoginListener. The retained fragment keeps its LoginTask across activity recreation. The
 * listener is replaced on attach and cleared on detach, so a result arriving while detached is not
 * delivered. The result is an Intent whose extras carry the account name, auth token, provisioned
 * component IDs and possibly an application update, or ERR_MSG on failure.
 */
package com.mellano.sds.imoc.task;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.mellano.sds.imoc.activity.ImocMainActivity;
import com.mellano.sds.imoc.connector.EdsConnector;
import com.mellano.sds.imoc.dto.ApplicationUpdate;
import com.mellano.sds.imoc.dto.AuthInfo;
import com.mellano.sds.imoc.dto.UserProfile;

public class LoginTaskFragment extends Fragment {

  public static interface LoginListener {
    public void onLoginResult(Intent bundle);
  }
  
  private String logTag = "imoc.LoginTaskFragment";
  private LoginListener listener;
  private LoginTask loginTask;
  
  public static LoginTaskFragment newInstance() {
    return new LoginTaskFragment();
  }

  public void startLogin(String userName, String password) {
    loginTask = new LoginTask(userName, password);
    loginTask.execute();
  }
  
  public boolean isLoggingIn() {
    // True from startLogin until the result is delivered or the task is cancelled.
    return loginTask != null;
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    listener = (LoginListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setRetainInstance(true);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
  
  public class LoginTask extends AsyncTask<Void, Void, Intent> {
    private String userName;
    private String password;

    public LoginTask(String userName, String password) {
      this.userName = userName;
      this.password = password;
    }

    /**
     * Steps run in order: login for the token, then the user profile, then an optional update
     * check. An exception in the first two stops there and its message becomes ERR_MSG, while
     * whatever was already put into the bundle stays.
     */
    protected Intent authenticate(Void... params) {
      Log.d(logTag, "Enter authenticating");
      
      Bundle data = new Bundle();
      try {
        EdsConnector connector = EdsConnector.getInstance(getActivity());
        AuthInfo authInfo = connector.login(userName, password);
        data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
        data.putString(AccountManager.KEY_AUTHTOKEN, authInfo.token);
        
        UserProfile userProfile = connector.getUserProfile(userName);
        
        // A user with no component IDs counts as a failed login, and the thrown message ends up as
        // ERR_MSG.
        if(userProfile.componentIds.isEmpty()) {
          throw new Exception(
              "User is not provisioned to use iMOC. Please contact administrator");
        }
        data.putStringArray(
            ImocMainActivity.PROVISIONED_COMPONENTS_EXTRA, 
            userProfile.componentIds.toArray(new String[]{}));
        
        // Nested so that a failed update check is only logged and does not fail the login.
        try {
          ApplicationUpdate applicationUpdate = 
              connector.getApplicationUpdate(userName);
          if(applicationUpdate != null) {
            data.putSerializable(
                ImocMainActivity.APPLICATION_UPDATE_EXTRA, applicationUpdate);
          }
        } catch (Exception e) {
          Log.d(logTag, "Failed to retrieve application update:" +
              e.getMessage() + ". Will try next time application is started.");
        }
        
      } catch (Exception ex) {
        data.putString("ERR_MSG", ex.getMessage());
      }
      
      final Intent res = new Intent();
      res.putExtras(data);
      return res;
    }

    protected void deliverResult(Intent intent) {
      // Cleared before notifying, so isLoggingIn is false when the listener runs.
      loginTask = null;
      if(listener != null) {
        listener.onLoginResult(intent);
      }
    }
    
    @Override
    protected Intent doInBackground(Void... params) {
      return authenticate(params);
    }
    
    @Override
    protected void onCancelled() {
      loginTask = null;
    }
    
    @Override
    protected void onPostExecute(final Intent intent) {
      deliverResult(intent);
    }
  }
  
}
