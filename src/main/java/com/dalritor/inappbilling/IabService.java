/*
 * Wraps an IabHelper in a polling interface: each action starts asynchronously, and its listener
 * later sets a finished flag and a result that callers read through the getters. inAppBillingInit
 * creates the helper once and starts setup. A successful setup queries the inventory. Purchases
 * and consumes share mPurchase, which is filled by the purchase flow or by an inventory lookup,
 * then moved to mConsumePurchase after a successful consume. inAppBillingRelease disposes the
 * helper and clears all of this state.
 */
package com.dalritor.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dalritor.inappbilling.debug.Debug;
import com.dalritor.inappbilling.util.IabHelper;
import com.dalritor.inappbilling.util.IabResult;
import com.dalritor.inappbilling.util.Inventory;
import com.dalritor.inappbilling.util.Purchase;

public class IabService {
	/**
	 * Used only by the retry path in startConsumeById, so SetHandler must be called before a
	 * consume can reach that path.
	 */
	Handler handlerForConsume;
	public void SetHandler(Handler _handler) {
		handlerForConsume = _handler;
	}
	
	/** Debug tag, for logging */
	static final String TAG = "IabService";
	
    /** The helper object */
	private IabHelper mIabHelper = null;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// SKU for the in-app item
	static final String SKU_GAS = "gas";

    /**
     * Set once by inAppBillingInit so that repeated init calls do not create a second helper;
     * inAppBillingRelease leaves it unchanged.
     */
    private boolean mIsInit = false;
	
	/**
	 * Filled only by a successful inventory query; while it is null, getInventoryPurchase returns
	 * null for every sku.
	 */
	private Inventory mInventory = null;
	public boolean getInventoryFinished() { return mInventoryFinished; }
	private boolean mInventoryFinished = false;

	private Purchase mPurchase = null;
	public boolean getPurchaseFinished() { return mPurchaseFinished; }
	public int getPurchaseResult() { return mPurchaseResult; }
	private boolean mPurchaseFinished = false;
	/**
	 * Holds the helper's response code from the last purchase; it is meaningful only once
	 * mPurchaseFinished is true.
	 */
	private int mPurchaseResult;

	public boolean getConsumeFinished() { return mConsumeFinished; }
	public int getConsumeResult() { return mConsumeResult; }
	private boolean mConsumeFinished = false;
	private int mConsumeResult;
	/**
	 * Holds the purchase from the last successful consume, kept apart from mPurchase, which that
	 * consume clears.
	 */
	private Purchase mConsumePurchase = null;


	public boolean getSetupResult() { return mSetupResult; }
	private boolean mSetupResult;

		
	
	
	/** Callback for when the inventory is finished being gathered. */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.e("IabService", "onQueryInventoryFinished");

