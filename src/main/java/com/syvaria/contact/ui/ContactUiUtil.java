/*
 * Starts a phone call or a message conversation for a contact, asking the user to pick a number
 * first when the contact has more than one. dialContact and toMmsConversationOf return silently
 * for a null contact or an empty phone list, use a single number directly, and otherwise show
 * ChoosePhoneNumberDialog, whose item action passes the chosen number on. Calls go through
 * chooseSimCardToCall, which may also ask for a SIM slot and can close the activity shortly after
 * a successful call.
 */
package com.syvaria.contact.ui;

import android.app.Activity;
import android.content.Context;

import com.syvaria.common.AppEnv;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.ApiEx;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.ui.widget.ChoosePhoneNumberDialog;
import com.syvaria.family.R;
import com.syvaria.mms.ui.MmsConversationActivity;
import com.syvaria.phone.ui.widget.ChooseSimCardForCallDialog;

public class ContactUiUtil {
	/**
	 * A slotId of -1 lets chooseSimCardToCall ask for a SIM when several are inserted; finish
	 * requests closing the activity after the call starts.
	 */
	public static void dialContact(final Activity activity, final ContactInfo contact, final int slotId, final boolean finish) {
        if (contact == null || contact.phoneList.size() == 0) {
            return;
        }

        if (contact.phoneList.size() == 1) {
            chooseSimCardToCall(activity, contact.phoneList.get(0).phoneNumberEx.number, slotId, finish);
        } else {
            ChoosePhoneNumberDialog dialog = new ChoosePhoneNumberDialog(activity);
            dialog.setContactInfo(contact);
            // The callback captures activity, slotId and finish, so a number picked later follows
            // the same SIM and finish rules as the single-number path.
            dialog.setItemAction(new ChoosePhoneNumberDialog.IItemAction() {
                @Override
                public void doAction(Context context, String phoneNumber) {
                    chooseSimCardToCall(activity, phoneNumber, slotId, finish);
                }
            });
            dialog.show();
        }
	}
	
	public static void toMmsConversationOf(final Context context, final ContactInfo contact) {
        if (contact == null || contact.phoneList.size() == 0) {
            return;
        }

        if (contact.phoneList.size() == 1) {
            startMmsConversation(context, contact.contactId, contact.phoneList.get(0).phoneNumberEx.number);
        } else {
            ChoosePhoneNumberDialog dialog = new ChoosePhoneNumberDialog(context);
            dialog.setContactInfo(contact);
            dialog.setItemAction(new ChoosePhoneNumberDialog.IItemAction() {
                @Override
                public void doAction(Context context, String phoneNumber) {
                    // This uses the Context handed over by the dialog, which shadows the outer
                    // parameter.
                    startMmsConversation(context, contact.contactId, phoneNumber);
                }
            });
            // Only the message path sets a title; the dial dialog keeps its default.
            dialog.setTitle(context.getString(R.string.mms_choose_phone_number_title));
            dialog.show();
        }
	}

    public static void startMmsConversation(Context context, long contactId, String phoneNumber) {
        MmsConversationActivity.startMmsConversationAct(context, contactId, phoneNumber);
    }

    public static void chooseSimCardToCall(final Activity activity, final String phoneNumber,
                                           final int slotId, final boolean finish) {
        final int phoneCnt = Plaforms.getPlaformManager().getInsertedSimCount(activity);
        // The SIM dialog appears only when more than one SIM is inserted and no slot was given.
        // For example, 2 SIMs with slotId -1 show it, while 1 SIM, or 2 SIMs with slotId 1, dial
        // at once with slotId as passed.
        if (phoneCnt > 1 && slotId == -1) {
            final ChooseSimCardForCallDialog dialog = new ChooseSimCardForCallDialog(activity);
            dialog.setPhoneCount(phoneCnt);
            dialog.setItemAction(new ChooseSimCardForCallDialog.IItemAction() {
                @Override
                public void doAction(Context ctx, int slotId) {
                    // The slot is the one picked in the dialog, shadowing the outer slotId.
                    boolean succeed = ApiEx.sysMakeCallToForSlot(ctx, phoneNumber, slotId);
                    if (succeed) {
                        try {
                            // After 1.5 s on the main handler, the activity closes only if finish
                            // was requested and it is not already finishing; a failed call
                            // schedules nothing.
                            AppEnv.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (finish && !activity.isFinishing()) {
                                        activity.finish();
                                    }
                                }
                            }, 1500);
                        } catch (Throwable e) {
                        }
                    }
                }
            });
            dialog.show();
        } else {
            boolean succeed = ApiEx.sysMakeCallToForSlot(activity, phoneNumber, slotId);
            if (succeed) {
                try {
                    AppEnv.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (finish && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }, 1500);
                } catch (Throwable e) {
                }
            }
        }
    }
}
