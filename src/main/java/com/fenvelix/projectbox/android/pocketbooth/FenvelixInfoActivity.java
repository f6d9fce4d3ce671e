/*
 * Shows an info screen from the paladoneinfo layout. Its two public View handlers each open an
 * external store link through an ACTION_VIEW intent, and back navigation plays custom pop
 * animations.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class FenvelixInfoActivity extends Activity {
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.paladoneinfo);
	    }
	 
	 public void downloadPBClicked(View v) {
		 startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=APP_PACKAGE_ID")));
	 }
	 
	 public void downloadPBPartyClicked(View v) {
		 startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://itunes.apple.com/us/app/APP_SLUG/idAPP_ID?mt=8&uo=6&at=AFFILIATE_TOKEN&ct=CAMPAIGN_TOKEN")));
	 }
	 
	 @Override
	 public void onBackPressed() {
	     super.onBackPressed();
	     // Runs after super.onBackPressed() finishes the activity, so these pop animations replace
	     // the default exit transition.
	     overridePendingTransition(R.anim.pop_entering, R.anim.pop_exiting);

	 }
}
