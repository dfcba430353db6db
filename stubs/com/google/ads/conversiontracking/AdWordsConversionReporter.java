package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google's AdWords conversion tracking, which is not served here: each report is
 * logged under the tag "AdWords" with every value it was given, and sent nowhere.
 */
public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        Log.i("AdWords", "conversion " + conversionId + " label " + label + " value " + value
                + " repeatable " + isRepeatable + " from " + context.getPackageName());
    }
}
