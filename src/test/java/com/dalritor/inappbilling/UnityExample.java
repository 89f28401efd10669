/*
 * Walks one session through IabService from init to release and prints each result without
 * asserting anything, so the output is read by hand.
 */
package com.dalritor.inappbilling;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// Does what the game's scripts do, and prints what they read.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() {
		MainActivity activity = Robolectric.setupActivity( MainActivity.class );
		activity.init();
		IabService service = activity.getService();
		service.inAppBillingInit( activity, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A" );
		// Lets the setup and inventory work posted to the main looper run before any state is
		// printed.
		idleMainLooper();
		System.out.println( "setup " + service.getSetupResult() + ", in-app " + service.getInAppSupported() + ", inventory " + service.getInventoryFinished() );
		System.out.println( "gas owned " + service.checkInventoryPurchase( "gas" ) );
		// Nothing here sets Stub.paid, so with its default of false the stub refuses and the
		// purchase reports 1.
		service.startPurchaseFlow( activity, "gas", IabService.RC_REQUEST, "payload" );
		System.out.println( "purchase " + service.getPurchaseFinished() + ", result " + service.getPurchaseResult() );
		service.startConsume();
		System.out.println( "consume result " + service.getConsumeResult() );
		service.inAppBillingRelease();
		System.out.println( "setup finished " + service.getSetupFinished() );
	}
}
