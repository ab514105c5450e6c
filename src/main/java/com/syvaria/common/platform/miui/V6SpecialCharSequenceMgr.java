package com.syvaria.common.platform.miui;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.syvaria.family.R;

import java.lang.reflect.Method;

//Processes special dialer character sequences (IMEI display, PIN MMI, ADN entries and secret codes).
public class V6SpecialCharSequenceMgr {
	
	private static final String TAG = "SpecialCharSequenceMgr";
	private static final String MMI_IMEI_DISPLAY = "*#06#";
	private static final String ADN_PHONE_NUMBER_COLUMN_NAME = "number";
	private static final String ADN_NAME_COLUMN_NAME = "name";
	private static final int ADN_QUERY_TOKEN = -1;

	/**
	 * Remembers the previous {@link QueryHandler} and cancel the operation when needed.
	 */
	private static QueryHandler sPreviousAdnQueryHandler;

	private V6SpecialCharSequenceMgr() {
	}

	/**
	 * Handles special character sequences: the IMEI display code, PIN MMI codes,
	 * ADN entries and secret codes in the form of *#*#&lt;code&gt;#*#*.
	 *
	 * @param context the context to use
	 * @param input The text to check for a special sequence in
	 * @param textField text field to fill with the number of an ADN entry
	 * @return true if a special sequence was handled
	 */
	public static boolean handleChars(Context context, String input, EditText textField) {
		return handleChars(context, input, false, textField);
	}

	static boolean handleChars(Context context, String input) {
		return handleChars(context, input, false, null);
	}

	static boolean handleChars(Context context, String input, boolean useSystemWindow,
			EditText textField) {

		//get rid of the separators so that the string gets parsed correctly
		String dialString = PhoneNumberUtils.stripSeparators(input);
		
		
		if (handleIMEIDisplay(context, dialString, useSystemWindow)
				|| handlePinEntry(context, dialString)
				|| handleAdnEntry(context, dialString, textField)
				|| handleSecretCode(context, dialString)) {
			return true;
		}

		return false;
	}

