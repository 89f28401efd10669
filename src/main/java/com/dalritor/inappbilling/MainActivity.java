package com.dalritor.inappbilling;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalritor.inappbilling.debug.Debug;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	
	/** Debug tag, for logging */
	static final String TAG = "InAppBilling";
	
	private IabService mService = null;
	Handler _handler;

	public void init() {
		mService = new IabService();
		mService.SetHandler(_handler);
	}
	public void release() {
		mService = null;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		_handler = new Handler();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Debug.log( TAG, "onActivityResult("+ requestCode+","+ resultCode + "," + data );

		// Pass on the activity result to the helper for handling
		if ( mService == null || !mService.handleActivityResult( requestCode, resultCode, data ) ) {
			// not handled, so pass it on to the superclass
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Debug.log( TAG, "onActivityResult handled by IABUtil." );
		}
	}
	
	public IabService getService() { return mService; }
}
