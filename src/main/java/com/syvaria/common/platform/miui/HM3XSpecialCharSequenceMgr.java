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

/**
 * Helper class to listen for some magic character sequences
 * that are handled specially by the dialer.
 */
public class HM3XSpecialCharSequenceMgr {
    private static final String TAG = "SpecialCharSequenceMgr";

    private static final String MMI_IMEI_DISPLAY = "*#06#";

    /** This class is never instantiated. */
    private HM3XSpecialCharSequenceMgr() {
    }

    public static boolean handleChars(Context context, String input, EditText editText) {
        return handleChars(context, input, false, editText);
    }

    static boolean handleChars(Context context,String input) {
        return handleChars(context, input, false, null);
    }

    /**
     * Separators are stripped first, so a code typed with spaces or dashes in it still matches.
     * Handlers run in the order IMEI, PIN, ADN, secret code. The first one that claims the input
     * stops the rest.
     */
    static boolean handleChars(Context context, String input, boolean useSystemWindow,
            EditText editText) {
        //get rid of the separators so that the string gets parsed correctly
        String dialString = PhoneNumberUtils.stripSeparators(input);

        if (handleIMEIDisplay(context, dialString, useSystemWindow)
                || handlePinEntry(context, dialString)
                || handleAdnEntry(context, dialString, editText)
                || handleSecretCode(context,dialString)) {
            return true;
        }

        return false;
    }

    /**
     * Cleanup everything around this class.  Must be run inside the main thread.
     */
    public static void cleanup() {
        // sPreviousAdnQueryHandler is a plain static with no locking. Keeping all access on the
        // main thread is what keeps it consistent.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf(TAG, "cleanup() is called outside the main thread");
            return;
        }

