/*
 * Offers a new application version, passed as an ApplicationUpdate extra, then downloads and
 * installs it. onCreate fills in the version and release notes text, and finds or creates a
 * retained AppUpdateTaskFragment under the tag DOWNLOAD_APP_TASK_FRAGMENT. The download button
 * starts that fragment's download and swaps the main view for a progress view. The fragment
 * reports back through onDownloadFinished, which either hands the downloaded package to the system
 * installer or restores the main view and shows the error.
 */
package com.mellano.sds.imoc.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.ApplicationUpdate;
import com.mellano.sds.imoc.task.AppUpdateTaskFragment;

import java.io.File;

public class ImocAppUpdateActivity 
    extends Activity implements AppUpdateTaskFragment.DownloadListener {
  
  public final static String EXTRA_APPLICATION_UPDATE = 
      ImocAppUpdateActivity.class.getCanonicalName() + "application_update";

  View mainView;
  View downloadProgressView;
  AppUpdateTaskFragment downloadTask = null;
  ApplicationUpdate applicationUpdate;
  
  /**
   * Cross-fades between the main view and the progress view: true fades the main view out and the
   * progress view in, false does the reverse, and visibility is then set to match.
   */
  private void showDownloadProgress(final boolean show) {
    mainView.startAnimation(AnimationUtils.loadAnimation(this, show ? android.R.anim.fade_out : android.R.anim.fade_in));
    downloadProgressView.startAnimation(AnimationUtils.loadAnimation(this, show ? android.R.anim.fade_in : android.R.anim.fade_out));

    mainView.setVisibility(show ? View.GONE : View.VISIBLE);
    downloadProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    
  }
  
  @Override
  public void onDownloadFinished(Bundle data) {
    final AppUpdateTaskFragment.DownloadResult result = 
        (AppUpdateTaskFragment.DownloadResult) data.getSerializable(
            "DOWNLOAD_APP_TASK_RESULT");
    
    switch(result) {
      case SUCCESS:
        final String appDir = 
            data.getString("APP_FILE_LOCATION");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Asks the system to open imoc.apk from the directory the task reported, using the Android
        // package MIME type, which starts the package installer; NEW_TASK lets that screen run in
        // its own task.
        intent.setDataAndType(
            Uri.fromFile(new File(appDir, "imoc.apk")), 
            "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        break;
      default:
        // Any result other than SUCCESS brings the main view back and shows the task's error
        // message as a toast.
        showDownloadProgress(false);
        final String message = 
          data.getString("DOWNLOAD_APP_ERROR_MESSAGE");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_app_update);
    applicationUpdate = 
        (ApplicationUpdate) getIntent().getSerializableExtra(EXTRA_APPLICATION_UPDATE);
    
    mainView = findViewById(R.id.app_update_main_View);
    downloadProgressView = findViewById(R.id.app_update_download_progress_View);
    
    TextView versionText = (TextView) findViewById(R.id.app_update_new_version_Text);
    versionText.setText(getString(R.string.app_update_title) + applicationUpdate.applicationVersion);
    
    TextView releaseNotesText = (TextView) findViewById(R.id.app_update_release_notes_Text);
    releaseNotesText.setText(applicationUpdate.releaseNotes);
    
    final Button downloadButton = 
        (Button) findViewById(R.id.app_update_download_Button);
    downloadButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // downloadTask is read when the button is clicked, after onCreate has assigned it below.
        downloadTask.startDownload(applicationUpdate.downloadUrl);
        showDownloadProgress(true);
      }
    });
    
    FragmentManager fragmentManager = getFragmentManager();
    downloadTask = (AppUpdateTaskFragment) fragmentManager.findFragmentByTag("DOWNLOAD_APP_TASK_FRAGMENT");
    
    if(downloadTask == null) {
      downloadTask = AppUpdateTaskFragment.newInstance();
      fragmentManager.beginTransaction().add(downloadTask, "DOWNLOAD_APP_TASK_FRAGMENT").commit();
    } else if(downloadTask.isDownloading()){
      mainView.setVisibility(View.GONE);
      downloadProgressView.setVisibility(View.VISIBLE);
    }
  }

}
