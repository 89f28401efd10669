// Stand-in for Google Play's billing service (v3), which can't be had here. Unpaid:
// a purchase answers 1 unless a test's own call sets paid. It signs nothing.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.*;

public interface IInAppBillingService {
	int isBillingSupported( int apiVersion, String packageName, String type );
	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload );
	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken );
	int consumePurchase( int apiVersion, String packageName, String purchaseToken );

	class Stub implements IInAppBillingService {
		public static boolean paid = false;
		public static final Map<String, String> owned = new LinkedHashMap<>();
		static int sOrders;

		/**
		 * The binder is ignored and a fresh local Stub comes back, unlike the generated AIDL
		 * method, which gives null for a null binder and otherwise an interface backed by that
		 * binder; all Stubs share the static paid and owned state.
		 */
		public static IInAppBillingService asInterface( IBinder binder ) {
			return new Stub();
		}

		public int isBillingSupported( int apiVersion, String packageName, String type ) {
			return "inapp".equals( type ) || "subs".equals( type ) ? 0 : 3;
		}

		public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) {
			Bundle bundle = new Bundle();
			bundle.putInt( "RESPONSE_CODE", paid ? 0 : 1 );
			if ( paid ) {
				String token = sku + "." + ++sOrders;
				Map<String, String> purchase = new HashMap<>();
				purchase.put( "orderId", "order." + sOrders );
				purchase.put( "productId", sku );
				purchase.put( "purchaseToken", token );
				purchase.put( "developerPayload", developerPayload );
				owned.put( token, new JSONObject( purchase ).toString() );
				Intent data = new Intent().putExtra( "INAPP_PURCHASE_DATA", owned.get( token ) ).putExtra( "INAPP_DATA_SIGNATURE", "" );
				bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( ActivityThread.currentApplication(), sOrders, data, PendingIntent.FLAG_IMMUTABLE ) );
			}
			return bundle;
		}

		public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) {
			Bundle bundle = new Bundle();
			bundle.putInt( "RESPONSE_CODE", 0 );
			bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", new ArrayList<>( owned.values() ) );
			bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", new ArrayList<>( Collections.nCopies( owned.size(), "" ) ) );
			return bundle;
		}

		public int consumePurchase( int apiVersion, String packageName, String purchaseToken ) {
			return owned.remove( purchaseToken ) != null ? 0 : 8;
		}
	}
}
