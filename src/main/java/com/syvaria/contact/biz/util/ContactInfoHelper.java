/*
 * Contact helpers that pick the name shown for a contact or a bare number, list contacts from
 * recent messages, and delete contacts together with every stored contact that matches them. Data
 * comes from the ContactBiz and XmsBiz singletons.
 */
package com.syvaria.contact.biz.util;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.contact.SpecialNumberUtils;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.family.R;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoHelper {

    public static String getDisplayName(Context context, ContactInfo contactInfo,
                                        PhoneNumberEx phoneNumberEx) {
        String showName = null;

        // A known contact shows its name, or the empty-name hint string when the name is empty.
        // phoneNumberEx is read only when contactInfo is null, and in that case it must be
        // non-null.
        if (contactInfo != null) {
            showName = TextUtils.isEmpty(contactInfo.contactName) ?
                    context.getString(R.string.contact_empty_name_hint) : contactInfo.contactName;
        } else {
            // Special-number names are looked up only on the SYVARIA OEM build.
            if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
                //特殊号码
                String specialName = SpecialNumberUtils.getSpecialName(context, phoneNumberEx.number);
                // A non-empty special-number name takes priority over the raw number.
                if (!TextUtils.isEmpty(specialName)) {
                    return specialName;
                }
            }
            // A number that is empty or starts with "-" shows the unknown-number text (for example
            // "-2" does); any other number is shown as stored.
            showName = !TextUtils.isEmpty(phoneNumberEx.number) && !phoneNumberEx.number.startsWith("-")
                    ? phoneNumberEx.number
                    : context.getString(R.string.text_unknow_number);
        }


        return showName;
    }

    public static List<ContactInfo> getFriends(int maxCount) {
        //获取所有短信
        List<BaseXmsInfo> xmsInfoList = XmsBiz.getInstance().getAllXms();
        // Messages are scanned in the order this sort leaves them, so that order decides which
        // contacts come first.
        XmsInfoHelper.sortXmsList(xmsInfoList, true);

        List<ContactInfo> friends = new ArrayList<>();
        List<Long> eligibleContactIds = new ArrayList<>();

        for (BaseXmsInfo xmsInfo : xmsInfoList) {
            ContactInfo contactInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(xmsInfo.phoneNumberEx);
            if (contactInfo != null) {
                // Several messages can map to the same contact; checking contactId keeps each
                // contact only once.
                if (!eligibleContactIds.contains(contactInfo.contactId)) {
                    friends.add(contactInfo);
                    eligibleContactIds.add(contactInfo.contactId);
                }
            }
            // The limit is checked after each message, so a maxCount of 0 or less still returns at
            // most one contact.
            if (friends.size() >= maxCount) {
                break;
            }
        }

        return friends;
    }


    public static void deleteContactInfos(List<ContactInfo> contactInfos) {
        if (contactInfos != null) {
            List<Long> contactIdList = new ArrayList<Long>();

            for (ContactInfo contactInfo : contactInfos) {

                if (contactInfo != null) {
                    contactIdList.add(contactInfo.contactId);
                }
            }

            // The first pass deletes the given contacts by id, skipping null entries.
            ContactBiz.getInstance().deleteContacts(contactIdList);
            //再删除与之相同的其余联系人
            List<ContactInfo> allContactList = ContactBiz.getInstance().getAllContactInfos();
            if (allContactList != null) {
                List<Long> sameContactIdList = new ArrayList<Long>();
                for (ContactInfo inrContact : contactInfos) {
                    if (inrContact == null) {
                        continue;
                    }
                    for (ContactInfo localContact : allContactList) {
                        if (inrContact.isEqual(localContact)) {
                            sameContactIdList.add(localContact.contactId);
                        }
                    }
                }
                if (!sameContactIdList.isEmpty()) {
                    ContactBiz.getInstance().deleteContacts(sameContactIdList);
                }
            }
        }
    }
}
