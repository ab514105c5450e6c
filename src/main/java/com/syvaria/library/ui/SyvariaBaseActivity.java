/*
 * Reports lifecycle events for every subclass through EventReporter, tagged with the concrete
 * class name. onCreate and onNewIntent send a summary of the incoming Intent, while onStart sends
 * its event with no parameters.
 */
package com.syvaria.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvaria.library.statistics.EventReporter;

import java.util.HashMap;

public abstract class SyvariaBaseActivity extends Activity {

	// report event
	private static final String REPORT_ACTIVITY_CREATE_EVENT = "act_create";
	private static final String REPORT_ACTIVITY_STARTED_EVENT = "act_started";
	private static final String REPORT_ACTIVITY_NEWINTENT_EVENT = "act_newintent";

	private static final String EXTRA_PARAMS_INTENT_ACTION = "action";
	private static final String EXTRA_PARAMS_INTENT_CATEGORIES = "categories";
	private static final String EXTRA_PARAMS_INTENT_TYPE = "type";
	private static final String EXTRA_PARAMS_INTENT_EXTRA = "extra";
	private static final String EXTRA_PARAMS_INTENT_SCHEME = "scheme";
	private static final String EXTRA_PARAMS_INTENT_FLAG = "flag";

	private static final String EXTRA_PARAMS_INTENT = "intent";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reportActAction(REPORT_ACTIVITY_CREATE_EVENT, getIntent());
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	reportActAction(REPORT_ACTIVITY_NEWINTENT_EVENT, intent);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	reportActAction(REPORT_ACTIVITY_STARTED_EVENT, null);
    }

    /**
     * Flattens the intent into a string map. Action, type and scheme go in as text, and categories
     * are joined with a trailing "|", so a single category X gives "X|". Extras are marked only as
     * "1", and flags go in as decimal; FLAG_ACTIVITY_NEW_TASK alone gives "268435456". A null
     * intent sends null params.
     */
    private void reportActAction(String event, Intent intent) {
		try {
			HashMap<String, String> params = null;
			if (intent != null) {
				params = new HashMap<String, String>();
				if(!TextUtils.isEmpty(intent.getAction())) {
					params.put(EXTRA_PARAMS_INTENT_ACTION, intent.getAction());
				}
				if(intent.getCategories() != null && !intent.getCategories().isEmpty()) {
					StringBuilder catSb = new StringBuilder();
					for(String cat : intent.getCategories()) {
						catSb.append(cat + "|");
					}
					params.put(EXTRA_PARAMS_INTENT_CATEGORIES, catSb.toString());
				}

				if(!TextUtils.isEmpty(intent.getType())) {
					params.put(EXTRA_PARAMS_INTENT_TYPE, intent.getType());
				}

				if(intent.getExtras() != null && !intent.getExtras().isEmpty()) {
					params.put(EXTRA_PARAMS_INTENT_EXTRA, "1");
				}

				if (intent.getData() != null) {
					if (intent.getScheme() != null) {
						params.put(EXTRA_PARAMS_INTENT_SCHEME, intent.getScheme());
					}
				}

				params.put(EXTRA_PARAMS_INTENT_FLAG, String.valueOf(intent.getFlags()));
			}
			EventReporter.getInstance().writeEvent(event, getClass().getName(), params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
