package com.syvaria.common.foundation.tts;

/** A speech engine behind TTSManager; it reports to the registered listener. */
public abstract class BaseTTSProvider {
    protected TTSProviderType providerType = TTSProviderType.UnKnown;
    protected ITTSListener listener;
    protected boolean inited;

    public void registerListener(ITTSListener listener) {
        this.listener = listener;
    }

    public boolean isInited() {
        return inited;
    }

    /** The engine is ready: tasks queued while it started can now be spoken. */
    protected void setInited() {
        inited = true;
        if (listener != null) {
            listener.onInited();
        }
    }

    public abstract boolean speak(String content);

    public abstract boolean stop();

    public abstract boolean shutdown();

    public abstract void remount();

    public abstract boolean checkTtsValid();
}
