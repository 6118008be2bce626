/*
 * Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo (see AdView.java for why): the
 * result of one mediation adapter, of which this stand-in has none.
 */
package com.google.android.gms.ads;

public class AdapterResponseInfo {
}
