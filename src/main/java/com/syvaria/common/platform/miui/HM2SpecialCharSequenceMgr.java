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
import com.syvaria.common.platform.Plaforms;
import com.syvaria.family.R;

import java.lang.reflect.Method;

public class HM2SpecialCharSequenceMgr {
	private static final String TAG = "SpecialCharSequenceMgr";

	private static final String MMI_IMEI_DISPLAY = "*#06#";

	private static final int ADN_QUERY_TOKEN = -1;

	private static final String ADN_PHONE_NUMBER_COLUMN_NAME = "number";
	private static final String ADN_NAME_COLUMN_NAME = "name";

	private static QueryHandler sPreviousAdnQueryHandler;

	private HM2SpecialCharSequenceMgr() {
	}

	public static boolean handleChars(Context context, String input,
			EditText textField) {
		return handleChars(context, input, false, textField);
	}

	/* package */static boolean handleChars(Context context, String input) {
		return handleChars(context, input, false, null);
	}

	/* package */static boolean handleChars(Context context, String input,
			boolean useSystemWindow, EditText textField) {

		// get rid of the separators so that the string gets parsed correctly
		String dialString = PhoneNumberUtils.stripSeparators(input);

		// The first handler that returns true wins and the rest never run, so a sequence claimed
		// by an earlier check never reaches the later ones.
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
	 */
	public static void cleanup() {
		// Check we're running on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.wtf(TAG, "cleanup() is called outside the main thread");
			return;
		}

		if (sPreviousAdnQueryHandler != null) {
			sPreviousAdnQueryHandler.cancel();
			sPreviousAdnQueryHandler = null;
		}
	}

	/* package */static boolean handleSecretCode(Context context, String input) {
		// Secret codes are in the form *#*#<code>#*#*
		int len = input.length();
		// Both markers take 8 characters, so len > 8 requires a non-empty code between them:
		// "*#*#4636#*#*" has length 12 and broadcasts substring(4, 8), which is "4636".
		if (len > 8 && input.startsWith("*#*#") && input.endsWith("#*#*")) {
			final Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
					Uri.parse("android_secret_code://" + input.substring(4, len - 4)));
			context.sendBroadcast(intent);
			return true;
		}

