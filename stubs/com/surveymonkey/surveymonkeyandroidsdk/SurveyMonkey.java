// Stand-in for the survey service's SDK: the service can't be reached here. It opens the
// stand-in survey screen for result with the collector and the respondent data.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class SurveyMonkey {

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String collectorHash,
                                                 JSONObject respondentMetaData) {
        Intent intent = new Intent(activity, SMFeedbackActivity.class);
        intent.putExtra(SMFeedbackActivity.EXTRA_COLLECTOR_HASH, collectorHash);
        intent.putExtra(SMFeedbackActivity.EXTRA_META_DATA, respondentMetaData.toString());
        activity.startActivityForResult(intent, requestCode);
    }
}