	/**
	 * Cleanup everything around this class. Must be run inside the main thread.
	 *
	 * This should be called when the screen becomes background.
	 */
	public static void cleanup() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.wtf(TAG, "cleanup() is called outside the main thread");
		} else if (sPreviousAdnQueryHandler != null) {
			sPreviousAdnQueryHandler.cancel();
			sPreviousAdnQueryHandler = null;
		}
	}

	static boolean handleSecretCode(Context context, String input) {
		if (context == null) {
			Log.e(TAG, "context can't null");
			return false;
		}

		// Secret codes are in the form *#*#<code>#*#*
		int len = input.length();

		if (len > 8 && input.startsWith("*#*#") && input.endsWith("#*#*")) {
			final Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
					Uri.parse("android_secret_code://" + input.substring(4, len - 4)));
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			context.sendBroadcast(intent);
			return true;
		}

		return false;
	}

	static boolean handleAdnEntry(Context context, String input, EditText textField) {
		if (context == null) {
			Log.e(TAG, "context can't null");
			return false;
		}

		// Check whether the device supports ADN
		if (!isSupportAdn(context)) {
			return false;
		}
		
		/* ADN entries are of the form "N(N)(N)#" */
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(
				Context.KEYGUARD_SERVICE);
		if ( myKM.inKeyguardRestrictedInputMode()) {
			return false;
		}
		int len = input.length();
		if ((len > 1) && (len < 5) && (input.endsWith("#"))) {
			try {
				// get the ordinal number of the sim contact
				final int index = Integer.parseInt(input.substring(0, len-1));

				QueryHandler handler = new QueryHandler(context.getContentResolver());

				// create the async query
				final SimContactQueryCookie sc = new SimContactQueryCookie(index - 1,
						handler, ADN_QUERY_TOKEN);
				sc.contactNum = index - 1;
				sc.setTextField(textField);

				// setup the progress dialog
				sc.progressDialog = ProgressDialog.show(context, null,
						context.getText(R.string.simContacts_emptyLoading), true, true);
				sc.progressDialog.setOnCancelListener(sc);
				sc.progressDialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

				sc.progressDialog.show();

				// run the query.
				handler.startQuery(ADN_QUERY_TOKEN, sc, Uri.parse("content://icc/adn"),
						new String[]{ADN_PHONE_NUMBER_COLUMN_NAME}, null, null, null);

				if (sPreviousAdnQueryHandler != null) {
					// It is harmless to call cancel() even after the handler's gone.
					sPreviousAdnQueryHandler.cancel();
				}
				sPreviousAdnQueryHandler = handler;
				return true;
			} catch (NumberFormatException ex) {
				// Ignore
			}
		}
		return false;
	}

	static boolean handlePinEntry(Context context, String input) {
		if ((input.startsWith("**04") || input.startsWith("**05")) && input.endsWith("#")) {
			try {
				return ITelephony.Stub.asInterface(ServiceManager.getService("phone"))
						.handlePinMmi(input);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to handlePinMmi due to remote exception");
				return false;
			}
		}
		return false;
	}

	private static boolean handleIMEIDisplay(Context context, String input,
			boolean useSystemWindow) {
		if (MMI_IMEI_DISPLAY.equals(input)) {
			showDeviceIdPanel(context);
			return true;
		}
		return false;
	}

	private static int getDeviceIdLabel(int phoneType) {
		return R.string.imei;
	}
	
	private static String getInvalidLabel(Context context, int phoneType) {
		return context.getResources().getString(R.string.imei_invalid);
	}

    /**
     * Generates an AlertDialog to show the IMEI values of the device, one per slot
     * on multi-SIM devices.
     */
    private static void showDeviceIdPanel(Context context) {
        int phoneType = getPhoneType(context);
        int labelId = getDeviceIdLabel(phoneType);
        if (labelId > 0) {
            if (isMultiSimSupported()) {
				// Show the IMEI of both slots as a list
				String imeids[] = new String[2];
				imeids[0] = getDeviceId(context, 0);
				if (TextUtils.isEmpty(imeids[0])) {
					imeids[0] = getInvalidLabel(context, phoneType);
				}
			
				imeids[1] = getDeviceId(context, 1);
				if (TextUtils.isEmpty(imeids[1])) {
					imeids[1] = getInvalidLabel(context, phoneType);
				}
				new AlertDialog.Builder(context)
					.setTitle(labelId)
					.setItems(imeids, null)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false)
					.show();
            } else {
            	// if only one slot, show the single IMEI as the message
            	String imeid = getDeviceId(context, 0);
            	if (TextUtils.isEmpty(imeid)) {
            		imeid = getInvalidLabel(context, phoneType);
            	}

            	new AlertDialog.Builder(context).setTitle(labelId)
                        .setMessage(imeid)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        }
    }

    // Check whether the current phone type supports ADN; assumes support if the check fails.
    private static boolean isSupportAdn(Context context) {
		boolean b = true;
    	try {
    		Class<?> tMgrClass = Class.forName("miui.telephony.TelephonyManager");
			Class<?> tMgrFactoryClass = Class.forName("miui.telephony.TelephonyManagerFactory");
			Class<?> tCClass = Class.forName("com.android.internal.telephony.TelephonyCapabilities");
			Method fromMethod = tMgrFactoryClass.getDeclaredMethod("from", new Class<?>[]{Context.class});
			Object obj = fromMethod.invoke(null, new Object[]{context});
			Method m = tMgrClass.getDeclaredMethod("getCurrentPhoneType");
			int phoneType = (Integer) m.invoke(obj);
			m = tCClass.getDeclaredMethod("supportsAdn", new Class<?>[]{int.class});
			 b = obj != null && (Boolean) m.invoke(null, new Object[]{phoneType});
    	} catch (Throwable tr) {
    		tr.printStackTrace();
    	}
    	return b;
    }
    
    // Check if are able to show menu.
    public static boolean checkSupport(Context context) {
    	try {
			int phoneType = getPhoneType(context);
	        // Get type of device and use string from the string resources file
	        int labelId = getDeviceIdLabel(phoneType);
	        return labelId > 0;
    	} catch (Throwable tr) {
    		tr.printStackTrace();
    	}
    	return true;
    }

    /**
     * An asynchronous query handler that reads the contents of the SIM card and
     * fills the number of the selected contact into the text field.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private boolean mCanceled;

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            if (sPreviousAdnQueryHandler == this) {
                sPreviousAdnQueryHandler = null;
            }
            try {
            if (mCanceled) {
                return;
            }
            SimContactQueryCookie sc = (SimContactQueryCookie) cookie;

            // close the progress dialog
            sc.progressDialog.dismiss();

            // get the EditText to update or see if the request was cancelled.
            EditText text = sc.getTextField();

            // if the TextView is valid, and the cursor is valid and positionable on the
            // Nth number, then we update the text field and display a toast indicating the
            // caller name.
            if ((c != null) && (text != null) && (c.moveToPosition(sc.contactNum))) {
                String name = c.getString(c.getColumnIndexOrThrow(ADN_NAME_COLUMN_NAME));
                String number = c.getString(c.getColumnIndexOrThrow(ADN_PHONE_NUMBER_COLUMN_NAME));

                // fill the text in.
                text.getText().replace(0, 0, number);

                // display the name as a toast
                Context context = sc.progressDialog.getContext();

                name = context.getString(R.string.menu_callNumber, name);
                Toast.makeText(context, name, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // There was some error, just find the right error message.
                Context context = sc.progressDialog.getContext();
                String toast = context.getString(R.string.sim_contact_search_error);
                if (c == null || c.getCount() == 0) {
                    // This means the ICC card is not loaded. Display appropriate error
                    // message.
                    toast = context.getString(R.string.sim_no_contact);
                } else if (c != null && (sc.contactNum >= c.getCount()
                         || sc.contactNum < 0)) {
                    // The index of the contact not exist in sim card
                    toast = context.getString(R.string.sim_indexed_contact_not_exist,
                            sc.contactNum + 1, 1, c.getCount());
                }

                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        public void cancel() {
            mCanceled = true;
            // Ask AsyncQueryHandler to cancel the whole request. This will fail when the
            // query has already been completed.
            cancelOperation(ADN_QUERY_TOKEN);
        }
    }

    /**
     * Cookie object that contains everything we need to communicate to the
     * handler's onQuery Complete function. 
     */
    private static class SimContactQueryCookie implements DialogInterface.OnCancelListener{
        public ProgressDialog progressDialog;
        public int contactNum;

        // Used to identify the query request.
        private int mToken;
        private QueryHandler mHandler;

        // The text field we're going to update
        private EditText textField;

        public SimContactQueryCookie(int number, QueryHandler handler, int token) {
            contactNum = number;
            mHandler = handler;
            mToken = token;
        }

        /**
         * Synchronized getter for the EditText.
         */
        public synchronized EditText getTextField() {
            return textField;
        }    

        /**
         * Synchronized setter for the EditText.
         */
        public synchronized void setTextField(EditText text) {
            textField = text;
        }    

        /**
         * Cancel the ADN query by stopping the operation and signaling
         * the cookie that a cancel request is made.
         */
        public synchronized void onCancel(DialogInterface dialog) {
            // close the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // setting the textfield to null ensures that the UI does NOT get
            // updated.
            textField = null;

            // Cancel the operation if possible.
            mHandler.cancelOperation(mToken);
        }
    }

	private static boolean isMultiSimSupported() {
		
		boolean returnVal = false;
		try {
			Class<?> multiSimManagerClass = Class.forName("miui.telephony.MultiSimManager");
			Method getInstanceMethod =  multiSimManagerClass.getDeclaredMethod("getInstance");  
			Object instanceObj = getInstanceMethod.invoke(null, new Object[] {});  
			Method isMultiSimSupportedMethod = multiSimManagerClass.getDeclaredMethod("isMultiSimSupported");  
			returnVal = (Boolean) isMultiSimSupportedMethod.invoke(instanceObj, new Object[] {});  
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return returnVal;
	}

	private static String getDeviceId(Context context, int slot) {
		String ret = null;
		try {
			Class<?> teleMgrFtyClass = Class.forName("miui.telephony.TelephonyManagerFactory");
			Method getDefaultMethod =  teleMgrFtyClass.getDeclaredMethod("getDefault", new Class[] {  int.class });  
			Object defObj = getDefaultMethod.invoke(null, new Object[] { slot });  
			
			Class<?> teleMgrClass = Class.forName("miui.telephony.TelephonyManager");
			Method getDeviceIdMethod = teleMgrClass.getDeclaredMethod("getDeviceId");  
			ret = (String) getDeviceIdMethod.invoke(defObj, new Object[] {});  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	private static int getPhoneType(Context context) {
		int ret = TelephonyManager.PHONE_TYPE_NONE;
		try {
			Class<?> teleMgrFtyClass = Class.forName("miui.telephony.TelephonyManagerFactory");
			Method getDefaultMethod =  teleMgrFtyClass.getDeclaredMethod("getDefault", new Class[] {});  
			Object defObj = getDefaultMethod.invoke(null, new Object[] {});  
			
			Class<?> teleMgrClass = Class.forName("miui.telephony.TelephonyManager");
			Method getCurrentPhoneTypeMethod = teleMgrClass.getDeclaredMethod("getCurrentPhoneType");  
			Integer iRet = (Integer) getCurrentPhoneTypeMethod.invoke(defObj, new Object[] {});  
			if (iRet != null) {
				ret = iRet;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
