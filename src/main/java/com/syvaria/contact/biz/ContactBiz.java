package com.syvaria.contact.biz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.syvaria.common.AppEnv;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.BitmapUtil;
import com.syvaria.common.util.FileUtil;
import com.syvaria.contact.biz.db.ContactCropPhotoDb;
import com.syvaria.contact.biz.db.ContactDb;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.WatcherList;
import com.syvaria.home.BuildInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactBiz {

	private static final Object sInstanceLocker = new Object();
	private static ContactBiz sInstance;

	public static void prepare(Context context) {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new ContactBiz(context);
				}
			}
		}
	}

	public static ContactBiz getInstance() {
		return sInstance;
	}

	private Object mLocker = new Object();
	private ContactDb mContactDb;
	private ContactCropPhotoDb mCropPhotoDb;
	private List<ContactInfo> mContactCache;
	private Context mContext;

	private ContactBiz(Context context) {
		mContext = context;
		mCropPhotoDb = new ContactCropPhotoDb(context);
		mContactDb = new ContactDb();
		mContactDb.open(context, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.syvaria.family.contacts.ready");
				mContext.sendBroadcast(intent);
			}
		});
		mContactDb.registerChangedObserver(_DB_CHANGED_OBSERVER);
	}

	public boolean isExistContact(String contactName, PhoneNumberEx phoneNumberEx) {
		return mContactDb.isExistContact(contactName, phoneNumberEx);
	}
	
	public ContactInfo findOneContactByPhoneNumber(PhoneNumberEx phoneNumberEx) {
		return mContactDb.queryOneContactByPhoneNumber(phoneNumberEx);
	}
	
	public ContactInfo findContactByContactId(long contactId) {
		return mContactDb.queryContact(contactId);
	}
	
	public List<ContactInfo> getAllContactInfos() {
		List<ContactInfo> list = mContactDb.queryAllContacts();
		List<ContactInfo> resultContacts = list;
		
		if(list != null && !list.isEmpty()){
			resultContacts = new ArrayList<ContactInfo>();
			Set<String> contactKeys = new HashSet<String>();
			
			// drop duplicates with the same name and the same numbers
			for(ContactInfo contact : list){
				StringBuilder sb = new StringBuilder(contact.contactName);
				if(contact.phoneList != null && !contact.phoneList.isEmpty()){
					for(ContactInfo.PhoneItem item : contact.phoneList){
						String tmpNumber = item.phoneNumberEx.number.replace(" ", "");
						if(tmpNumber.startsWith("+86"))tmpNumber = tmpNumber.substring(3,tmpNumber.length());
						sb.append(tmpNumber+"@");
					}
				}
				String key = sb.toString();
				if(!contactKeys.contains(key)){
					resultContacts.add(contact);
					contactKeys.add(key);
				}
			}
		}
		
		return resultContacts;
	}
	
	public boolean insertNewContact(ContactInfo contactInfo) {
		synchronized (mLocker) {
			boolean success = mContactDb.insertNewContact(contactInfo);
			_fireOnContactDataChanged();
			return success;
		}
	}
	
	public boolean updateContact(ContactInfo contactInfo) {
		synchronized (mLocker) {
			boolean success = mContactDb.updateContact(contactInfo);
			_fireOnContactDataChanged();
			return success;
		}
	}
	
	public boolean deleteContacts(List<Long> contactIds) {
		synchronized (mLocker) {
			boolean success = mContactDb.deleteContacts(contactIds);
			_fireOnContactDataChanged();
			return success;
		}
	}
	
	public Bitmap getContactCropPhoto(long contactId) {
		byte[] bytes = mCropPhotoDb.getCropPhotoOf(contactId);
		Bitmap ret = BitmapUtil.getBitmapByBytes(bytes);
		if(ret == null || !BuildInfo.ENABLE_USE_LOCAL_PHOTO) {
			ret = getContactPhoto(contactId, true);
		}
		return ret;
	}
	
	public Bitmap getContactPhoto(long contactId, boolean preferHighres) {
		Bitmap bitmap = null;
		if(BuildInfo.ENABLE_USE_LOCAL_PHOTO) {
			bitmap = getContactPhoto(contactId);
			if(bitmap == null) {//如果从本地获取不到则从sys读取。
				InputStream stream = mContactDb
						.openContactPhotoInputStreamOf(contactId, preferHighres);
				bitmap = BitmapUtil.getBitmapByInputStream(stream);
			}
		} else {
			InputStream stream = mContactDb
					.openContactPhotoInputStreamOf(contactId, preferHighres);
			bitmap = BitmapUtil.getBitmapByInputStream(stream);
		}
		return bitmap;
	}
	
	public long transformRawContactId(long contactId) {
		return mContactDb.transformRawContactId(contactId);
	}
	
	public InputStream getContactPhotoInputStream(long contactId, boolean preferHighres) {
		return mContactDb.openContactPhotoInputStreamOf(contactId, preferHighres);
	}

	public InputStream getContactCropPhotoInputStream(long contactId) {		
		Bitmap bm = getContactCropPhoto(contactId);
		if (bm != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				return new ByteArrayInputStream(baos.toByteArray());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	public void deleteContactPhoto(long contactId) {
		deleteContactLocalPhoto(contactId);
		mCropPhotoDb.deleteCropPhotoOf(contactId);
		mContactDb.deleteContactPhotoOf(contactId);
	}
	
	public void saveContactPhoto(long contactId, byte[] cropData, byte[] sourceData) {
		if(contactId <= 0 || cropData == null || cropData.length == 0 || sourceData == null || sourceData.length == 0) return;
		deleteContactPhoto(contactId);
		saveContactLocalPhoto(contactId, sourceData);		
		mCropPhotoDb.insertCropPhotoOf(contactId, cropData);
		mContactDb.updateContactPhotoDataOf(contactId, cropData);
	}

	public List<Long> getContactPhoneIds(long contactId) {
		return mContactDb.getContactPhoneIds(contactId);
	}

	public List<Long> getContactPhoneIds(long contactId, String phoneNumber) {
		return mContactDb.getContactPhoneIds(contactId, phoneNumber);
	}

	private void saveContactLocalPhoto(long contactId, byte[] bytes){
		String localPath = getContactPhotoLocalPath(contactId);
		FileUtil.writeFile(bytes, localPath, false);
	}
	
	private Bitmap getContactPhoto(long contactId) {
		String localPath = getContactPhotoLocalPath(contactId);
		return BitmapUtil.getBitmapInLocale(localPath, 
				AndroidSystemUtil.getScreenWidth(mContext));
	}

	private void deleteContactLocalPhoto(long contactId) {
		FileUtil.delete(getContactPhotoLocalPath(contactId), null);
	}
	
	private String getContactPhotoLocalPath(long contactId) {
		return mContext.getFilesDir().getAbsolutePath()
				+ "/contactPhoto/" + contactId;		
	}
	
	private Runnable _DB_CHANGED_OBSERVER = new Runnable() {
		@Override
		public void run() {
			_fireOnContactDataChanged();
		}
	};

	private WatcherList<IContactBizWatcher> m_watchers = new WatcherList<IContactBizWatcher>();

	public void registerWatcher(IContactBizWatcher w) {
		synchronized (m_watchers) {
			m_watchers.register(w);
		}
	}

	public void unregisterWatcher(IContactBizWatcher w) {
		synchronized (m_watchers) {
			m_watchers.unregister(w);
		}
	}

	private final Runnable _ON_CONTACT_DATA_CHANGED_R = new Runnable() {
		@Override
		public void run() {
			AppEnv.mainHandler.removeCallbacks(this);
			synchronized (m_watchers) {
				for(ContactBiz.IContactBizWatcher w : m_watchers) {
					w.onContactDataChanged();
				}
			}
		}
	};

	public interface IContactBizWatcher {
		public void onContactDataChanged();
	}

	private void _fireOnContactDataChanged() {
		AppEnv.mainHandler.post(_ON_CONTACT_DATA_CHANGED_R);
	}
}
