/*
 * Wraps the Google Play in-app billing service (API version 3) in callback-style calls on one
 * helper instance. startSetup binds to the Play Store service and, once it connects, records
 * whether in-app items and subscriptions are supported. The other calls go through the service
 * object stored by that binding, so they need setup to have connected first. Inventory queries and
 * consumes are posted to a Handler and report to listeners later. A purchase starts an activity
 * whose result the host must pass back to handleActivityResult, and dispose unbinds and clears the
 * shared state.
 */
package com.dalritor.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class IabHelper {
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished( IabResult result );
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished( IabResult result, Inventory inventory );
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished( IabResult result, Purchase purchase );
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished( Purchase purchase, IabResult result );
	}

	Context mContext;
	String mBase64EncodedPublicKey;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * True only when the connected service supports in-app items; dispose resets it to false.
	 */
	boolean mSetupDone;
	boolean mInAppSupported;
	boolean mSubscriptionsSupported;

	/**
	 * Set together with mPurchaseListener by a successful launchPurchaseFlow; a non-null listener
	 * marks one pending purchase, and a later launch replaces both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper( Context context, String base64EncodedPublicKey ) {
		mContext = context;
		mBase64EncodedPublicKey = base64EncodedPublicKey;
	}

	/**
	 * The listener gets the in-app support code when the service connects, or 3 at once if
	 * bindService returns false.
	 */
	public void startSetup( final OnIabSetupFinishedListener listener ) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected( ComponentName name, IBinder binder ) {
				mService = IInAppBillingService.Stub.asInterface( binder );
				String packageName = mContext.getPackageName();
				int response = mService.isBillingSupported( API_VERSION, packageName, ITEM_TYPE_INAPP );
				mInAppSupported = response == 0;
				// Subscription support is stored but affects neither the setup result nor
				// mSetupDone.
				mSubscriptionsSupported = mService.isBillingSupported( API_VERSION, packageName, "subs" ) == 0;
				mSetupDone = mInAppSupported;
				listener.onIabSetupFinished( new IabResult( response, "Setup" ) );
			}
			public void onServiceDisconnected( ComponentName name ) {
				mService = null;
			}
		};
		// The explicit package makes the bind resolve only to the Play Store's billing service.
		Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		if ( !mContext.bindService( intent, mServiceConn, Context.BIND_AUTO_CREATE ) ) {
			listener.onIabSetupFinished( new IabResult( 3, "Setup" ) );
		}
	}

	public boolean isSetup() { return mSetupDone; }
	public boolean inAppSupported() { return mInAppSupported; }
	public boolean subscriptionsSupported() { return mSubscriptionsSupported; }

	/**
	 * After dispose, startSetup must run again before any call that uses mService.
	 */
	public void dispose() {
		mSetupDone = false;
		if ( mServiceConn != null ) {
			mContext.unbindService( mServiceConn );
		}
		mServiceConn = null;
		mService = null;
	}

	/**
	 * new Handler() attaches to the calling thread's Looper, so this must be called from a thread
	 * that has one; the query runs later on that thread's loop.
	 */
	public void queryInventoryAsync( final QueryInventoryFinishedListener listener ) {
		new Handler().post( new Runnable() {
			public void run() {
				Bundle bundle = mService.getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null );
				int response = bundle.getInt( RESPONSE_CODE );
				Inventory inventory = new Inventory();
				// On a non-zero code the listener gets that code and an empty inventory.
				if ( response == 0 ) {
					ArrayList<String> data = bundle.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
					ArrayList<String> signatures = bundle.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
					// Data and signature lists are paired by index; any failure, such as a null
					// list or unparsable JSON, turns the result into 6 and keeps the purchases
					// added before it.
					try {
						for ( int i = 0; i < data.size(); i++ ) {
							inventory.addPurchase( new Purchase( data.get( i ), signatures.get( i ) ) );
						}
					} catch ( Exception e ) {
						response = 6;
					}
				}
				listener.onQueryInventoryFinished( new IabResult( response, "Inventory" ), inventory );
			}
		} );
	}

	/**
	 * Like queryInventoryAsync, this needs a Looper on the calling thread; the service's code
	 * reaches the listener unchanged.
	 */
	public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener ) {
		new Handler().post( new Runnable() {
			public void run() {
				int response = mService.consumePurchase( API_VERSION, mContext.getPackageName(), purchase.getToken() );
				listener.onConsumeFinished( purchase, new IabResult( response, "Consume" ) );
			}
		} );
	}

	public void launchPurchaseFlow( Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData ) throws IntentSender.SendIntentException {
		Bundle bundle = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData );
		int response = bundle.getInt( RESPONSE_CODE );
		// A refusal is reported at once with a null purchase, and no pending purchase is recorded.
		if ( response != 0 ) {
			listener.onIabPurchaseFinished( new IabResult( response, "Purchase" ), null );
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		PendingIntent buyIntent = bundle.getParcelable( "BUY_INTENT" );
		// The outcome comes back through the activity's onActivityResult, which must forward it to
		// handleActivityResult with the same request code.
		activity.startIntentSenderForResult( buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
	}

	public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
		// Returning false lets the caller handle results that belong to something other than this
		// purchase.
		if ( mPurchaseListener == null || requestCode != mRequestCode ) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so a repeated result for the same request returns false.
		mPurchaseListener = null;
		// For example, a cancelled activity gives 1, RESULT_OK with null data gives 6, and
		// RESULT_OK with data lacking RESPONSE_CODE gives 0.
		int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra( RESPONSE_CODE, 0 );
		Purchase purchase = null;
		if ( response == 0 ) {
			try {
				purchase = new Purchase( data.getStringExtra( "INAPP_PURCHASE_DATA" ), data.getStringExtra( "INAPP_DATA_SIGNATURE" ) );
			} catch ( Exception e ) {
				// A parse failure turns a success into 6 and leaves the purchase null.
				response = 6;
			}
		}
		listener.onIabPurchaseFinished( new IabResult( response, "Purchase" ), purchase );
		return true;
	}
}