		return false;
	}

	/**
	 * Handles ADN entries.
	 * 
	 * @param input
	 *            The text to parse for ADN entries.
	 * @param context
	 *            Context
	 * @return Whether the string is ADN query string.
	 */
	/* package */static boolean handleAdnEntry(Context context, String input,
			EditText textField) {
		/* ADN entries are of the form "N(N)(N)#" */

		// if the phone is keyguard-restricted, then just ignore this
		// input. We want to make sure that sim card contacts are NOT
		// exposed unless the phone is unlocked.

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null
				|| !supportsAdn(telephonyManager.getCurrentPhoneType())) {
			return false;
		}

		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);

		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return false;
		} else {

			int len = input.length();
			// Accepts 1 to 3 characters before a trailing '#'. For example, "12#" gives index 12
			// and cursor position 11. A prefix that parseInt rejects ends in the catch and returns
			// false. Signed input such as "-1#" parses to a negative position, which
			// onQueryComplete reports as a missing entry.
			if (len > 1 && len < 5 && input.endsWith("#")) {
				try {
					// get the ordinal number of the sim contact
					final int index = Integer.parseInt(input.substring(0,
							len - 1));

					// create the async query handler
					final QueryHandler handler = new QueryHandler(context
							.getContentResolver());

					// create the cookie object
					SimContactQueryCookie sc = new SimContactQueryCookie(
							index - 1, handler, ADN_QUERY_TOKEN);
					sc.contactNum = index - 1;
					sc.setTextField(textField);

					// setup the progress dialog
					sc.progressDialog = ProgressDialog.show(context, null,
							context.getText(R.string.simContacts_emptyLoading),
							true, true);
					// Cancelling the dialog clears the cookie's text field, so a result arriving
					// later cannot write into it.
					sc.progressDialog.setOnCancelListener(sc);
					sc.progressDialog.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
					sc.progressDialog.show();

					// run the query.
					handler.startQuery(ADN_QUERY_TOKEN, sc,
							Uri.parse("content://icc/adn"), new String[] {
									ADN_PHONE_NUMBER_COLUMN_NAME
							}, null, null, null);

					// The new query starts before the old handler is cancelled, and the static
					// field then points at the newest handler. Only that handler is left able to
					// update the UI.
					if (sPreviousAdnQueryHandler != null) {
						// It is harmless to call cancel() even after the handler has gone
						// outside the valid lifecycle.
						sPreviousAdnQueryHandler.cancel();
					}
					sPreviousAdnQueryHandler = handler;
					return true;
				} catch (NumberFormatException ex) {
					// Ignore
				}
			}
		}
		return false;
	}

	/**
	 * @return true if "ADN"( list of "Abbreviated Dialing Number" ) is
	 *         supported on the current device.
	 */
	static boolean supportsAdn(int currPhoneType) {
		boolean supportADN = false;
		try {
			// Looks up the capability check by reflection. Any Exception or Error, such as a
			// missing class or method, counts as unsupported.
			Class<?> TelephonyCapabilities = Class
					.forName("com.android.internal.telephony.TelephonyCapabilities");
			Method supportsAdn = TelephonyCapabilities.getMethod("supportsAdn",
					new Class[] { int.class });
			supportADN = (Boolean) supportsAdn.invoke(null, currPhoneType);
		} catch (Exception e) {
			e.printStackTrace();
			supportADN = false;
		} catch (Error e) {
			e.printStackTrace();
			supportADN = false;
		}
		return supportADN;
	}

	/**
	 * Handles PIN MMI commands.
	 * 
	 * @param input
	 *            the pin to validate
	 * @param context
	 *            used to get the correct ITelephony instance to validate the
	 *            pin
	 * @return whether or not the input was a PIN MMI command
	 */
	/* package */static boolean handlePinEntry(Context context, String input) {
		if ((input.startsWith("**04") || input.startsWith("**05"))
				&& input.endsWith("#")) {
			try {
				return ITelephony.Stub.asInterface(
						ServiceManager.getService(Context.TELEPHONY_SERVICE))
						.handlePinMmi(input);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to handlePinMmi due to remote exception");
				return false;
			}
		}
		return false;
	}

	/**
	 * Shows the IMEI (GSM) or MEID (CDMA) panel when the input is the IMEI
	 * display code.
	 * 
	 * @return whether the input was the IMEI display code and a panel was shown
	 */
	/* package */static boolean handleIMEIDisplay(Context context, String input,
			boolean useSystemWindow) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Only GSM and CDMA show a panel. Other phone types return false so the remaining handlers
		// still get the input.
		if (telephonyManager != null && input.equals(MMI_IMEI_DISPLAY)) {
			int type = telephonyManager.getCurrentPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_GSM) {
				showIMEIPanel(context, useSystemWindow, telephonyManager);
				return true;
			} else if (type == TelephonyManager.PHONE_TYPE_CDMA) {
				showMEIDPanel(context, useSystemWindow, telephonyManager);
				return true;
			}
		}

		return false;
	}

	private static void showIMEIPanel(Context context, boolean useSystemWindow,
			TelephonyManager telephonyManager) {
		String imeiStr = null;
		// A single SIM shows one message and multi-SIM shows one list row per slot. A null or
		// empty id is replaced by the imei_invalid text.
		if (!Plaforms.getPlaformManager().isMSim()) {
			imeiStr = getDeviceId(0);
			if (TextUtils.isEmpty(imeiStr)) {
				imeiStr = context.getResources().getString(
						R.string.imei_invalid);
			}
			new AlertDialog.Builder(context)
					.setTitle(R.string.imei).setMessage(imeiStr)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).show();
		} else {
			CharSequence[] imeiStrs = new CharSequence[2];
			imeiStrs[0] = getDeviceId(0);
			imeiStrs[1] = getDeviceId(1);
			for (int i = 0; i < imeiStrs.length; i++) {
				if (TextUtils.isEmpty(imeiStrs[i])) {
					imeiStrs[i] = context
							.getResources().getString(R.string.imei_invalid);
				}
			}
			new AlertDialog.Builder(context).setTitle(R.string.imei)
					.setItems(imeiStrs, null)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).show();
		}
	}

	/**
	 * Returns null whenever the reflective lookup fails for any reason. Callers treat null like an
	 * empty id.
	 */
	private static String getDeviceId(int slotId) {
		String deviceId = null;
		try {
			Class<?> TelephonyManagerEx = Class
					.forName("com.mediatek.telephony.TelephonyManagerEx");
			Object tmEx = TelephonyManagerEx
					.getMethod("getDefault", new Class[] {}).invoke(null,
							new Object[] {});
			Method getDeviceIdInt = TelephonyManagerEx.getMethod("getDeviceId",
					new Class[] { int.class });
			deviceId = (String) getDeviceIdInt.invoke(tmEx, slotId);
		} catch (Exception e) {
			e.printStackTrace();
			deviceId = null;
		} catch (Error e) {
			e.printStackTrace();
			deviceId = null;
		}
		return deviceId;
	}

	private static void showMEIDPanel(Context context, boolean useSystemWindow,
			TelephonyManager telephonyManager) {
		String meidStr = telephonyManager.getDeviceId();
		new AlertDialog.Builder(context).setTitle(R.string.meid)
				.setMessage(meidStr)
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(false).show();
	}

	/**
	 * Asynchronous query handler that services requests to look up ADNs
	 * 
	 * Queries originate from {@link HM2SpecialCharSequenceMgr#handleAdnEntry}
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

			// Check to see if the query operation has been canceled since we
			// submit the query. If so, do nothing.
			if (mCanceled) {
				if (c != null) {
					c.close();
				}
				return;
			}

			SimContactQueryCookie sc = (SimContactQueryCookie) cookie;

			// close the progress dialog
			sc.progressDialog.dismiss();

			// get the EditText to update or see if the request was cancelled.
			EditText text = sc.getTextField();

			// send the results to the edit text.
			if ((c != null) && (text != null) && (c.moveToPosition(sc.contactNum))) {
				String name = c.getString(c
						.getColumnIndexOrThrow(ADN_NAME_COLUMN_NAME));
				String number = c.getString(c
						.getColumnIndexOrThrow(ADN_PHONE_NUMBER_COLUMN_NAME));
				// fill the text in.
				text.getText().replace(0, 0, number);
				Toast.makeText(sc.progressDialog.getContext(),
						sc.progressDialog.getContext().getString(R.string.menu_callNumber, name),
						Toast.LENGTH_SHORT).show();
			} else {
				String toast = sc.progressDialog.getContext().getString(
						R.string.sim_contact_search_error);
				// A null or empty cursor reports no contacts. An out-of-range index reports the
				// one-based index and the range 1 to count, so "7#" with 5 entries passes 7, 1, 5.
				// Anything else, including a field cleared by a dialog cancel, falls back to the
				// generic error.
				if (c == null || c.getCount() == 0) {
					toast = sc.progressDialog.getContext().getString(
							R.string.sim_no_contact);
				} else if (sc.contactNum >= c.getCount() || sc.contactNum < 0) {
					toast = sc.progressDialog.getContext().getString(
							R.string.sim_indexed_contact_not_exist,
							sc.contactNum + 1, 1, c.getCount());
				}
				Toast.makeText(sc.progressDialog.getContext(), toast,
						Toast.LENGTH_LONG).show();
			}
			if (c != null) {
				c.close();
			}
		}

		public void cancel() {
			// The flag is set before the cancel request, because cancelOperation cannot stop a
			// query that has already started. onQueryComplete checks the flag and drops that late
			// result.
			mCanceled = true;
			// Ask AsyncQueryHandler to cancel the whole request. This will fail
			// when the query is already started.
			cancelOperation(ADN_QUERY_TOKEN);
		}
	}

	/**
	 * One object carries the query state and also listens for dialog cancel. textField is read and
	 * written under the object's lock from both paths.
	 */
	private static class SimContactQueryCookie implements
			DialogInterface.OnCancelListener {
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
		 * Cancel the ADN query by stopping the operation and signaling the
		 * cookie that a cancel request is made.
		 */
		@Override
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
}
