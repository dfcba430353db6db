/*
 * Reports a conversion with a fixed value of "0.00" through the AdWords reporter, using a
 * statically stored activity.
 */
package net.selroria.xapi.unity;

import android.app.Activity;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class AdwordsHelper  {

	public static Activity mMainActivity = null;

	public static void export_AdwordsEvent (String strConversionId, String strLabel) {
		// Does nothing until mMainActivity is assigned.
		if (mMainActivity != null ) {
			AdWordsConversionReporter.reportWithConversionId(mMainActivity, strConversionId, strLabel, "0.00", true);
		}
	}

}
