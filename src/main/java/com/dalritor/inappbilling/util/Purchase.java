/*
 * Parses one purchase record from its JSON text and keeps that text and its signature unchanged
 * alongside the extracted fields.
 */
package com.dalritor.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mOrderId;
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	/**
	 * Throws JSONException when the text is not a JSON object; missing keys come back from
	 * optString as empty strings, not null.
	 */
	public Purchase( String jsonPurchaseInfo, String signature ) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject( jsonPurchaseInfo );
		mOrderId = o.optString( "orderId" );
		mSku = o.optString( "productId" );
		mToken = o.optString( "purchaseToken" );
		mDeveloperPayload = o.optString( "developerPayload" );
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
