// Stand-in for the survey service's survey screen: it shows which survey was asked for. No
// survey can be answered here; closing it returns a cancelled result.
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SMFeedbackActivity extends Activity {
    public static final String EXTRA_COLLECTOR_HASH = "collectorHash";
    public static final String EXTRA_META_DATA = "respondentMetaData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Survey " + getIntent().getStringExtra(EXTRA_COLLECTOR_HASH) + " "
                + getIntent().getStringExtra(EXTRA_META_DATA));
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
