/*
 * Contact record of id, name and phone list, with a copy constructor, an isEqual check and a
 * static comparator for sorting contacts by name. The copy gets a new list of new PhoneItem
 * wrappers that still share the original PhoneNumberEx objects. isEqual checks lists with
 * List.contains, which relies on PhoneItem.equals, which in turn compares hash codes taken from
 * each PhoneNumberEx's number string.
 */
package com.syvaria.contact.biz.model;

import android.text.TextUtils;

import com.syvaria.family.jni.JniT9MatchingSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录联系人的信息
 * 
 */
public class ContactInfo {
    public static class PhoneItem {
        public PhoneNumberEx phoneNumberEx;

        public PhoneItem() {
            this.phoneNumberEx = null;
        }

        public PhoneItem(PhoneItem src) {
            this.phoneNumberEx = src.phoneNumberEx;
        }

        /**
         * A null number hashes to 0, so two PhoneItems holding null compare equal.
         */
        @Override
        public int hashCode() {
            return this.phoneNumberEx == null ? 0 : this.phoneNumberEx.hashCode();
        }

        @Override
        public boolean equals(Object rhs) {
            if (rhs == this) {
                return true;
            }
            if (!(rhs instanceof PhoneItem)) {
                return false;
            }
            PhoneItem rhsInst = (PhoneItem) rhs;
            // Equality follows hash codes alone, so two items whose PhoneNumberEx objects carry
            // the same number string compare equal even when they are different instances.
            return (this.hashCode() == rhsInst.hashCode());
        }

        public static PhoneItem valueOf(PhoneNumberEx phoneNumberEx) {
            PhoneItem ret = new PhoneItem();
            ret.phoneNumberEx = phoneNumberEx;
            return ret;
        }        

    }

    public long contactId = 0;
    public String contactName = null;
    public List<PhoneItem> phoneList = null;

    public ContactInfo() {
    }

    /**
     * A null source list stays null rather than becoming empty.
     */
    public ContactInfo(ContactInfo src) {
        this.contactId = src.contactId;
        this.contactName = src.contactName;        
        this.phoneList = null;
        if (src.phoneList != null) {
            this.phoneList = new ArrayList<PhoneItem>(src.phoneList.size());
            for (PhoneItem pi : src.phoneList) {
                this.phoneList.add(new PhoneItem(pi));
            }
        }        
    }

    /**
     * Checks run in order. The same object or the same contactId returns true at once. A non-null
     * name on the argument must equal this name; a null argument name skips the name check. The
     * same list reference, including both null, returns true. Otherwise sizes must match and each
     * argument item must be found in this list, so lists [A, B] and [B, A] with equal names give
     * true.
     */
    public boolean isEqual(ContactInfo contact) {
        if (contact == this || contact.contactId == this.contactId) {
            return true;
        }

        if (contact.contactName != null && !contact.contactName.equals(this.contactName)) {
            return false;
        }

        if (contact.phoneList == this.phoneList) {
            return true;
        }

        if (contact.phoneList.size() != this.phoneList.size()) {
            return false;
        }

        for (PhoneItem item : contact.phoneList) {
            if (!this.phoneList.contains(item)) {
                return false;
            }
        }

        return true;
    }
    
    /** 比较联系人的排序 比较器 */
    public static Comparator<ContactInfo> contactComparator = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo object1, ContactInfo object2) {
            String v1FirstKey = "";
            String v2FirstKey = "";

            // 以姓名中的首个字符作为索引，并转换为拼音
            if (!TextUtils.isEmpty(object1.contactName)) {
                v1FirstKey = JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(object1.contactName .substring(0, 1));
            }
            if (!TextUtils.isEmpty(object2.contactName)) {
                v2FirstKey = JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString(object2.contactName.substring(0, 1));
            }

            // 首字母索引都不为空
            if (!TextUtils.isEmpty(v1FirstKey) && !TextUtils.isEmpty(v2FirstKey)) {
                final boolean v1IsLetter = Character.isLetter(v1FirstKey.charAt(0));
                final boolean v2IsLetter = Character.isLetter(v2FirstKey.charAt(0));

                if (!v1IsLetter && !v2IsLetter) {
                    return object1.contactName.compareToIgnoreCase(object2.contactName);
                }
                if (v1IsLetter && v2IsLetter) {
                    // through
                } else {
                    // Returns 1 when only object1's key starts with a letter, placing object1
                    // after object2.
                    return (v1IsLetter ? 1 : -1);
                }
            }
     
            // 首字母索引相同时比较全名
            if (v1FirstKey.equals(v2FirstKey)) {
                // Names that share a key but start with different characters, such as two
                // characters mapping to the same key, are compared directly as strings.
                if (!TextUtils.isEmpty(object1.contactName) && !TextUtils.isEmpty(object2.contactName)
                        && object1.contactName.charAt(0) != object2.contactName.charAt(0)) {
                    return object1.contactName.compareToIgnoreCase(object2.contactName);
                } else {
                    return (!TextUtils.isEmpty(object1.contactName) ? JniT9MatchingSource
                            .getOnlyPinyinSortKeyOfHanziString(object1.contactName) : "")
                            .compareToIgnoreCase(!TextUtils.isEmpty(object2.contactName) ? JniT9MatchingSource
                                    .getOnlyPinyinSortKeyOfHanziString(object2.contactName) : "");
                }
            }
            
            return v1FirstKey.compareToIgnoreCase(v2FirstKey);
        }
    };    
}
