/*
 * A thread-safe list of watchers, each held either strongly or only weakly, visited newest first.
 * Each item keeps a WeakReference used for lookup plus an optional strong reference that pins the
 * watcher; add sets that reference, addWeakly leaves it null. Changes are serialised on the list
 * object, while iteration walks a CopyOnWriteArrayList snapshot. The iterator skips collected
 * watchers and purges their items as it goes.
 */
package com.syvaria.lam.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class LamWatcherList<IW> implements Iterable<IW>{
	private static class WatcherItem<IW>{
		WeakReference<IW> weakRef;
		IW strongRefOrNull;
	}
	
	/**
	 * Copy-on-write, so an iterator keeps a fixed snapshot even while add or remove run.
	 */
	private CopyOnWriteArrayList<WatcherItem<IW>> mWatcherList = new CopyOnWriteArrayList<WatcherItem<IW>>();
	
	public void add(IW w){
		doAdd(w, true);
	}
	
	public void addWeakly(IW w){
		doAdd(w, false);
	}
	
	private void doAdd(IW w, boolean keepRef){
		synchronized(this){
			int existIndex = doFind(w);
			// An existing watcher is never added twice: add upgrades a weak item to strong, while
			// addWeakly leaves an existing strong reference in place.
			if(existIndex != -1){
				if(keepRef){
					WatcherItem<IW> existItem = mWatcherList.get(existIndex);
					existItem.strongRefOrNull = w;
				}
			}else{
			    WatcherItem<IW> item = new WatcherItem<IW>();
			    item.weakRef = new WeakReference<IW>(w);
			    item.strongRefOrNull = keepRef ? w : null;
			    // Inserted at the front, so the newest watcher is visited first.
			    mWatcherList.add(0, item);
			}
		}
	}
	
	private int doFind(IW w){
		for(int i=(mWatcherList.size() - 1); i>=0; i--){
			WatcherItem<IW> item = mWatcherList.get(i);
			// Compares by identity; with w null this matches items whose watcher has been
			// collected.
			if(item.weakRef.get() == w){
				return i;
			}
		}
		return -1;
	}
	
	public boolean remove(IW w){
		synchronized(this){
			// Removes at most one item, and the strong reference goes with it.
			return doRemove(w, false) != 0;
		}
	}
	
	private int doRemove(IW w, boolean removeAll){
		synchronized(this){
			int removedCount = 0;
			while(true){
				int foundIndex = doFind(w);
				if(foundIndex == -1){
					break;
				}
				mWatcherList.remove(foundIndex);
				removedCount++;
				if(removeAll == false){
					break;
				}
			}
			return removedCount;
		}
	}

	@Override
	public Iterator<IW> iterator() {
		return new XIterator();
	}
	
	private class XIterator implements Iterator<IW>{
		Iterator<WatcherItem<IW>> mRawIter;
		IW mNext;
		
		XIterator(){
			mRawIter = mWatcherList.iterator();
			mNext = doFindAndGotoNext();
		}
		
		@Override
		public boolean hasNext() {
			// mNext holds a strong reference to the coming watcher, so it can't be collected
			// between hasNext and next.
			return mNext != null;
		}

		@Override
		public IW next() {
			IW ret = mNext;
			mNext = doFindAndGotoNext();
			return ret;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("LamWatcherList iterator unsupport remove");
		}
		
		private IW doFindAndGotoNext(){
			while(mRawIter.hasNext()){
				WatcherItem<IW> item = mRawIter.next();
				IW ref = item.weakRef.get();
				if(ref != null){
					return ref;
				}else{
					// drop all items whose watcher has been collected
					LamWatcherList.this.doRemove(null, true);
				}
			}
			
			return null;
		}
	}
}
