/*
 * Runs as a short-lived screen that opens a SurveyMonkey feedback survey from intent extras and
 * passes finished responses to Unity. onCreate reads the collector hash, user id and request code,
 * attaches the user id as respondent metadata and launches the SDK's survey activity.
 * onActivityResult receives the outcome and forwards the respondent JSON through
 * UnityStatusChecker only when its completion status is "completed", then closes the bridge.
 */
package com.elvavik.mysterytown.surveymonkeybridge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyMonkeyBridge extends AppCompatActivity {

    private SurveyMonkey surveyMonkey;
    private static final String UNITY_GAMEOBJECT_NAME = "SurveyMonkeyManager";
    private static final String UNITY_CALLBACK_METHOD = "HandleSurveyResponse";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SurveyMonkeyBridge", "sdk start");
        surveyMonkey = new SurveyMonkey();

        try {
            Intent intent = getIntent();
            String collectorHash = intent.getStringExtra("collectorHash");
            String userId = intent.getStringExtra("userId");
            // Falls back to 1001 when the caller supplies no request code.
            int requestCode = intent.getIntExtra("requestCode", 1001);

            Log.d("SurveyMonkeyBridge", "Survey param collectorHash:" + collectorHash + " userId:" + userId);

            // Both extras are required; if either is missing, the activity closes at once and no
            // survey is shown.
            if (collectorHash != null && userId != null) {
                JSONObject respondentMetaData = new JSONObject();
                respondentMetaData.put("userId", userId);
                surveyMonkey.startSMFeedbackActivityForResult(this, requestCode, collectorHash, respondentMetaData);
            } else {

                finish();
            }

        } catch (Exception e) {
            // Any exception while building the metadata or launching the survey also closes the
            // activity.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SurveyMonkeyBridge", "onActivityResult");

        // Cancelled or data-less results are not forwarded; requestCode is not checked, so all
        // results are handled alike.
        if (data != null && resultCode == RESULT_OK) {
            String smRespondent = data.getStringExtra("smRespondent");
            String userId = data.getStringExtra("userId");

            if (smRespondent != null) {
                try {
                    JSONObject responseJson = new JSONObject(smRespondent);
                    // A missing completion_status yields "unknown", which is not forwarded.
                    String completionStatus = responseJson.optString("completion_status", "unknown");

                    Log.d("SurveyMonkeyBridge", "completionStatus:" + completionStatus);

                    if ("completed".equals(completionStatus)) {
                        UnityStatusChecker.sendMessageToUnity(responseJson.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on every path, so the bridge closes once the survey returns.
        finish();
    }
}