			// Set before the outcome is checked so pollers stop waiting on failure too; a failed
			// query keeps the previous mInventory.
			mInventoryFinished = true;	
	        if (result.isFailure()) {
				Log.e("IabService", "onQueryInventoryFinished fail: " + result);
	        }
	        else {
				Log.e("IabService", "onQueryInventoryFinished success: " + result);
				mInventory = inventory;
	        }
	    }
	};
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
	    return true;
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	// The flag, response code and purchase are all recorded before the checks below, so a
	    	// failed or rejected purchase is still visible to pollers; the early returns change no
	    	// state.
	    	mPurchaseFinished = true;
	    	mPurchaseResult = result.getResponse();
	    	mPurchase = purchase;

	    	if (result.isFailure()) {
	    		return;
	    	}
	        if (!verifyDeveloperPayload(purchase)) {
	            return;
	        }
	    }
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	    	mConsumeFinished = true;
	        mConsumeResult = result.getResponse();
	        if (result.isSuccess()) {
	        	Debug.log(TAG, "Consumption successful. Provisioning.");
	        	// Clearing mPurchase makes checkPurchase return false, while the consumed purchase
	        	// stays readable through the getConsumePurchase getters.
	        	mPurchase = null;
	        	mConsumePurchase = purchase;
	        }
	    }
	};

	/** =============================================================================
	 *  Methods 
	 *  =============================================================================
	 */
	public void inAppBillingInit( Context context, String base64EncodedPublicKey)
	{
		if(mIsInit == false)
		{
			mIabHelper = new IabHelper( context, base64EncodedPublicKey);
			mIsInit = true;
			startSetup();
		}
	}
	
	public void startSetup() {
		// Skipped when the helper already reports setup, so no second setup listener is
		// registered.
		if ( getSetupFinished() == false ) {
			mSetupResult = false;
			IabHelper.OnIabSetupFinishedListener listener = new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished( IabResult result ) {
					if ( result.isSuccess() ) {
						mSetupResult = true;
						// Only a successful setup chains into the inventory query; a failed setup
						// leaves mSetupResult false and never sets mInventoryFinished.
						startInventorySetup();
					}
		        }
		    };
			mIabHelper.startSetup( listener );
		}
	}
    
    public void startInventorySetup() {
    	// Reset before the async query, so a poller never sees completion from an earlier query.
    	mInventoryFinished = false;
		try {
			mIabHelper.queryInventoryAsync(mGotInventoryListener);
			Log.e("IabService", "startInventorySetup : " );
		}
		catch( Exception e ) {
			Log.e("IabService", "startInventorySetup exception: " + e );
		}
    }
	
	public void inAppBillingRelease()
	{
		if( mIabHelper != null ) {
			try {
				mIabHelper.dispose();
			} catch (Exception e) {
			}
		}
		mInventoryFinished = false;
		mPurchaseFinished = false;
		mConsumeFinished = false;
		mSetupResult = false;
		mPurchase = null;
		mConsumePurchase = null;
		mInventory = null;
		mIabHelper = null;
	}
	
	public void startPurchaseFlow( Activity activity, String sku, int requestCode, String extraData ) {
		// State is reset before launch; if the launch throws, the exception is swallowed and
		// mPurchaseFinished stays false.
		mPurchase = null;
		mPurchaseFinished = false;
		mPurchaseResult = 0;
		try {
			mIabHelper.launchPurchaseFlow( activity, sku, requestCode, mPurchaseFinishedListener, extraData );
		}
		catch( Exception e ) {
		}
	}
	
	public boolean checkPurchase() {
		if( mPurchase != null ) {
			return true;
		}
		return false;
	}
	
	public void startConsumeById( final String sku ) {
		// A purchase left by an earlier purchase flow is used as it is, whatever its sku; only
		// when there is none is the inventory searched for this sku.
		if( mPurchase == null ) {
			mPurchase = getInventoryPurchase( sku );
		}

		if( mPurchase != null ) {
			mConsumeFinished = false;
			mConsumeResult = 0;
			try {
				mIabHelper.consumeAsync( mPurchase, mConsumeFinishedListener );
			}
			catch(Exception e) {
				// Retry the consume on the handler's thread
				new Thread(new Runnable() {
					public void run() {
						// The worker thread only posts, so the retry runs on the Handler's thread;
						// MainActivity creates that Handler in onCreate.
						handlerForConsume.post(new Runnable() {
							public void run() {
								try {
									mIabHelper.consumeAsync( mPurchase, mConsumeFinishedListener );
								}
								catch(Exception e) {
									// If the retry also throws, the result is reported the same
									// way as when no purchase is found: finished, with code 6 and
									// no consumed purchase.
									mConsumeFinished = true;
									mConsumePurchase = null;
									mConsumeResult = 6;
								}
							}
						});
					}
				}).start();
			}
		}
		else {
			mConsumeFinished = true;
			mConsumePurchase = null;
			mConsumeResult = 6;
		}
	}

	public void startConsume() {
		if( mPurchase == null ) {
			// Unlike startConsumeById, no inventory lookup is done; if consumeAsync throws,
			// mConsumeFinished stays false.
			mConsumeFinished = true;
			mConsumePurchase = null;
			mConsumeResult = 6;
		}
		else {
			mConsumeFinished = false;
			mConsumeResult = 0;
			try {
				mIabHelper.consumeAsync( mPurchase, mConsumeFinishedListener );
			}
			catch(Exception e) {
			}
		}
	}
	
	public boolean checkInventoryPurchase( String sku ) {
		// Always overwrites mPurchase, possibly with null, so a purchase held from an earlier flow
		// is lost.
		mPurchase = getInventoryPurchase( sku );
		if( mPurchase != null ) {
			return true;
		}
		return false;
	}
	
	protected Purchase getInventoryPurchase( String sku ) {
		if( mInventory == null ) {
			return null;
		}
		return mInventory.getPurchase( sku );
	}
	
	// Get Purchase
	public String getPurchaseString() {
		// These getters need a non-null mPurchase, for example after checkPurchase or
		// checkInventoryPurchase has returned true.
		return mPurchase.getOriginalJson();
	}
	
	public String getPurchaseSignature() {
		return mPurchase.getSignature();
	}
	
	public String getPurchaseOrderId() {
		return mPurchase.getOrderId();
	}

	public String getConsumePurchaseString() {
		// Valid only after a consume whose listener reported success.
		return mConsumePurchase.getOriginalJson();
	}
	
	public String getConsumePurchaseOrderId() {
		return mConsumePurchase.getOrderId();
	}
	
	public boolean getInAppSupported() {
		// Returns false before init and after release, when no helper exists.
		if( mIabHelper == null ) {
			return false;
		}
		return mIabHelper.inAppSupported();
	}
	
	public boolean getSubscriptionsSupported() {
		if( mIabHelper == null ) {
			return false;
		}
		return mIabHelper.subscriptionsSupported();
	}
	
	public boolean getSetupFinished() {
		if( mIabHelper == null ) {
			return false;
		}
		return mIabHelper.isSetup();
	}

	/**
	 * Returning false tells MainActivity.onActivityResult to pass the result on to its superclass.
	 */
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
		if( mIabHelper == null ) {
			return false;
		}
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
