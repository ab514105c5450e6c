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

/**
 * Recognizes dialer codes typed as digits. Separators are stripped first, and each handler gets a
 * chance in turn.
 */
public class HM2ASpecialCharSequenceMgr
{
	private static final String TAG = "SpecialCharSequenceMgr";

	private static final String MMI_IMEI_DISPLAY = "*#06#";
	private static final String ADN_PHONE_NUMBER_COLUMN_NAME = "number";
	private static final String ADN_NAME_COLUMN_NAME = "name";
	private static final int ADN_QUERY_TOKEN = -1;

	private static QueryHandler sPreviousAdnQueryHandler;

	private HM2ASpecialCharSequenceMgr()
	{
		
	}
	
	
	public static boolean handleChars(Context context, String input, EditText textField)
	{
		return handleChars(context, input, false, textField);
	}

	static boolean handleChars(Context context, String input)
	{

		return handleChars(context, input, false, null);
	}

	static boolean handleChars(Context context, String input, boolean useSystemWindow, EditText textField)
	{

		//get rid of the separators so that the string gets parsed correctly
		String dialString = PhoneNumberUtils.stripSeparators(input);

		// The handlers run in this order and stop at the first match, so input claimed by an
		// earlier handler never reaches a later one.
		if (handleIMEIDisplay(context, dialString, useSystemWindow)
				|| handlePinEntry(context, dialString)
				|| handleAdnEntry(context, dialString, textField)
				|| handleSecretCode(context, dialString)) {
			return true;
		}

		return false;
	}

