/*
 * Exercises IabService under Robolectric against the billing stub. Each test starts from a fresh
 * activity and an empty, unpaid stub, buys through a simulated purchase activity and drives posted
 * work by idling the main looper. The tests cover setup and release, refused and paid purchases,
 * inventory and consuming from both the main thread and a thread without a looper.
 */
package com.dalritor.inappbilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService.Stub;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class IabServiceTest {
	MainActivity mActivity = Robolectric.setupActivity( MainActivity.class );
	IabService mService;

	@Before
	public void init() {
		// The stub's state is static, so it is reset here or purchases would carry over between
		// tests.
		Stub.paid = false;
		Stub.owned.clear();
		mActivity.init();
		mService = mActivity.getService();
		mService.inAppBillingInit( mActivity, "key" );
		// Runs the work init posted to the main looper before the tests read its state.
		idleMainLooper();
	}

	void buy( String sku ) {
		Stub.paid = true;
		mService.startPurchaseFlow( mActivity, sku, IabService.RC_REQUEST, "" );
		// Sends the recorded buy intent, then passes the activity it started, whose intent carries
		// the purchase data, back as the result.
		shadowOf( mActivity ).getLastIntentSenderRequest().send();
		mActivity.onActivityResult( IabService.RC_REQUEST, Activity.RESULT_OK, shadowOf( mActivity ).getNextStartedActivity() );
	}

	@Test
	public void startAndRelease() {
		assertTrue( mService.getSetupFinished() && mService.getInAppSupported() && mService.getSubscriptionsSupported() && mService.getInventoryFinished() );
		mService.inAppBillingRelease();
		assertFalse( mService.getSetupFinished() );
	}

	@Test
	public void purchase() {
		mService.startPurchaseFlow( mActivity, "gas", IabService.RC_REQUEST, "" );
		assertTrue( mService.getPurchaseFinished() && mService.getPurchaseResult() == 1 && !mService.checkPurchase() );
		buy( "gas" );
		assertTrue( mService.getPurchaseResult() == 0 && mService.getPurchaseString().contains( "\"productId\":\"gas\"" ) );
		// The pending purchase was cleared when the first result was handled, so a repeat is
		// ignored.
		assertFalse( mService.handleActivityResult( IabService.RC_REQUEST, Activity.RESULT_OK, null ) );
	}

	@Test
	public void inventory() {
		buy( "gas" );
		buy( "oil" );
		mService.startInventorySetup();
		idleMainLooper();
		assertTrue( mService.checkInventoryPurchase( "gas" ) && mService.checkInventoryPurchase( "oil" ) );
	}

	@Test
	public void consume() throws Exception {
		buy( "gas" );
		String orderId = mService.getPurchaseOrderId();
		mService.startConsume();
		idleMainLooper();
		assertEquals( orderId, mService.getConsumePurchaseOrderId() );
		mService.startConsume();
		assertEquals( 6, mService.getConsumeResult() );
		buy( "oil" );
		orderId = mService.getPurchaseOrderId();
		// the game calls from a thread without a looper
		Thread game = new Thread( new Runnable() {
			public void run() {
				mService.startConsumeById( "oil" );
			}
		} );
		game.start();
		game.join();
		// Polls at most 99 times, about 0.9 seconds in all, idling the main looper until the
		// consume started on the other thread finishes.
		for ( int i = 0; i < 99 && !mService.getConsumeFinished(); i++ ) {
			Thread.sleep( 9 );
			idleMainLooper();
		}
		assertEquals( orderId, mService.getConsumePurchaseOrderId() );
	}
}
