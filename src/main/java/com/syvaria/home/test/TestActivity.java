/*
 * Debug screen where each button fires one diagnostic action: writing recent logs to a file,
 * pushing queued events or a crash report, throwing a crash on purpose, showing the incoming-call
 * view, or opening AttachPhotoActivity on a fixed media URI. The actions are independent of each
 * other, and results reach the user through toasts or through the echo text, which shows the
 * device sign once the screen is created.
 */
package com.syvaria.home.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvaria.common.util.LangUtil;
import com.syvaria.contact.ui.AttachPhotoActivity;
import com.syvaria.family.R;
import com.syvaria.home.launcher.widget.IncomePhoneView;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.CrashReporter;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.library.tools.IoUtil;
import com.syvaria.library.tools.SystemUtil;

public class TestActivity extends Activity {

    /**
     * Alias of the activity itself, used wherever a Context is needed inside the listeners.
     */
    private final Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_test);

        findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testtest();
            }
        });

        findViewById(R.id.dup_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recent log text is written to the given path; the toast shows that path on a
                // true result and a failure message otherwise.
                String logsStr = JLogger.readRecentLogs(0);
                if (IoUtil.writeTextIntoFile(mContext, "sdcard://jjlog.dup", logsStr, false, null)) {
                    showToast("sdcard/jjlog.dup");
                } else {
                    showToast("dup log failed");
                }
            }
        });

        findViewById(R.id.add_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("add event: test=some");
            }
        });

        findViewById(R.id.report_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls tryReportNow on the shared EventReporter, then shows the toast without
                // waiting for any result.
                EventReporter.getInstance().tryReportNow();
                showToast("report events ~~~");
            }
        });

        findViewById(R.id.crash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is queued first, then the uncaught RuntimeException on the main thread
                // ends the process.
                showToast("test crash!");
                throw new RuntimeException("test crash!");
            }
        });

        findViewById(R.id.report_crash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.getInstance()._testReportNow();
                showToast("report crash ~~~");
            }
        });

        findViewById(R.id.btn_income_phone).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// A new IncomePhoneView bound to this activity is toggled with a sample number,
        		// the outgoing-call action and the RINGING state.
        		IncomePhoneView incomeView = new IncomePhoneView(TestActivity.this);
        		incomeView.toggle("123", Intent.ACTION_NEW_OUTGOING_CALL, IncomePhoneView.PhoneState.RINGING);
        	}
        });
        
        findViewById(R.id.btn_attachPhoto).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Fixed content URI handed to AttachPhotoActivity as its intent data.
				Uri uri = Uri.parse("content://media/external/images/media/113834");
				Intent testIntent = new Intent(TestActivity.this, AttachPhotoActivity.class);
				testIntent.setData(uri);
				startActivity(testIntent);				
			}
		});

        // Runs once in onCreate, after every listener has been set.
        echoLn(String.format("sign: %s", SystemUtil.getDeviceSign(mContext)));
    }

    private void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    private void echoLn(String line) {
        // Looks up the echo view on each call and appends the line plus a newline.
        TextView tv = (TextView) findViewById(R.id.echo);
        tv.append(line + "\n");
    }

    void testtest() {
        LangUtil.noop();
    }
}
