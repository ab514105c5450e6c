/*
 * Recognises special dialer sequences and acts on them: showing the IMEI, passing PIN codes to the
 * phone service, looking up a SIM contact by position, and broadcasting secret codes. handleChars
 * strips separators and then tries each handler in a fixed order, stopping at the first one that
 * claims the input. MIUI telephony classes are reached through reflection, and most of those
 * helpers fall back to a default when the classes are missing. The SIM lookup runs asynchronously:
 * a QueryHandler carries a SimContactQueryCookie that holds the progress dialog and the target
 * EditText. The static sPreviousAdnQueryHandler keeps the latest lookup so that a newer lookup or
 * cleanup() can cancel it.
 */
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

public class V7SpecialCharSequenceMgr {
    private static final String TAG = "SpecialCharSequenceMgr";
    /**
     * The same token goes to startQuery and to cancelOperation, so a cancel request matches the
     * pending ADN query.
     */
    private static final int ADN_QUERY_TOKEN = -1;
    /**
     * Only the handler of the most recent ADN lookup is kept here. onQueryComplete clears the
     * field when it finishes, and cleanup() or a newer lookup cancels it.
     */
    private static QueryHandler sPreviousAdnQueryHandler;

    private static final String ADN_NAME_COLUMN_NAME = "name";
    private static final String ADN_PHONE_NUMBER_COLUMN_NAME = "number";
    private static final String MMI_IMEI_DISPLAY = "*#06#";

    /**
     * This class is never instantiated.
     */
    private V7SpecialCharSequenceMgr() {
    }

    public static boolean handleChars(Context context, String input, EditText textField) {
        return handleChars(context, input, false, textField);
    }

    static boolean handleChars(Context context, String input) {
        return handleChars(context, input, false, null);
    }

