/*
 * Fetches the details of one ticket in the background and hands them to the attached activity,
 * which must implement TicketDetailsListener. The fragment retains its instance, so a running
 * GetTicketDetailsTask survives activity recreation. onAttach and onDetach swap the listener, and
 * a result that arrives while no activity is attached is dropped. The task asks EdsConnector for
 * the ticket; if that fails, it signs in again with the token stored for the first account of type
 * com.mellano.sds.imoc.ACCOUNT and retries once, and every failure yields a null list.
 */
package com.mellano.sds.imoc.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.mellano.sds.imoc.connector.EdsConnector;
import com.mellano.sds.imoc.dto.AotsTicket;
import com.mellano.sds.imoc.dto.KeyValuePair;

import java.util.List;

public class GetTicketDetailsTaskFragment extends Fragment {
  
  public static interface TicketDetailsListener {
    public void onTicketDetails(List<KeyValuePair> details);
  }
  
  private final String logTag = "imoc.GetTicketDetailsTaskFragment";
  private TicketDetailsListener listener;
  // Kept from onAttach, so a fetch goes on while the fragment is detached.
  private Context context;
  /**
   * Non-null from fetchTicketDetails until the result is delivered or the task is cancelled;
   * isFetching reads it.
   */
  private GetTicketDetailsTask ticketTask;
  
  public static GetTicketDetailsTaskFragment newInstance() {
    return new GetTicketDetailsTaskFragment();
  }
  
  /**
   * Replaces ticketTask with a new task for ticketId, so only the latest task is tracked.
   */
  public void fetchTicketDetails(String ticketId) {
    ticketTask = new GetTicketDetailsTask();
    ticketTask.execute(ticketId);
  }
  
  public boolean isFetching() {
    return ticketTask != null && !ticketTask.isCancelled();
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    listener = (TicketDetailsListener) activity;
    context = activity.getApplicationContext();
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
  
  private class GetTicketDetailsTask extends AsyncTask<String, Void, List<KeyValuePair>> {
    
    protected List<KeyValuePair> loadTicketDetails(String... ticketIds) {
      String ticketId = ticketIds[0];
      EdsConnector connector =
          EdsConnector.getInstance(context);
      
      AotsTicket ticket = null;
      
      // Cancellation is checked before each network call so that a cancelled fetch stops as soon
      // as possible.
      if(isCancelled()) {
        return null;
      }
      
      try {
        ticket = connector.getAotsTicket(ticketId);
      } catch (Exception e) {
        Log.d(logTag, "Initial getTicketDetails call failed:" + e.getMessage() + 
            ". Will try to re-authenticate the user using previous token");
      }
      
      // A null ticket covers both an exception and a call that returned nothing; in either case
      // one re-authentication and retry follow.
      if(ticket == null) {
        // Try to get ticket details once again after re-authenticating the user
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(
            "com.mellano.sds.imoc.ACCOUNT");
        
        if(accounts.length == 0) {
          Log.d(logTag, "Can't find account!!!!");
          return null;
        }
        Account account = accounts[0];
        // The stored account password holds the auth token that ImocLoginActivity saved at login,
        // and it is reused here to sign in without the user's password.
        String previousToken = accountManager.getPassword(account);
        
        if(isCancelled()) {
          return null;
        }
        
        try {
          connector.loginWithToken(account.name, previousToken);
        } catch (Exception e) {
          Log.d(logTag, "Re-authentication call failed:" + e.getMessage() +
              ". User will have to perform a full login");
          return null;
        }
        
        if(isCancelled()) {
          return null;
        }
        
        try {
          ticket = connector.getAotsTicket(ticketId);
        } catch (Exception e) {
          Log.d(logTag, "getTicketDetails call failed after re-authentication:" +
              e.getMessage() + ". User will have to perform a full login");
          return null;
        }
      }
      
      // A ticket still missing after signing in again gives no details.
      if(isCancelled() || ticket == null) {
        return null;
      }
      
      return ticket.details;
    }
    
    protected void deliverTicketDetails(List<KeyValuePair> details) {

      // Cleared before notifying, so isFetching is already false when the listener runs.
      ticketTask = null;
      if(listener != null) {
        listener.onTicketDetails(details);
      }
    }
    
    @Override
    protected List<KeyValuePair> doInBackground(String... ticketIds) {
      return loadTicketDetails(ticketIds);
    }
    
    @Override
    protected void onCancelled() {
      ticketTask = null;
    }
    
    @Override
    protected void onPostExecute(List<KeyValuePair> details) {
      deliverTicketDetails(details);
    }
    
  }
  
}
