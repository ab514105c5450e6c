/*
 * Keeps a single shared facade over the SMS and MMS stores: it reads and merges messages from
 * both, writes new, read, deleted and status changes, and drives outgoing SMS from the accepted
 * request to sent, failed or timed out. `prepare` must run once before `getInstance` returns
 * anything but null. Sending runs on `AppEnv.coreExecutor`, while results arrive through `SmsApi`
 * callbacks or a timeout task; all three meet in `m_sendingSmsIdSet` under `m_lock`, and whichever
 * removes an id first decides the outcome. Every watcher notification is posted to
 * `AppEnv.mainHandler`: raw per-message events are delivered one by one, while data and situation
 * changes are coalesced.
 */
package com.syvaria.contact.biz;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.common.AppEnv;
import com.syvaria.contact.biz.db.MmsDb;
import com.syvaria.contact.biz.db.SmsDb;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.MmsInfo;
import com.syvaria.contact.biz.model.MmsPartInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.SmsInfo;
import com.syvaria.contact.biz.model.WatcherList;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.contact.biz.util.SmsApi;
import com.syvaria.home.biz.MessageCenterBiz;
import com.syvaria.home.foundation.report.UserEventReporter;
import com.syvaria.library.statistics.EventReporter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class XmsBiz {
  // a sending sms that gets no "sent" call-back within this time is reset and
  // reported as timed out; the timeout is ignored if the "sent" call-back came first.
  static private final long SENDING_SMS_TIMEOUT = 20000L;

  /**
   * Used only for double-checked creation in `prepare`.
   */
  static private Object ms_instanceLock = new Object();
  static private XmsBiz ms_instance = null;
  
  /**
   * Creates the instance on the first call only; later calls ignore their context, and
   * `getInstance` returns null until this has run.
   */
  static public void prepare(Context context) {
    if (null == ms_instance) {
      synchronized(ms_instanceLock) {
        if (null == ms_instance) {
          ms_instance = new XmsBiz(context);
        }
      }
    }
  }
  
  static public XmsBiz getInstance() {
    return ms_instance;
  }
  
  /**
   * Both store observers only post a coalesced data-changed notice; they do not say which rows
   * changed.
   */
  private final Runnable _MMS_DB_CHANGED_OBSERVER = new Runnable() {
    @Override public void run() {
      _fireOnXmsDataChanged();
    }
  };

  private final Runnable _SMS_DB_CHANGED_OBSERVER = new Runnable() {
    @Override
    public void run() {
      _fireOnXmsDataChanged();
    }
  };
  
  /**
   * `SmsApi` callbacks for messages sent through this class. Removing the id from
   * `m_sendingSmsIdSet` makes the later timeout task a no-op, and the expected status of 0 lets
   * the new status overwrite any other status.
   */
  private final SmsApi.ISmsNotify _SMS_NOTIFY = new SmsApi.ISmsNotify() {
    @Override public void onSmsSent(long smsId) {
      synchronized (m_lock) {
        m_sendingSmsIdSet.remove(smsId);
        _doUpdateSendingSmsStatus(smsId, SmsInfo.STATUS_SENT, 0);
        _fireOnRawXmsSentOf(XmsClassType.SMS, smsId);
        _fireOnXmsSituationChanged();
      }
    }

    @Override public void onSmsSendError(long smsId, int errCode) {
      synchronized (m_lock) {
        m_sendingSmsIdSet.remove(smsId);
        _doUpdateSendingSmsStatus(smsId, SmsInfo.STATUS_SEND_FAILED, 0);
        _fireOnRawXmsSendingErrorOf(XmsClassType.SMS, smsId, errCode);
        _fireOnXmsSituationChanged();
      }
    }
    
    // If no "sent" callback has been seen for this id, the delivery report is treated as proof of
    // sending, so the "sent" events are posted before the delivery event and reach watchers in
    // that order. The nested call takes `m_lock` again, which is allowed because Java monitors are
    // reentrant.
    @Override public void onSmsDelivery(long smsId) {
      synchronized (m_lock) {
        if (m_sendingSmsIdSet.contains(smsId)) {
          this.onSmsSent(smsId);
        }
        _fireOnRawXmsDeliveryOf(XmsClassType.SMS, smsId);
      }
    }

    // A delivery failure is reported exactly like a send failure, with the delivery status passed
    // on as the error code.
    @Override public void onSmsDeliveryError(long smsId, int errStatus) {
      synchronized (m_lock) {
        this.onSmsSendError(smsId, errStatus);
      }
    }
  };
  
  /**
   * Guards `m_sendingSmsIdSet` and serializes every store write made by this class.
   */
  private Object m_lock = new Object();
  /**
   * Holds the ids handed to `SmsApi` whose sent, error or timeout outcome has not yet been
   * handled. The timeout task acts only if its `remove` still finds the id.
   */
  private Set<Long> m_sendingSmsIdSet = new HashSet<Long>();
  private MmsDb mMmsDb;
  private SmsDb mSmsDb;
  
  private WatcherList<IXmsBizWatcher> m_watchers = new WatcherList<XmsBiz.IXmsBizWatcher>();
  private WatcherList<IXmsBizRawWatcher> m_rawWatchers = new WatcherList<XmsBiz.IXmsBizRawWatcher>();
  
  /**
   * Removing its own pending posts before running coalesces bursts. For example, if three changes
   * post this runnable before the main thread runs it, the first run clears the other two and each
   * watcher gets `onXmsDataChanged` once.
   */
  private final Runnable _ON_XMS_DATA_CHANGED_R = new Runnable() {
    @Override public void run() {
      AppEnv.mainHandler.removeCallbacks(this);
      synchronized (m_watchers) {
        for (IXmsBizWatcher w : m_watchers) {
          w.onXmsDataChanged();
        }
      }
    }
  };

  private final Runnable _ON_XMS_SITUATION_CHANGED_R = new Runnable() {
    @Override public void run() {
      AppEnv.mainHandler.removeCallbacks(this);
      synchronized (m_watchers) {
        for (IXmsBizWatcher w : m_watchers) {
          w.onXmsSituationChanged();
        }
      }
    }
  };

  
  /**
   * Per-message events, each delivered on the main thread in the order it was posted.
   */
  public interface IXmsBizRawWatcher {
    void onRawNewXmsRecvOf(BaseXmsInfo xmsInfo);
    void onRawXmsSentOf(XmsClassType type, long xmsId);
    void onRawXmsSendingErrorOf(XmsClassType type, long xmsId, int errCode);
    void onRawXmsDeliveryOf(XmsClassType type, long xmsId);
    void onRawXmsSendingTimeoutOf(XmsClassType type, long xmsId);
  }
  
  /**
   * Coalesced notices: data changes follow inserts, deletes and store observer calls, while
   * situation changes follow read-state and sending-status changes.
   */
  public interface IXmsBizWatcher {
    void onXmsDataChanged();
    void onXmsSituationChanged();
  }
  
  /**
   * Opens both stores and hooks their change observers, then subscribes to `SmsApi` send results,
   * so callbacks can arrive only once both stores are ready.
   */
  private XmsBiz(Context context) {
    mMmsDb = new MmsDb();
    mMmsDb.open(context, null);
    mMmsDb.registerChangedObserver(_MMS_DB_CHANGED_OBSERVER);
    
    mSmsDb = new SmsDb();
    mSmsDb.open(context, null);
    mSmsDb.registerChangedObserver(_SMS_DB_CHANGED_OBSERVER);
    
    SmsApi.registerSmsNotify(_SMS_NOTIFY);
  }
  
  // ***DO_NOT*** visit 'm_sendingSmsIdSet'
  private void _doUpdateSendingSmsStatus(long smsId, int newStatus, int expectedStatus) {
    SmsInfo smsInfo = mSmsDb.querySms(smsId);
    if (smsInfo.type == SmsInfo.TYPE_OUTGOING 
        && smsInfo.status != newStatus 
        && (0 == expectedStatus || smsInfo.status == expectedStatus)) {
      smsInfo.status = newStatus;
      mSmsDb.updateSmsStatusField(smsInfo.xmsId, smsInfo.status);
    }
  }

  /**
   * The watcher lists are locked on themselves, which is the same monitor the posted runnables
   * hold while iterating, so registering cannot interleave with a dispatch.
   */
  public void registerWatcher(IXmsBizWatcher w) {
    synchronized (m_watchers) {
      m_watchers.register(w);
    }
  }

  public void unregisterWatcher(IXmsBizWatcher w) {
    synchronized (m_watchers) {
      m_watchers.unregister(w);
    }
  }
  
  public void registerRawWatcher(IXmsBizRawWatcher w) {
    synchronized (m_rawWatchers) {
      m_rawWatchers.register(w);
    }
  }

  public void unregisterRawWatcher(IXmsBizRawWatcher w) {
    synchronized (m_rawWatchers) {
      m_rawWatchers.unregister(w);
    }
  }

  /**
   * Posting the same runnable instance is what lets `_ON_XMS_DATA_CHANGED_R` collapse repeated
   * posts.
   */
  private void _fireOnXmsDataChanged() {
    AppEnv.mainHandler.post(_ON_XMS_DATA_CHANGED_R);
  }
  
  private void _fireOnXmsSituationChanged() {
    AppEnv.mainHandler.post(_ON_XMS_SITUATION_CHANGED_R);
  }
  
  /**
   * Each raw event gets its own runnable that captures its arguments, so none are coalesced or
   * dropped.
   */
  private void _fireOnRawNewXmsRecvOf(final SmsInfo smsInfo) {
    AppEnv.mainHandler.post(new Runnable() {
      @Override public void run() {
        synchronized (m_rawWatchers) {
          for (IXmsBizRawWatcher w : m_rawWatchers) {
            w.onRawNewXmsRecvOf(smsInfo);
          }
        }
      }
    });
  }
  
  private void _fireOnRawXmsSentOf(final XmsClassType type, final long xmsId) {
    AppEnv.mainHandler.post(new Runnable() {
      @Override public void run() {
        synchronized (m_rawWatchers) {
          for (IXmsBizRawWatcher w : m_rawWatchers) {
            w.onRawXmsSentOf(type, xmsId);
          }
        }
      }
    });
  }
  
  private void _fireOnRawXmsSendingErrorOf(final XmsClassType type, final long xmsId, final int errCode) {
    AppEnv.mainHandler.post(new Runnable() {
      @Override public void run() {
        synchronized (m_rawWatchers) {
          for (IXmsBizRawWatcher w : m_rawWatchers) {
            w.onRawXmsSendingErrorOf(type, xmsId, errCode);
          }
        }
      }
    });
  }
  
  private void _fireOnRawXmsDeliveryOf(final XmsClassType type, final long xmsId) {
    AppEnv.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (m_rawWatchers) {
          for (IXmsBizRawWatcher w : m_rawWatchers) {
            w.onRawXmsDeliveryOf(type, xmsId);
          }
        }
      }
    });
  }
  
  private void _fireOnRawXmsSendingTimeoutOf(final XmsClassType type, final long xmsId) {
    AppEnv.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (m_rawWatchers) {
          for (IXmsBizRawWatcher w : m_rawWatchers) {
            w.onRawXmsSendingTimeoutOf(type, xmsId);
          }
        }
      }
    });
  }
  
  /**
   * Returns all SMS followed by all MMS, with no sorting by date.
   */
  public List<BaseXmsInfo> getAllXms() {
    List<SmsInfo> smsList = mSmsDb.queryAllSms();
    List<MmsInfo> mmsList = mMmsDb.queryAllMms();
    return _mergeXmsLists(smsList, mmsList);
  }

  public MmsInfo getMms(long mmsId) {
    return mMmsDb.queryMms(mmsId);
  }

  public SmsInfo getSms(long smsId) {
    return mSmsDb.querySms(smsId);
  }

  public List<BaseXmsInfo> getXmsListByPhoneNumber(PhoneNumberEx phoneNumberEx) {
    List<SmsInfo> smsList = mSmsDb.querySmsListByPhoneNumber(phoneNumberEx);
    List<MmsInfo> mmsList = mMmsDb.queryMmsListByPhoneNumber(phoneNumberEx);
    return _mergeXmsLists(smsList, mmsList);
  }
  
  /**
   * Picks the newer of the last SMS and the last MMS; on an equal date the SMS wins because of
   * `>=`. Returns null only when both stores have nothing for this number.
   */
  public BaseXmsInfo getLastXmsByPhoneNumber(PhoneNumberEx phoneNumberEx) {
    BaseXmsInfo ret;

    SmsInfo smsInfo = mSmsDb.queryLastSmsByPhoneNumber(phoneNumberEx);
    MmsInfo mmsInfo = mMmsDb.queryLastMmsByPhoneNumber(phoneNumberEx);
    ret = mmsInfo;
    if (null != smsInfo) {
      if (null == ret) {
        ret = smsInfo;
      } else {
        ret = (smsInfo.date >= mmsInfo.date) ? smsInfo : mmsInfo;
      }
    }

    return ret;
  }

  /**
   * A null list counts as empty, so the result is never null. The capacity is presized, for
   * example 3 SMS plus 2 MMS gives 5, and SMS entries come first.
   */
  private static List<BaseXmsInfo> _mergeXmsLists(List<SmsInfo> smsList, List<MmsInfo> mmsList) {
    int smsCount = (null != smsList ? smsList.size() : 0);
    int mmsCount = (null != mmsList ? mmsList.size() : 0);

    List<BaseXmsInfo> ret = new ArrayList<BaseXmsInfo>(smsCount + mmsCount);

    if (null != smsList) {
      ret.addAll(smsList);
    }

    if (null != mmsList) {
      ret.addAll(mmsList);
    }

    return ret;
  }

  /**
   * Resends an already stored SMS, returning false for a null message or an empty stored body.
   * `sendAndStoreSms` instead inserts a new record and returns it, or null if the insert fails.
   */
  public boolean trySendSms(SmsInfo smsInfo) {
    return this._doTrySendSms(smsInfo);
  }

  public SmsInfo sendAndStoreSms(String body, PhoneNumberEx to, int slotId) {
    return this._doSendAndStoreSms(body, to, slotId);
  }
  
  // similar as _doSendAndStoreSms, but NOT insert new sms
  private boolean _doTrySendSms(final SmsInfo smsInfo) {
    boolean ret = false;
    
    synchronized (m_lock) {
      if (null != smsInfo) {
        final String body = this.getSmsBodyOf(smsInfo.xmsId);

        if (!TextUtils.isEmpty(body)) {
          // since now, sending sms request was accepted.
          _doUpdateSendingSmsStatus(smsInfo.xmsId, SmsInfo.STATUS_SEND_PENDING, SmsInfo.STATUS_SEND_FAILED);
          m_sendingSmsIdSet.add(smsInfo.xmsId);
          // delay to real send.
          AppEnv.coreExecutor.execute(new Runnable() {
            @Override public void run() {
              if (!SmsApi.sendSms(AppEnv.context, body, smsInfo.phoneNumberEx.number, smsInfo.xmsId, smsInfo.phoneId)) {
                _doUpdateSendingSmsStatus(smsInfo.xmsId, SmsInfo.STATUS_SEND_FAILED, SmsInfo.STATUS_SEND_PENDING);
                _fireOnRawXmsSendingErrorOf(XmsClassType.SMS, smsInfo.xmsId, -9);
                _fireOnXmsSituationChanged();
              } else {
                // Fires after `SENDING_SMS_TIMEOUT`, that is 20 000 ms. If the id is still in the
                // set, meaning no sent or error callback came, the message returns to
                // `STATUS_NONE`, but only if it is still pending, and watchers get a timeout
                // event.
                AppEnv.coreExecutor.schedule(new Runnable() {
                  @Override public void run() {
                    synchronized (m_lock) {
                      if (m_sendingSmsIdSet.remove(smsInfo.xmsId)) {
                        _doUpdateSendingSmsStatus(smsInfo.xmsId, SmsInfo.STATUS_NONE, SmsInfo.STATUS_SEND_PENDING);
                        _fireOnRawXmsSendingTimeoutOf(XmsClassType.SMS, smsInfo.xmsId);
                        _fireOnXmsSituationChanged();
                      }
                    }
                  }
                }, SENDING_SMS_TIMEOUT, TimeUnit.MILLISECONDS);
              }
            }
          });
          // Fired as soon as the send is queued, before its outcome is known, so views can show
          // the pending state.
          _fireOnXmsDataChanged();
          ret = true;
        }
      }
    }
    
    return ret;
  }

  /**
   * Records usage events, inserts an outgoing record and queues its send. It returns null if the
   * insert fails, in which case nothing is sent and no notification fires.
   */
  private SmsInfo _doSendAndStoreSms(final String body, final PhoneNumberEx to, final int phoneId) {
    SmsInfo ret;
    
    synchronized (m_lock) {
      // check-in
      EventReporter.getInstance().writeEvent(
          "sms", 
          String.valueOf(UserEventReporter.getEventSource()), 
          null);
      // `body_len` is 0 for a null or empty body; otherwise it is the body's character count.
      HashMap<String, String> extendMap = new HashMap<String, String>();
      extendMap.put("body_len", 
              String.valueOf(TextUtils.isEmpty(body) ? 0 : body.length()));
      EventReporter.getInstance().writeEvent(
          "send_sms", 
          null, 
          extendMap);
      
      // A new record already starts as `SEND_PENDING`, so unlike the resend path no status update
      // is needed before sending.
      SmsInfo smsInfo = _newOutgoingSmsInfo(to, phoneId);
      
      boolean succ = mSmsDb.insertNewSms(smsInfo, body);
      
      if (!succ) {
        ret = null;
      } else {
        // since now, sending sms request was accepted.
        m_sendingSmsIdSet.add(smsInfo.xmsId);
        // The same send and timeout flow as in `_doTrySendSms`, except that the destination number
        // and SIM id come from the arguments.
        final SmsInfo fsmsInfo = smsInfo;
        // delay to real send.
        AppEnv.coreExecutor.execute(new Runnable() {
          @Override public void run() {
            if (!SmsApi.sendSms(AppEnv.context, body, to.number, fsmsInfo.xmsId, phoneId)) {
              _doUpdateSendingSmsStatus(fsmsInfo.xmsId, SmsInfo.STATUS_SEND_FAILED, SmsInfo.STATUS_SEND_PENDING);
              _fireOnRawXmsSendingErrorOf(XmsClassType.SMS, fsmsInfo.xmsId, -9);
              _fireOnXmsSituationChanged();
            } else {
              AppEnv.coreExecutor.schedule(new Runnable() {
                @Override public void run() {
                  synchronized(m_lock) {
                    if (m_sendingSmsIdSet.remove(fsmsInfo.xmsId)) {
                      _doUpdateSendingSmsStatus(fsmsInfo.xmsId, SmsInfo.STATUS_NONE, SmsInfo.STATUS_SEND_PENDING);
                      _fireOnRawXmsSendingTimeoutOf(XmsClassType.SMS, fsmsInfo.xmsId);
                      _fireOnXmsSituationChanged();
                    }
                  }
                }},
                SENDING_SMS_TIMEOUT, TimeUnit.MILLISECONDS);
            }
          }
        });
        _fireOnXmsDataChanged();
        ret = smsInfo;
      }
    }
    
    return ret;
  }
  
  /**
   * Outgoing messages are stamped with the current time and start out read.
   */
  private static SmsInfo _newOutgoingSmsInfo(PhoneNumberEx to, int phoneId) {
    SmsInfo ret =  new SmsInfo();
    ret.type = SmsInfo.TYPE_OUTGOING;
    ret.phoneId = phoneId;
    ret.phoneNumberEx = to;
    ret.date = System.currentTimeMillis();
    ret.read = true;
    ret.status = SmsInfo.STATUS_SEND_PENDING;
    ret.locked = false;
    return ret;
  }
  
  /**
   * Stores an incoming SMS as unread with `STATUS_NONE` and returns the stored object, or null if
   * the insert fails. Raw watchers receive that same object on the main thread.
   */
  public SmsInfo storeRecvSms(String body, PhoneNumberEx from, long date, int phoneId, int blockType) {
    SmsInfo ret;
    synchronized(m_lock) {
      SmsInfo smsInfo = _newIncomingSmsInfo(from, date, phoneId, blockType);
      boolean succ = mSmsDb.insertNewSms(smsInfo, body);
      if (!succ) {
        ret = null;
      } else {
        _fireOnRawNewXmsRecvOf(smsInfo);
        _fireOnXmsDataChanged();
        ret = smsInfo;
      }
    }
    return ret;
  }
  
  private static SmsInfo _newIncomingSmsInfo(PhoneNumberEx from, long date, int phoneId, int blockType) {
    SmsInfo ret =  new SmsInfo();
    ret.type = SmsInfo.TYPE_INCOMING;
    ret.phoneId = phoneId;
    ret.phoneNumberEx = from;
    ret.date = date;
    ret.read = false;
    ret.status = SmsInfo.STATUS_NONE;
    ret.locked = false;
    ret.blockType = blockType;
    return ret;
  }
  
  /**
   * A null or empty list skips that store, but data-changed is still fired even when both lists
   * are empty.
   */
  public void deleteMultiXms(List<Long> smsIdList, List<Long> mmsIdList){
	  
	    synchronized (m_lock) {
		      if(null != smsIdList && !smsIdList.isEmpty()){
                  mSmsDb.deleteSms(smsIdList);
		      }
		      
		      if(null != mmsIdList && !mmsIdList.isEmpty()){
                  mMmsDb.deleteMms(mmsIdList);		    	  
		      }
		      
		      _fireOnXmsDataChanged();
		    }
	  
  }
  
  public void deleteAllXms() {
    synchronized (m_lock) {
      mSmsDb.deleteAllSms();
      mMmsDb.deleteAllMms();
      _fireOnXmsDataChanged();
    }
  }
  
  /**
   * Fires situation-changed rather than data-changed, and does so even when both lists are null or
   * empty.
   */
  public void updateMultiXmsAsRead(List<Long> smsIdList, List<Long> mmsIdList){
	    synchronized (m_lock) {
	      if(null != smsIdList && !smsIdList.isEmpty()){
            mSmsDb.updateSmsAsRead(smsIdList);
	      }
	      
	      if(null != mmsIdList && !mmsIdList.isEmpty()){
            mMmsDb.updateMmsAsRead(mmsIdList);             
	      }
	      
	      _fireOnXmsSituationChanged();
	    }
  }

  /**
   * Writes 0 into the error code field of the given SMS. Only a null list is skipped; an empty
   * list is still passed to the store.
   */
  public void updateMultiSmsToNormal(List<Long> smsIdList){
    synchronized (m_lock) {
      if(null != smsIdList){
          mSmsDb.updateSmsErrorCodeField(smsIdList, 0);
      }

      _fireOnXmsDataChanged();
    }
  }

  /**
   * Checks the unread counts first, so the store is written and watchers are notified only when at
   * least one message was unread.
   */
  public void updateAnyXmsAsRead() {
    synchronized (m_lock) {
      boolean changed = false;
      if (0 != mSmsDb.queryUnreadSmsCount()) {
        mSmsDb.updateAnySmsAsRead();
        changed = true;
      }
      if (0 != mMmsDb.queryUnreadMmsCount()) {
        mMmsDb.updateAnyMmsAsRead();
        changed = true;
      }

      if (changed) {
        _fireOnXmsSituationChanged();
      }
    }
  }

  /**
   * Adds the `MessageCenterBiz` unread count to the SMS and MMS counts; the per-number variant
   * below leaves it out.
   */
  public int getUnreadXmsCount() {
    int smsCount = mSmsDb.queryUnreadSmsCount();
    int mmsCount = mMmsDb.queryUnreadMmsCount();
    int msgCenterCount = MessageCenterBiz.getInstance().getUnreadMessageCount();
    return smsCount + mmsCount+msgCenterCount;
  }
  
  public int getUnreadXmsCountByPhoneNumber(PhoneNumberEx phoneNumberEx) {
    int smsCount = mSmsDb.queryUnreadSmsCountByPhoneNumber(phoneNumberEx);
    int mmsCount = mMmsDb.queryUnreadMmsCountByPhoneNumber(phoneNumberEx);
    return smsCount + mmsCount;
  }

  /**
   * Unread SMS come first, then unread MMS, with no sorting by date.
   */
  public List<BaseXmsInfo> getUnreadXmsList() {
    List<SmsInfo> smsList = mSmsDb.queryUnreadSmsList();
    List<MmsInfo> mmsList = mMmsDb.queryUnreadMmsList();
    return _mergeXmsLists(smsList, mmsList);
  }
  
  /**
   * Also used by `_doTrySendSms`, where an empty result stops the resend.
   */
  public String getSmsBodyOf(long smsId) {
    return mSmsDb.querySmsBodyOf(smsId);
  }
  
  /**
   * The stream comes straight from `MmsDb`, with no wrapping or buffering here.
   */
  public List<MmsPartInfo> getMmsPartListOf(long mmsId) {
    return mMmsDb.queryMmsPartListOf(mmsId);
  }

  public InputStream openMmsPartInputStream(long partId) {
    return mMmsDb.openMmsPartInputStream(partId);
  }
}