	/**
	 * Cleanup everything around this class.  Must be run inside the main thread.
	 *
	 * This should be called when the screen becomes dark to clean up things
	 * such as needless progress dialogs or threads.
	 */
	public static void cleanup()
	{
		// Off the main thread this only logs. It skips the cancel because sPreviousAdnQueryHandler
		// is also written by onQueryComplete on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.wtf(TAG, "cleanup() is called outside the main thread");
		} else if (sPreviousAdnQueryHandler != null) {
			sPreviousAdnQueryHandler.cancel();
			sPreviousAdnQueryHandler = null;
		}
	}

	/**
	 * Handles secret codes to launch arbitrary activities in the form of *#*#<code>#*#*.
	 * If a secret code is encountered an Intent is started with the android_secret_code://<code>
	 * URI.
	 *
	 * @param context the context to use
	 * @param input the text to check for a secret code in
	 * @return true if a secret code was encountered
	 */
	static boolean handleSecretCode(Context context, String input)
	{
		// Secret codes are in the form *#*#<code>#*#*
		int len = input.length();
		// Needing more than 8 characters keeps the code between the 4-character prefix and suffix
		// non-empty. "*#*#123#*#*" has length 11 and broadcasts "123"; "*#*##*#*" (length 8) is
		// rejected.
		if (len > 8 && input.startsWith("*#*#") && input.endsWith("#*#*")) {
			Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://"
					+ input.substring(4, len - 4)));
			context.sendBroadcast(intent);
			return true;
		}

		return false;
	}

	/**
	 * Handles the ADN entry request.
	 *
	 * @param context the context to use
	 * @param input the text to check for ADN entry request
	 * @return true if the ADN entry request was handled
	 */
	static boolean handleAdnEntry(Context context, String input, EditText textField)
	{
		/* ADN entries are of the form "N(N)(N)#" */

		TelephonyManager telephonyManager =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returning false here lets handleSecretCode still examine the input.
		if (telephonyManager == null
				|| !supportsAdn(telephonyManager.getCurrentPhoneType())) {
			return false;
		}

		// if the phone is keyguard-restricted, then just ignore this
		// input.  We want to make sure that sim card contacts are NOT
		// exposed unless the phone is unlocked.
		KeyguardManager keyguardManager =
				(KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return false;
		}

		int len = input.length();
		// Lengths 2 to 4 allow one to three characters before the '#'. "5#" asks for the fifth SIM
		// contact. Non-numeric text such as "a#" makes parseInt throw, and the input is then not
		// handled.
		if (len > 1 && len < 5 && input.endsWith("#")) {
			try {
				// get the ordinal number of the sim contact
				final int index = Integer.parseInt(input.substring(0, len-1));

				// The query result is delivered to the handler, which also
				// dismisses the progress dialog.
				QueryHandler handler = new QueryHandler(context.getContentResolver());

				// create the async query
				SimContactQueryCookie sc = new SimContactQueryCookie(index - 1,
						handler, ADN_QUERY_TOKEN);
				sc.contactNum = index - 1;
				sc.setTextField(textField);
				// create the progress dialog
				sc.progressDialog = ProgressDialog.show(context, null,
						context.getText(R.string.simContacts_emptyLoading), true, true);
				// Cancelling the dialog clears the cookie's text field, so a result that arrives
				// later writes nothing.
				sc.progressDialog.setOnCancelListener(sc);

				sc.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				sc.progressDialog.show();

				// run the query.
				handler.startQuery(ADN_QUERY_TOKEN, sc, Uri.parse("content://icc/adn"),
						new String[]{ADN_PHONE_NUMBER_COLUMN_NAME}, null, null, null);

				// Only the newest query is remembered. The earlier one is cancelled after the new
				// one starts, and its result is then dropped through its canceled flag.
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

	/**
	 * Looked up by name through reflection. Any failure, including a missing class or method, is
	 * printed and yields false, which turns off ADN handling instead of crashing.
	 */
	static boolean supportsAdn(int currPhoneType)
	{
		boolean supportsAdn = false;

		try {
			Class<?> c = Class.forName("com.android.internal.telephony.TelephonyCapabilities");
			Method m = c.getMethod("supportsAdn", new Class[]{int.class});
			supportsAdn = ((Boolean) m.invoke(null, currPhoneType)).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return supportsAdn;
	}

	/**
	 * Handles the PIN Entry request.
	 *
	 * @param input the text to check for a PIN entry
	 * @return true if a PIN entry request was handled
	 */
	static boolean handlePinEntry(Context context, String input)
	{
		// Input starting with "**04" or "**05" and ending in '#' goes to the phone service. Its
		// answer decides whether the input counts as handled.
		if ((input.startsWith("**04") || input.startsWith("**05")) && input.endsWith("#")) {
			try {
				return ITelephony.Stub.asInterface(ServiceManager.getService("phone")).handlePinMmi(input);
			} catch (RemoteException e) {
				Log.e("SpecialCharSequenceMgr", "Failed to handlePinMmi due to remote exception");
				return false;
			}
		}
		return false;
	}

	/**
	 * Handles the IMEI display request.
	 *
	 * @param context
	 * @param input
	 * @return true if the IMEI display request was handled
	 */
	static boolean handleIMEIDisplay(Context context, String input, boolean useSystemWindow)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		// Only an exact "*#06#" matches. Phone types other than GSM and CDMA fall through to
		// false, so the other handlers still run.
		if (telephonyManager != null && input.equals(MMI_IMEI_DISPLAY)) {
			int phoneType = telephonyManager.getCurrentPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				showIMEIPanel(context, useSystemWindow, telephonyManager);
				return true;
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				showMEIDPanel(context, useSystemWindow, telephonyManager);
				return true;
			}
		}
		return false;
	}

	private static void showIMEIPanel(Context context, boolean useSystemWindow, TelephonyManager
			telephonyManager)
	{

		// Single-SIM shows one message. Multi-SIM lists both slots. Any slot whose ID is null or
		// empty shows the invalid-IMEI text instead.
		if (!Plaforms.getPlaformManager().isMSim()) {
			CharSequence imeiStr = getDeviceId(0);

			if (TextUtils.isEmpty(imeiStr)) {
				imeiStr = context.getResources().getString(R.string.imei_invalid);
			}

			new AlertDialog.Builder(context).setTitle(R.string.imei).setMessage(imeiStr)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).show();
		} else {
			CharSequence[] imeiStrs = new CharSequence[]{getDeviceId(0), getDeviceId(1)};

			if (TextUtils.isEmpty(imeiStrs[0])) {
				imeiStrs[0] = context.getResources().getString(R.string.imei_invalid);
			}

			if (TextUtils.isEmpty(imeiStrs[1])) {
				imeiStrs[1] = context.getResources().getString(R.string.imei_invalid);
			}

			new AlertDialog.Builder(context).setTitle(R.string.imei).setItems(imeiStrs, null)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).show();
		}

	}


	/**
	 * Reads a per-slot device ID reflectively. Any failure returns null, which callers display as
	 * the invalid-IMEI string.
	 */
	private static String getDeviceId(int phoneId)
	{
		String szDeviceId = null;

		try {
			Class<?> c = Class.forName("android.telephony.MSimTelephonyManager");

			Method getDefaultMethod = c.getMethod("getDefault", null);
			Object simTelm = getDefaultMethod.invoke(null, null);

			Method getDeviceId = c.getMethod("getDeviceId", new Class[]{int.class});
			szDeviceId = (String) getDeviceId.invoke(simTelm, phoneId);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return szDeviceId;
	}

	private static void showMEIDPanel(Context context, boolean useSystemWindow, TelephonyManager
			telephonyManager)
	{

		String meidStr = telephonyManager.getDeviceId();

		new AlertDialog.Builder(context).setTitle(R.string.meid).setMessage(meidStr)
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(false).show();

	}

	/**
	 * Handler that looks up the SIM contact and fills its number into the text field.
	 */
	private static class QueryHandler extends AsyncQueryHandler
	{

		private boolean mCanceled;

		public QueryHandler(ContentResolver cr)
		{
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c)
		{
			if (sPreviousAdnQueryHandler == this) {
				sPreviousAdnQueryHandler = null;
			}
			// A cancelled handler touches neither the dialog nor the text field.
			if (mCanceled) {
				if (c != null) {
					c.close();
				}
				return;
			}

			SimContactQueryCookie sc = (SimContactQueryCookie) cookie;
			sc.progressDialog.dismiss();

			EditText text = sc.getTextField();

			// moveToPosition is false for negative or too-large rows. The text field is null once
			// the dialog was cancelled.
			if (c != null && text != null && c.moveToPosition(sc.contactNum)) {
				String originalName = c.getString(c.getColumnIndexOrThrow(ADN_NAME_COLUMN_NAME));
				String number = c.getString(c.getColumnIndexOrThrow(ADN_PHONE_NUMBER_COLUMN_NAME));

				// Inserts the number at position 0 and leaves the existing text in place.
				text.getText().replace(0, 0, number);

				Context ctx = sc.progressDialog.getContext();
				String name = ctx.getString(R.string.menu_callNumber, originalName);
				Toast
						.makeText(ctx, name, Toast.LENGTH_SHORT).show();

			} else {
				Context ctx = sc.progressDialog.getContext();
				String str = ctx.getString(R.string.sim_contact_search_error);
				// Choice of message: no cursor or no rows means the SIM has no contacts. A row
				// outside the cursor gives the range message; for example, "7#" with 3 contacts
				// shows 7, 1 and 3. Anything else gets the generic error.
				if (c == null || c.getCount() == 0) {
					str = ctx.getString(R.string.sim_no_contact);
				} else if (c != null
						&& (sc.contactNum >= c.getCount() || sc.contactNum < 0)) {
					str = ctx.getString(R.string.sim_indexed_contact_not_exist,
							sc.contactNum + 1, 1, c.getCount());
				}
				Toast
						.makeText(ctx, str, Toast.LENGTH_LONG).show();
			}
			if (c != null) {
				c.close();
			}
		}

		/**
		 * The flag is set first, so the result is ignored even when cancelOperation can no longer
		 * stop a query that already started.
		 */
		public void cancel()
		{
			mCanceled = true;
			// Ask AsyncQueryHandler to cancel the whole request. This will fails when the
			// query already started.
			cancelOperation(ADN_QUERY_TOKEN);
		}

	}

	/**
	 * Carries the dialog, the target row and the text field for one lookup, and also serves as the
	 * dialog's cancel listener. textField is accessed under the lock because onCancel and the
	 * result both touch it.
	 */
	private static class SimContactQueryCookie implements DialogInterface.OnCancelListener
	{
		public ProgressDialog progressDialog;
		public int contactNum;

		// Used to identify the query request.
		private int mToken;
		private EditText textField;
		private QueryHandler mHandler;

		public SimContactQueryCookie(int number, QueryHandler handler, int token)
		{
			contactNum = number;
			mHandler = handler;
			mToken = token;
		}

		public synchronized EditText getTextField()
		{
			return textField;
		}

		public synchronized void setTextField(EditText text)
		{
			this.textField = text;
		}

		/**
		 * Called when the user presses the cancel button or it otherwise
		 * closes without the data being loaded. The await needs to be abruptly interrupted.
		 */
		public synchronized void onCancel(DialogInterface dialog)
		{
			// close the progress dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// setting the textField to null ensures that the UI does NOT get
			// updated.
			textField = null;

			// Cancel the operation if possible.
			mHandler.cancelOperation(mToken);
		}
	}
}