        if (sPreviousAdnQueryHandler != null) {
            sPreviousAdnQueryHandler.cancel();
            sPreviousAdnQueryHandler = null;
        }
    }
    static boolean handleSecretCode(Context context, String input) {

        if(context == null){
            Log.e(TAG,"context can't null");
            return false;
        }

        int len = input.length();

        if (len > 8 && input.startsWith("*#*#")&&input.endsWith("#*#*")) {
            Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" +
                    input.substring(4, len - 4)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
            return true;
        }

        return false;
    }

    // Start an async query for the record on the SIM card at the index given by
    // input, and place the number in the text field.
    static boolean handleAdnEntry(Context context,String input, EditText editText) {

        if(context == null){
            Log.e(TAG,"context can't null");
            return false;
        }

        if(!isSupportAdn(context)){
            return false;
        }
        /* ADN entries are of the form "N(N(N))#" */

        // if the phone is keyguard-restricted, then just ignore this input.
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input, no SIM lookup is started and the input passes on to
        // handleSecretCode.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        int len = input.length();

        // Accepts 1 to 3 digits followed by '#'. "12#" asks for record 12, which is read from
        // cursor position 11. "0#" becomes position -1 and ends in the out-of-range toast.
        // Non-digits throw and fall through to false.
        if ((len > 1) && (len < 5) && (input.endsWith("#"))) {
            try {
                // get the ordinal number of the sim contact
                int index = Integer.parseInt(input.substring(0, len-1));

                // create the async query handler
                QueryHandler handler = new QueryHandler(context.getContentResolver());
                SimContactQueryCookie sc = new SimContactQueryCookie(index - 1, handler,
                        ADN_QUERY_TOKEN);
                sc.contactNum = index - 1;
                sc.setTextField(editText);

                // display the progress dialog
                sc.progressDialog = ProgressDialog.show(context, null,
                        context.getText(R.string.simContacts_emptyLoading), true , true);
                sc.progressDialog.setOnCancelListener(sc);
                sc.progressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                sc.progressDialog.show();
                // run the query.
                handler.startQuery(ADN_QUERY_TOKEN, sc, Uri.parse("content://icc/adn"),
                    new String[]{ADN_PHONE_NUMBER_COLUMN_NAME}, null, null, null);

                // Only one ADN query stays live. The previous handler is cancelled after the new
                // query has started, and its result is dropped.
                if (sPreviousAdnQueryHandler != null) {
                    sPreviousAdnQueryHandler.cancel();
                }
                sPreviousAdnQueryHandler = handler;
                return true;
            } catch (NumberFormatException ex) {
            	// not an ADN entry
            }
        }
        return false;
    }

    static boolean handlePinEntry(Context context, String input) {

        // Only sequences starting "**04" or "**05" and ending in '#' go to the phone service. If
        // the service returns false, the later handlers still run.
        if ((input.startsWith("**04") || input.startsWith("**05")) && input.endsWith("#")) {
            try {
                return ITelephony.Stub.asInterface(ServiceManager.getService("phone")).handlePinMmi(input);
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

    /**
     * phoneType is ignored and every type gets the IMEI label, so the labelId > 0 checks pass
     * whenever that resource id is positive.
     */
    private static int getDeviceIdLabel(int phoneType) {
        return R.string.imei;
    }

    private static String getInvalidLabel(Context context, int phoneType) {
        return context.getResources().getString(R.string.imei_invalid);
    }

    private static void showDeviceIdPanel(Context context) {
        int phoneType = getPhoneType(context);
        int labelId = getDeviceIdLabel(phoneType);
        if (labelId > 0) {
            // Two slots are listed only when the multi-SIM check succeeds. If reflection fails,
            // the single-ID dialog is shown.
            if (isMultiSimSupported()) {
                String[] imeids = new String[2];
                imeids[0] = getDeviceId(context, 0);
                // An empty or null ID shows the invalid-IMEI text instead.
                if (TextUtils.isEmpty(imeids[0])) {
                    imeids[0] = getInvalidLabel(context, phoneType);
                }
                imeids[1] = getDeviceId(context, 1);
                if (TextUtils.isEmpty(imeids[1])) {
                    imeids[1] = getInvalidLabel(context, phoneType);
                }
                // The dialog is not cancelable, so only OK closes it.
                new AlertDialog.Builder(context).setTitle(labelId)
                        .setItems(imeids, null)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            } else {
                String imeid = getDeviceId(context, -1);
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

    /**
     * Unknown support counts as support. Any reflection failure returns true. False comes only
     * when the platform reports no ADN support for the current phone type.
     */
    private static boolean isSupportAdn(Context context){
        boolean isSupport;
        try {
            Class<?> tMgrClass = Class.forName("miui.telephony.TelephonyManager");
            Class<?> tMgrFactoryClass = Class.forName("miui.telephony.TelephonyManagerFactory");
            Class<?> tCClass = Class.forName("com.android.internal.telephony.TelephonyCapabilities");
            Method fromMethod = tMgrFactoryClass.getDeclaredMethod("from",Context.class);
            Object telephonyManager = fromMethod.invoke(null,context);
            Method getCurPhoneTypeMethod = tMgrClass.getDeclaredMethod("getCurrentPhoneType");
            int phoneType = (Integer)getCurPhoneTypeMethod.invoke(telephonyManager);
            Method supportsAdnMethod = tCClass.getDeclaredMethod("supportsAdn",int.class);
            if(telephonyManager == null || (Boolean)supportsAdnMethod.invoke(null,phoneType) == false){
                return false;
            }
            isSupport = true;
        } catch (Throwable e) {
            e.printStackTrace();
            isSupport = true;
        }
        return isSupport;
    }

    /**
     * Same policy as isSupportAdn: failing to read the phone type returns true.
     */
    public static boolean checkSupport(Context context) {
        boolean isSupport;
        try {
            Class<?> MSimCardUtilsClass = Class.forName("com.android.miuicontacts.msim.MSimCardUtils");
            Method getInstanceMethod = MSimCardUtilsClass.getDeclaredMethod("getInstance");
            getInstanceMethod.invoke(null);
            Method getActivatedPhoneTypeMethod = MSimCardUtilsClass.getDeclaredMethod("getActivatedPhoneType",Context.class);
            int phoneType = (Integer) getActivatedPhoneTypeMethod.invoke(null, context);
            int labelId = getDeviceIdLabel(phoneType);
            isSupport =  labelId > 0;

        } catch (Throwable e) {
            e.printStackTrace();
            isSupport = true;
        }
        return isSupport;
    }

    /**
     * A reflection failure returns false, which selects the single-slot IMEI dialog.
     */
    private static boolean isMultiSimSupported() {
        boolean isSupport = false;
        try {
            Class<?> MultiSimManagerClass = Class.forName("miui.telephony.MultiSimManager");
            Method getInstanceMethod = MultiSimManagerClass.getDeclaredMethod("getInstance");
            Object object = getInstanceMethod.invoke(null);
            Method isMultiSimSupportedMethod = MultiSimManagerClass.getDeclaredMethod("isMultiSimSupported");
            isSupport = (Boolean)isMultiSimSupportedMethod.invoke(object);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    /**
     * A slotId below 0 calls the overload with no slot argument. Any failure returns null, which
     * showDeviceIdPanel turns into the invalid label.
     */
    private static String getDeviceId(Context context, int slotId) {
        String imei = null;
        try {
            Class<?> MSimCardUtilsClass = Class.forName("com.android.miuicontacts.msim.MSimCardUtils");
            Method getInstanceMethod = MSimCardUtilsClass.getDeclaredMethod("getInstance");
            Object object = getInstanceMethod.invoke(null);
            if (slotId >= 0) {
                Method getDeviceIdMethod = MSimCardUtilsClass.getDeclaredMethod("getDeviceId", Context.class, int.class);
                imei = (String) getDeviceIdMethod.invoke(object, context, slotId);

            } else {
                Method getDeviceIdMethod = MSimCardUtilsClass.getDeclaredMethod("getDeviceId", Context.class);
                imei = (String) getDeviceIdMethod.invoke(object, context);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Failures are swallowed silently and leave PHONE_TYPE_NONE.
     */
    private static int getPhoneType(Context context) {
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        try {
            Class<?> MSimCardUtilsClass = Class.forName("com.android.miuicontacts.msim.MSimCardUtils");
            Method getInstanceMethod = MSimCardUtilsClass.getDeclaredMethod("getInstance");
            getInstanceMethod.invoke(null);
            Method getActivatedPhoneTypeMethod = MSimCardUtilsClass.getDeclaredMethod("getActivatedPhoneType",Context.class);
            phoneType = (Integer) getActivatedPhoneTypeMethod.invoke(null, context);

        } catch (Throwable e) {
        }
        return phoneType;
    }
    ///////////////////////////////////////////////////////////////////////////
    // ADN support code
    ///////////////////////////////////////////////////////////////////////////

    private static final String ADN_PHONE_NUMBER_COLUMN_NAME = "number";
    private static final String ADN_NAME_COLUMN_NAME = "name";
    /**
     * All ADN queries share this one token, so cancelOperation with it drops whatever is pending
     * on that handler.
     */
    private static final int ADN_QUERY_TOKEN = -1;

    private static QueryHandler sPreviousAdnQueryHandler;

    /**
     * Cookie object that contains everything we need to communicate to the
     * handler's onQuery Complete, as well as what we need in order to cancel
     * the query (if requested).
     *
     * Note, access to the textField field is going to be synchronized, because
     * the user can request a cancel at any time through the UI.
     */
    private static class SimContactQueryCookie implements DialogInterface.OnCancelListener{
        public ProgressDialog progressDialog;
        /**
         * Zero-based position in the ADN cursor, one less than the typed index.
         */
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

    /**
     * Asynchronous query handler that services requests to look up ADNs
     *
     * Queries originate from {@link HM3XSpecialCharSequenceMgr#handleAdnEntry}.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private boolean mCanceled;

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Override basic onQueryComplete to fill in the textfields and
         * dismiss the progress dialog that we created.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // Cleared first so that a finished handler is never cancelled by a later query or by
            // cleanup.
            if (sPreviousAdnQueryHandler == this) {
                sPreviousAdnQueryHandler = null;
            }
            // Set by cancel(). A superseded query leaves the dialog and the text field alone.
            if (mCanceled) {
                if (c != null) {
                    c.close();
                }
                return;
            }

            SimContactQueryCookie sc = (SimContactQueryCookie) cookie;

            // close the progress dialog.
            sc.progressDialog.dismiss();

            // get the EditText to update or see if the request was cancelled.
            EditText text = sc.getTextField();

            // if the textview is valid, and the cursor is valid and postionable
            // on the Nth number, then we update the text field and display a
            // toast indicating the caller name.
            if ((c != null) && (text != null) && (c.moveToPosition(sc.contactNum))) {
                // The number is inserted at the start of the field, and any existing text stays
                // after it.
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
                // no entry was found, show an error
                Context context = sc.progressDialog.getContext();
                String toastMessage =
                        context.getString(R.string.sim_contact_search_error);
                // With 3 records and input "5#", contactNum is 4, which is out of range. The toast
                // gets 5, 1 and 3: the 1-based request and the valid range.
                if (c == null || c.getCount() == 0) {
                    toastMessage =
                        context.getString(R.string.sim_no_contact);
                } else if (c != null && (sc.contactNum >= c.getCount() || sc.contactNum < 0)) {
                    toastMessage =
                            context.getString(R.string.sim_indexed_contact_not_exist, sc.contactNum + 1, 1, c.getCount());
                }
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
            }
            if (c != null) {
                c.close();
            }
        }

        /**
         * Cancel the request if needed.
         */
        public void cancel() {
            // The flag is set before cancelling, so a result already queued on the handler is
            // still ignored.
            mCanceled = true;
            cancelOperation(ADN_QUERY_TOKEN);
        }
    }
}
