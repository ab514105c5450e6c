package com.syvaria.contact.biz.model;

import com.syvaria.lam.util.LamWatcherList;

/**
 * The contact parts' watcher list: LamWatcherList under the names they call.
 */
public class WatcherList<T> extends LamWatcherList<T> {

	public void register(T watcher) {
		add(watcher);
	}

	public void unregister(T watcher) {
		remove(watcher);
	}

	public boolean isEmpty() {
		return !iterator().hasNext();
	}
}