    /**
     * The handlers are tried in this order and the || chain short-circuits, so "*#06#" opens the
     * IMEI panel and is never checked as a secret code, while "12#" falls through to the ADN
     * lookup.
     */
    static boolean handleChars(Context context, String input, boolean useSystemWindow, EditText textField) {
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
     * Cleans up and dereferences any objects that this SpecialCharSequenceMgr
     * may have been holding on to.
     * <p/>
     * Must be called on the main thread; cancels the pending
     * {@link QueryHandler} created in
     * {@link #handleAdnEntry(android.content.Context, String, android.widget.EditText)}.
     */
    public static void cleanup() {
        // The static handler field is only touched from the main thread, so a call from another
        // thread just logs and leaves the handler alone.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf(TAG, "cleanup() is called outside the main thread");
            return;
        }

        if (sPreviousAdnQueryHandler != null) {
            sPreviousAdnQueryHandler.cancel();
            sPreviousAdnQueryHandler = null;
        }
    }

    /**
     * Handles secret codes in the form of *#*#<code>#*#*.
     * If a secret code is encountered a broadcast is sent with the android_secret_code://<code>
     * URI.
     *
     * @param context the context to use
     * @param input   the text to check for a secret code in
     * @return true if a secret code was encountered
     */
    static boolean handleSecretCode(Context context, String input) {
        if (context == null) {
            Log.e(TAG, "context can't null");
            return false;
        }
        // Secret codes are in the form *#*#<code>#*#*
        int len = input.length();
        // Requiring len > 8 ensures at least one character sits between the prefix and the suffix.
        // For "*#*#4636#*#*" (length 12), substring(4, 8) yields "4636", while "*#*##*#*" (length
        // 8) is rejected.
        if (len > 8 && input.startsWith("*#*#") && input.endsWith("#*#*")) {
            final Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri
                    .parse("android_secret_code://" + input.substring(4, len - 4)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // When the reflective check fails it reports support, so the lookup still proceeds on
        // devices without the MIUI classes.
        if (!isSupportAdn(context)) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // if the phone is keyguard-restricted, then just ignore this
        // input.  We want to make sure that sim card contacts are NOT
        // exposed unless the phone is unlocked.
        if (km.inKeyguardRestrictedInputMode()) {
            return false;
        }

        /* ADN entries are of the form "N(N)(N)#" */
        int len = input.length();
        // Inputs of 2 to 4 characters ending in '#' qualify ("1#" through "999#"). "12#" parses to
        // 12 and becomes cursor position 11, because SIM positions typed by the user are
        // one-based. A non-numeric prefix such as "*#" throws NumberFormatException, which is
        // swallowed, so the method returns false.
        if (len > 1 && len < 5 && input.endsWith("#")) {
            try {
                // get the ordinal number of the sim contact
                final int index = Integer.parseInt(input.substring(0, len - 1));

                final QueryHandler handler = new QueryHandler(context.getContentResolver());
                SimContactQueryCookie sc = new SimContactQueryCookie(index - 1, handler, ADN_QUERY_TOKEN);
                sc.contactNum = index - 1;
                sc.setTextField(textField);

                // The dialog is cancelable and the cookie is its cancel listener, so dismissing it
                // nulls the text field and cancels the query before any result is written.
                sc.progressDialog = ProgressDialog.show(context, null,
                        context.getText(R.string.simContacts_emptyLoading), true, true);
                sc.progressDialog.setOnCancelListener(sc);
                sc.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

                // display the progress dialog
                sc.progressDialog.show();

                // create the async query
                handler.startQuery(ADN_QUERY_TOKEN, sc, Uri.parse("content://icc/adn"),
                        new String[]{ADN_PHONE_NUMBER_COLUMN_NAME}, null, null, null);

                // The previous lookup is cancelled only after the new one has started, so at most
                // one lookup fills the text field.
                if (sPreviousAdnQueryHandler != null) {
                    // It is harmless to call cancel() even after the handler's gone.
                    sPreviousAdnQueryHandler.cancel();
                }
                sPreviousAdnQueryHandler = handler;
                return true;
            } catch (NumberFormatException ex) {

            }
        }
        return false;
    }

    static boolean handlePinEntry(Context context, String input) {
        // Input starting with "**04" or "**05" and ending with '#' goes to the phone service's
        // handlePinMmi, and that boolean becomes the result. A RemoteException counts as not
        // handled.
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

    private static boolean handleIMEIDisplay(Context context, String input, boolean useSystemWindow) {
        // Only an exact match after separator stripping counts. The useSystemWindow flag has no
        // effect on how the panel is shown.
        if (MMI_IMEI_DISPLAY.equals(input)) {
            showDeviceIdPanel(context);
            return true;
        }
        return false;
    }

    private static int getDeviceIdLabel(int phoneType) {
        // The IMEI label is used for every phone type, so callers that test labelId > 0 see the
        // same value on every device.
        return R.string.imei;
    }

    private static String getInvalidLabel(Context context, int phoneType) {
        return context.getResources().getString(R.string.imei_invalid);
    }

    /**
     * With multi-SIM enabled, the dialog lists the device IDs of slots 0 and 1. Otherwise it shows
     * slot 0 as a message. A null or empty ID, including the null that getDeviceId returns on
     * reflection failure, is replaced by the invalid label. The dialog can only be closed with OK.
     */
    private static void showDeviceIdPanel(Context context) {
        int phoneType = getPhoneType(context);
        int labelId = getDeviceIdLabel(phoneType);
        if (labelId > 0) {
            if (isMultiSimSupported()) {
                String[] imeids = {getDeviceId(context, 0), getDeviceId(context, 1)};
                if (TextUtils.isEmpty(imeids[0])) {
                    imeids[0] = getInvalidLabel(context, phoneType);
                }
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
                String imeid = getDeviceId(context, 0);
                if (TextUtils.isEmpty(imeid)) {
                    imeid = getInvalidLabel(context, phoneType);
                }
                new AlertDialog.Builder(context)
                        .setTitle(labelId)
                        .setMessage(imeid)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * The chain is TelephonyManagerFactory.from(context), then getCurrentPhoneType(), then
     * TelephonyCapabilities.supportsAdn(type). Any Throwable along the way is printed and yields
     * true.
     */
    private static boolean isSupportAdn(Context context) {
        try {
            Class<?> tMgrClass = Class.forName("miui.telephony.TelephonyManager");
            Class<?> tMgrFactoryClass = Class.forName("miui.telephony.TelephonyManagerFactory");
            Class<?> tCClass = Class.forName("com.android.internal.telephony.TelephonyCapabilities");
            Method fromMethod = tMgrFactoryClass.getDeclaredMethod("from", Context.class);
            Object mTeleMgr = fromMethod.invoke(null, context);
            Method getCurPhoneTypeMethod = tMgrClass.getDeclaredMethod("getCurrentPhoneType");
            int curPhoneType = (Integer) getCurPhoneTypeMethod.invoke(mTeleMgr);
            Method supportsAdnMethod = tCClass.getDeclaredMethod("supportsAdn", int.class);
            if (mTeleMgr != null && (Boolean) supportsAdnMethod.invoke(null, curPhoneType)) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Support depends only on the label id being positive. An exception also yields true.
     */
    public static boolean checkSupport(Context context) {
        try {
            int phoneType = getPhoneType(context);
            int labelId = getDeviceIdLabel(phoneType);
            if (labelId > 0) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Unlike isSupportAdn, a reflection failure here yields false, so the single-slot dialog is
     * shown.
     */
    private static boolean isMultiSimSupported() {
        try {
            Class<?> multiSimManagerClass = Class.forName("miui.telephony.TelephonyManager");
            Method getInstanceMethod = multiSimManagerClass.getDeclaredMethod("getDefault");
            Object telephonyManager = getInstanceMethod.invoke(null);
            Method isMultiSimSupportedMethod = multiSimManagerClass.getDeclaredMethod("isMultiSimEnabled");
            return (Boolean) isMultiSimSupportedMethod.invoke(telephonyManager);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    private static String getDeviceId(Context context, int slotId) {
        try {
            Class<?> multiSimManagerClass = Class.forName("miui.telephony.TelephonyManager");
            Method getInstanceMethod = multiSimManagerClass.getDeclaredMethod("getDefault");
            Object telephonyManager = getInstanceMethod.invoke(null);
            Method getDeviceIdForSlotMethod = multiSimManagerClass.getDeclaredMethod("getDeviceIdForSlot", int.class);
            return (String) getDeviceIdForSlotMethod.invoke(telephonyManager, slotId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * PHONE_TYPE_NONE is returned both for a null result and for any Exception during reflection.
     */
    private static int getPhoneType(Context context) {
        try {
            Class<?> teleMgrClass = Class.forName("miui.telephony.TelephonyManager");
            Method getDefaultMethod = teleMgrClass.getDeclaredMethod("getDefault");
            Object defObj = getDefaultMethod.invoke(null);
            Method getPhoneTypeMethod = teleMgrClass.getDeclaredMethod("getPhoneType");
            Integer result = (Integer) getPhoneTypeMethod.invoke(defObj);
            return result != null ? result : TelephonyManager.PHONE_TYPE_NONE;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * mCanceled marks results that should be dropped even after the query has already started,
     * when cancelOperation no longer has an effect.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private boolean mCanceled;

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // Reset the sPreviousAdnQueryHandler to avoid leaking the activity.
            if (sPreviousAdnQueryHandler == this) {
                sPreviousAdnQueryHandler = null;
            }

            // A cancelled result still closes its cursor but never touches the dialog or the text
            // field.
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

            String number = null;
            // Filling the field needs three things: a cursor, a text field that the dialog's
            // onCancel has not nulled, and a row at the zero-based position. The number is
            // inserted at the start of the field.
            if (c != null && text != null && c.moveToPosition(sc.contactNum)) {
                String name = c.getString(c.getColumnIndexOrThrow(ADN_NAME_COLUMN_NAME));
                number = c.getString(c.getColumnIndexOrThrow(ADN_PHONE_NUMBER_COLUMN_NAME));
                // fill the text in.
                text.getText().replace(0, 0, number);
                Context context = sc.progressDialog.getContext();
                name = context.getString(R.string.menu_callNumber, name);
                Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
            } else {
                Context context = sc.progressDialog.getContext();
                String toast = context.getString(R.string.sim_contact_search_error);
                // The message is chosen from the cursor. If there is no cursor or it has no rows,
                // the SIM-empty message is used. If the position is out of range, the not-exist
                // message is used. For example, "5#" against 3 rows gives contactNum 4, and the
                // message receives 5, 1 and 3. Any other miss uses the generic search error.
                if (c == null || c.getCount() == 0) {
                    toast = context.getString(R.string.sim_no_contact);
                } else if (sc.contactNum >= c.getCount() || sc.contactNum < 0) {
                    toast = context.getString(R.string.sim_indexed_contact_not_exist,
                            (sc.contactNum + 1), 1, c.getCount());
                }
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
            if (c != null) {
                c.close();
            }
        }

        /**
         * Setting the flag before cancelOperation covers both cases: a query still queued is
         * removed, and one already running is discarded in onQueryComplete.
         */
        public void cancel() {
            mCanceled = true;
            // Ask AsyncQueryHandler to cancel the whole request. This has no effect when the query is already started.
            cancelOperation(ADN_QUERY_TOKEN);
        }
    }

    /**
     * Serves both as the query cookie and as the progress dialog's cancel listener, linking the
     * dialog, the target field and the handler for a single lookup.
     */
    private static class SimContactQueryCookie implements DialogInterface.OnCancelListener {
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
            // Synchronized with onCancel, so a cancel and the completion read see a consistent
            // field.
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
