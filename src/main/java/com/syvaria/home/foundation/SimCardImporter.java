/*
 * Copies SIM phonebook entries into the contacts store once, after both the SIM is ready and the
 * contacts-ready broadcast has arrived. prepare builds the singleton, which registers receivers
 * for SIM state changes and for the contacts-ready action. Each broadcast updates a ready flag and
 * calls tryImport, which, once both flags are true, schedules mImportTask on the work thread and
 * replaces any pending run. The task skips reading the SIM when real contacts already exist;
 * otherwise it runs autoImport. When either path counts as imported, it unregisters the receivers
 * and records a persisted flag so later runs do nothing.
 */
package com.syvaria.home.foundation;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.db.IccAdnDb;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.SimpApiEx;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.library.log.JLogger;

import java.util.ArrayList;
import java.util.List;

public class SimCardImporter {
    private static final JLogger logger = JLogger.getLogger("SimCardImporter");

    private static final Object sInstanceLocker = new Object();
    private static SimCardImporter sInstance = null;

    /**
     * Passed as the delay argument to runOnWorkThread; its unit is defined by that method.
     */
    private static final int IMPORT_DELAY = 10;

    /**
     * Locks on every call; only the first call creates the instance.
     */
    public static void prepare(Context context) {
        synchronized (sInstanceLocker) {
            if (sInstance == null) {
                sInstance = new SimCardImporter(context);
            }
        }
    }

    private Context mContext;

    /**
     * Guards the two "binded" flags during registration and unregistration; the ready flags are
     * written by the receivers without it.
     */
    private Object mLocker = new Object();
    private boolean mIsBindedSim = false;
    private boolean mIsBindedContacts = false;
    private boolean mIsSimReady = false;
    private boolean mIsContactsReady = false;

    private SimCardImporter(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        bindReceiver();
    }

    // 监听SIM卡相关事件
    private void bindReceiver() {
        synchronized (mLocker) {
            // 监听SIM卡改变的广播
            if (!mIsBindedSim) {
                // If the SIM is already ready, no SIM receiver is registered and the flag is set
                // at once, so only the contacts broadcast can trigger tryImport.
                if (!SimpApiEx.isSimReady(mContext)) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.SIM_STATE_CHANGED");
                    filter.setPriority(Integer.MAX_VALUE);
                    mContext.registerReceiver(mSimReceiver, filter);
                    mIsBindedSim = true;
                } else {
                    mIsSimReady = true;
                }
            }

            // 监听系统通讯录准备完毕的广播
            if (!mIsBindedContacts) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.syvaria.family.contacts.ready");
                mContext.registerReceiver(mContactsReceiver, filter);
                mIsBindedContacts = true;
            }
        }
    }

    // SIM卡广播处理器
    private BroadcastReceiver mSimReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Recomputed on every state change, so a SIM that becomes not ready clears the flag
            // again.
            mIsSimReady = SimpApiEx.isSimReady(context);
            tryImport();
        }
    };

    // 通讯录广播处理器
    private BroadcastReceiver mContactsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mIsContactsReady = true;
            tryImport();
        }
    };

    private void unbindReceiver() {
        synchronized (mLocker) {
            if (mIsBindedSim) {
                mContext.unregisterReceiver(mSimReceiver);
            }
            if (mIsBindedContacts) {
                mContext.unregisterReceiver(mContactsReceiver);
            }
        }
    }

    private void tryImport() {
        logger.debug("tryImport isSimReady=" + mIsSimReady + " mIsContactsReady=" + mIsContactsReady);
        if (mIsSimReady && mIsContactsReady) {
            // Removing before posting makes a burst of broadcasts collapse into one pending run of
            // the task.
            SyvariaApplication.getInstance().removeFromWorkThread(mImportTask);
            SyvariaApplication.getInstance().runOnWorkThread(mImportTask, IMPORT_DELAY);
        }
    }

    private Runnable mImportTask = new Runnable() {
        public void run() {
            logger.debug("Import Task");
            // The persisted flag makes the import one-shot across restarts.
            if (!LauncherConfig.getInstance().isImportedSimContacts()) {
                List<ContactInfo> contactList = ContactBiz.getInstance().getAllContactInfos();
                boolean isServiceNumber = false;
                // A list holding exactly one contact whose first number equals the service contact
                // string is treated as if no contacts existed.
                if (contactList != null && contactList.size() == 1) {
                    ContactInfo contact = contactList.get(0);
                    if (contact.phoneList != null && !contact.phoneList.isEmpty()) {
                        if (contact.phoneList.get(0).phoneNumberEx.number.equals(mContext.getString(R.string.service_contact_phone))) {
                            isServiceNumber = true;
                        }
                    }
                }
                logger.debug("Import contactList.lenth=" + (contactList == null ? -1 : contactList.size()) +
                        " isServiceNumber=" + isServiceNumber);
                // Any other non-empty list counts as already imported without reading the SIM;
                // otherwise the result of autoImport decides. For example, with 0 contacts and a
                // SIM holding 3 records, autoImport returns true.
                boolean imported = (contactList != null && !contactList.isEmpty() && !isServiceNumber ? true : autoImport());
                if (imported) {
                    unbindReceiver();
                    LauncherConfig.getInstance().setImportedSimContacts();
                }
            }
        }
    };

    private boolean autoImport() {
        logger.debug("autoImport");
        ContentResolver cr = mContext.getContentResolver();
        int totalCount = 0;
        int succeedCount = 0;

        int simCount = Plaforms.getPlaformManager().getInsertedSimCount(mContext);
        // 单卡时只查询一次默认卡(-1)
        int phoneId = (simCount == 1 ? -1 : 0);
        while (phoneId < simCount) {
            try {
                List<IccAdnDb.AdnItem> allRecords = IccAdnDb.queryAll(mContext, cr, phoneId);
                if (allRecords != null && !allRecords.isEmpty()) {
                    totalCount += allRecords.size();
                    for (IccAdnDb.AdnItem item : allRecords) {
                        // Entries without a name or number are skipped but still counted in
                        // totalCount.
                        if (TextUtils.isEmpty(item.name) || TextUtils.isEmpty(item.phoneNumber)) {
                            continue;
                        }
                        ContactInfo contact = new ContactInfo();
                        contact.contactName = item.name;
                        contact.phoneList = new ArrayList<ContactInfo.PhoneItem>();
                        ContactInfo.PhoneItem phone = new ContactInfo.PhoneItem();
                        phone.phoneNumberEx = PhoneNumberEx.valueOf(item.phoneNumber);
                        contact.phoneList.add(phone);

                        // Matching is by name and number, so entries already present are not
                        // inserted again.
                        boolean isExist = ContactBiz.getInstance().isExistContact(contact.contactName, phone.phoneNumberEx);
                        if (!isExist) {
                            boolean ret = ContactBiz.getInstance().insertNewContact(contact);
                            if (ret) {
                                succeedCount++;
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // A failure while reading or inserting stops only the current card; the loop goes
                // on to the next id.
                e.printStackTrace();

            } finally {
                logger.debug("totalCount=" + totalCount + " succeedCount=" + succeedCount);
            }
            if (phoneId == -1) {
                break;
            }
            phoneId++;
        }
        // True whenever any SIM record was read, even if none was inserted; false leaves the
        // receivers registered so a later broadcast retries.
        return (totalCount > 0 ? true : false);
    }

}
