/*
 * Holds the recipients chosen for a message and tells registered receivers about each change.
 * Numbers are keyed in a map, and contact objects also go in a list in selection order;
 * onSelected, onRemoved and onClear update both and notify receivers. Numbers preset through
 * setSelectedPhones map to null, so they count as selected but never appear in
 * getSelectedContacts.
 */
package com.syvaria.mms.ui.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectContactBridge
{
	
	/**
	 * Receivers are notified in the order they were added; duplicates are not filtered.
	 */
	private List<IBridgeReceiver> mReceivers = new ArrayList<IBridgeReceiver>();
	/**
	 * The value is null for numbers preset by setSelectedPhones.
	 */
	private HashMap<String, SelectedContact> mSelectedPhoneNumbers = new HashMap<String, SelectedContact>();
	/**
	 * removeFromBack relies on this order.
	 */
	private List<SelectedContact> mSelectContacts = new ArrayList<SelectedContact>(); 
	private boolean mCanUnselect = true;
	
	public interface IBridgeReceiver
	{
		public void setBridge(SelectContactBridge bridge);
		public void onAdded(SelectedContact contact);
		public void onRemoved(String number);
		public void onCleared();
	}	
	
	public static class SelectedContact
	{
		public long contactId;
		public String contactNumber;
		public String contactName;
		
	}

	public void addReceiver(IBridgeReceiver r)
	{
		mReceivers.add(r);
	}	

	public void setCanRemoved(boolean can){
		mCanUnselect = can;
	}
	
	public boolean canUnselect() {
		return mCanUnselect;
	}
	
	public void setSelectedPhones(String[] arr)
	{
		if (arr != null)
		{
			for (String str : arr)
			{
				mSelectedPhoneNumbers.put(str, null);
			}
		}
	}
	
	public List<SelectedContact> getSelectedContacts()
	{
		// Returns the internal list itself, so callers see later changes.
		return mSelectContacts;
	}

	public ArrayList<String> getSelectedNumber()
	{
		ArrayList<String> arrNumbers = new ArrayList<String>();
		// Order follows the HashMap, not selection order.
		Iterator<Map.Entry<String, SelectedContact>> iterator = mSelectedPhoneNumbers.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String, SelectedContact> entry = iterator.next(); 
			arrNumbers.add(entry.getKey());
		}
		return arrNumbers;
	}
	
	public int getSelectedCount()
	{
		return mSelectedPhoneNumbers.size();
	}
	
	public boolean isSelected(String number)
	{
		return mSelectedPhoneNumbers.containsKey(number);
	}
	
	
	/**
	 * 当前收件人选中了一个联系人
	 * @param contact
	 */
	public void onSelected(SelectedContact contact)
	{
		if (contact != null)
		{
			// An already present number, including a preset one, is ignored without notifying
			// receivers.
			if (!isSelected(contact.contactNumber))
			{
				mSelectedPhoneNumbers.put(contact.contactNumber, contact);
				mSelectContacts.add(contact);
				
				for (IBridgeReceiver r : mReceivers)
				{
					r.onAdded(contact);
				}				
			}
			
		}
	}
	
	/**
	 * 当前收件人，选中S收件人被清空
	 */
	public void onClear()
	{
		if (mSelectedPhoneNumbers != null)
		{
			mSelectedPhoneNumbers.clear();	
		}
		
		if (mSelectContacts != null)
		{
			mSelectContacts.clear();
		}
		
		for (IBridgeReceiver r : mReceivers)
		{
			r.onCleared();
		}		
		
	}
	
	/**
	 * 当前收件人去除了一个联系人
	 * @param number
	 */
	public void onRemoved(String number)
	{
		if (isSelected(number))
		{
			// A preset number removes nothing from the list, but receivers are still notified.
			SelectedContact contact = mSelectedPhoneNumbers.remove(number);
			if (contact != null)
			{
				mSelectContacts.remove(contact);
			}		
			
			for (IBridgeReceiver r : mReceivers)
			{
				r.onRemoved(number);
			}			
		}
	}
	
	public void removeFromBack()
	{
		if (mSelectContacts.size() > 0)
		{
			SelectedContact contact = mSelectContacts.get(mSelectContacts.size() - 1);
			if (contact != null)
			{
				// Goes through onRemoved so receivers hear about the removal.
				onRemoved(contact.contactNumber);
			}
		}
	}
	
}
