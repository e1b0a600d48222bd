package com.mellano.sds.imoc.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.task.LoginTaskFragment;

public class ImocLoginActivity 
    extends AccountAuthenticatorActivity implements LoginTaskFragment.LoginListener {
  
  private static String logTag = "imoc.ImocLoginActivity";

  public static final String EXTRA_ACCOUNT_TYPE = 
      ImocLoginActivity.class.getCanonicalName() + "account_type";
  public static final String EXTRA_ACCOUNT_NAME = 
      ImocLoginActivity.class.getCanonicalName() + "account_name";
  public static final String EXTRA_AUTH_TOKEN_TYPE = 
      ImocLoginActivity.class.getCanonicalName() + "auth_token_type";
  public static final String EXTRA_NEW_ACCOUNT = 
      ImocLoginActivity.class.getCanonicalName() + "new_account";
  public static final String EXTRA_ON_LOAD_TOAST = 
      ImocLoginActivity.class.getCanonicalName() + "on_load_toast";
  
  private AccountManager accountManager;
  private String authTokenType;
  private String accountType;
  private boolean newAccount;
  private String userName;
  private String password;
  private String onLoadMessage;

  // UI references.
  private EditText userNameField;
  private EditText passwordField;
  private View loginForm;
  private View loginStatus;
  private TextView loginStatusMessage;

  private LoginTaskFragment loginTask = null;
  
  /**
   * Show progress bar and hide login view or hide progress bar and show
   * login view
   * 
   * @param show
   *          - true to show progress bar and hide login view
   */
  private void showProgress(final boolean show) {
    loginForm.startAnimation(AnimationUtils.loadAnimation(this, show ? android.R.anim.fade_out : android.R.anim.fade_in));
    loginStatus.startAnimation(AnimationUtils.loadAnimation(this, show ? android.R.anim.fade_in : android.R.anim.fade_out));

    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);

   
  }
  
  /**
   * Hides screen's keyboard
   */
  private void hideKeyboard() {
    InputMethodManager mgr = (InputMethodManager) this
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(loginForm.getWindowToken(),
        InputMethodManager.RESULT_UNCHANGED_SHOWN);
  }

  /**
   * Adds the account to the Account Manager
   * 
   * @param intent
   *          bundle containing account name and auth token
   */
  private void finishLogin(Intent intent) {
    Log.d(logTag, "Enter finishLogin");

    String accountName =
        intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

    if (newAccount) {
      Log.d(logTag, "Adding new account to the device");
      final Account account = new Account(accountName, accountType);
      accountManager.addAccountExplicitly(account, authtoken, null);
    } else {
      Log.d(logTag, "Updating authtoken for existing account");
      Account[] accounts = accountManager.getAccountsByType(accountType);
      
      // Replace an existing account with the same name (if any) with 
      // a new token, and remove all other accounts; without one of that
      // name, the account is added.
      boolean replaced = false;
      for(Account account : accounts) {
        if(account.name.equals(accountName)) {
          accountManager.setPassword(account, authtoken);
          replaced = true;
        } else {
          accountManager.removeAccount(account, null, null);
        }
      }
      if (!replaced) {
        accountManager.addAccountExplicitly(new Account(accountName, accountType), authtoken, null);
      }
    }

    setAccountAuthenticatorResult(intent.getExtras());
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Attempts to sign in the account specified by the login form. If
   * there are form errors (invalid user name, missing fields, etc.), the errors are
   * presented and no actual login attempt is made.
   */
  public void attemptLogin() {
    
    if (loginTask.isLoggingIn()) {
      return;
    }
    
    // Reset errors.
    userNameField.setError(null);
    passwordField.setError(null);

    userName = userNameField.getText().toString();
    password = passwordField.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid password.
    if (TextUtils.isEmpty(password)) {
      passwordField.setError(getString(R.string.error_field_required));
      focusView = passwordField;
      cancel = true;
    }

    // Check for a valid user name.
    if (TextUtils.isEmpty(userName)) {
      userNameField.setError(getString(R.string.error_field_required));
      focusView = userNameField;
      cancel = true;
    } else if (userName.length() < 5 || !userName.matches("[a-zA-Z0-9]+")) {
      userNameField.setError(getString(R.string.error_invalid_userName));
      focusView = userNameField;
      cancel = true;
    } 

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user login attempt.
      loginStatusMessage.setText(R.string.login_progress_signing_in);
      showProgress(true);
      loginTask.startLogin(userName, password);
    }
  }
  
  @Override
  public void onLoginResult(Intent res) {
    if (res.hasExtra("ERR_MSG")) {
      showProgress(false);
      Toast.makeText(this, res.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
    } else {
      finishLogin(res);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    setContentView(R.layout.activity_login);

    accountManager = AccountManager.get(this);
    authTokenType = getIntent().getStringExtra(EXTRA_AUTH_TOKEN_TYPE);
    if (authTokenType == null) {
      authTokenType = "Full access";
    }

    accountType = getIntent().getStringExtra(EXTRA_ACCOUNT_TYPE);
    if (accountType == null) {
      accountType = "com.mellano.sds.imoc.ACCOUNT";
    }

    newAccount = getIntent().getBooleanExtra(EXTRA_NEW_ACCOUNT, false);

    if (savedInstanceState == null) {
      userName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
    } else {
      userName = savedInstanceState.getString("mUserName");
    }
    
    // If no user name provided, assume that this is a new account - 
    // one that hasn't been added yet to the Android's Account Manager
    // and therefore a new account needs to be added for future use
    if(userName == null || userName.isEmpty()) {
      newAccount = true;
    }
        
    userNameField = (EditText) findViewById(R.id.userName);
    userNameField.setText(userName);

    // Restore entered password on activity recreate.
    // For example when screen is rotated
    passwordField = (EditText) findViewById(R.id.password);
    if (savedInstanceState != null) {
      password = savedInstanceState.getString("mPassword");
      passwordField.setText(password);
    }
    
    // Equivalent to clicking the Sign in button
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          hideKeyboard();
          attemptLogin();
          return true;
        }
        return false;
      }
    });
    
    loginForm = findViewById(R.id.login_form);
    loginStatus = findViewById(R.id.login_status);
    loginStatusMessage = (TextView) findViewById(R.id.login_status_message);
    
    findViewById(R.id.sign_in_button).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            hideKeyboard();
            attemptLogin();
          }
        });
    
    // onLoadMessage is cleared once shown, so a recreated activity
    // restores it as null and the message is shown only once
    if (savedInstanceState == null) {
      onLoadMessage = getIntent().getStringExtra(EXTRA_ON_LOAD_TOAST);
    } else {
      onLoadMessage = savedInstanceState.getString("mOnLoadMessage");
    } 
    if (!TextUtils.isEmpty(onLoadMessage)) {
      Toast.makeText(this, onLoadMessage, Toast.LENGTH_SHORT).show();
      onLoadMessage = null;
    }
    
    FragmentManager fm = getFragmentManager();
    loginTask = (LoginTaskFragment) 
        fm.findFragmentByTag("LOGIN_TASK_FRAGMENT");
    
    if(loginTask == null) {
      loginTask = LoginTaskFragment.newInstance();
      fm.beginTransaction().add(loginTask, "LOGIN_TASK_FRAGMENT").commit();
    } else if(loginTask.isLoggingIn()){
      loginForm.setVisibility(View.GONE);
      loginStatus.setVisibility(View.VISIBLE);
    }
    
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mUserName", userName);
    outState.putString("mPassword", password);
    outState.putString("mOnLoadMessage", onLoadMessage);
  }
}
