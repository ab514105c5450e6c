/*
 * Carries one speech request to the TTS service across a Binder call by writing its seven public
 * fields into a Parcel in a fixed order.
 */
package com.syvaria.common.foundation.tts.snda.tts.service;

import android.os.Parcel;
import android.os.Parcelable;

/** One text for the Snda TTS service, sent as the argument of ITtsService.speak. */
public class TtsTask implements Parcelable {
    public boolean boolField1;
    public long longField2;
    public boolean boolField3;
    public boolean boolField4;
    public int intField5;
    public String caller;
    public String content;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as int 1 or 0, and a Parcel has no field names, so the order of these
        // writes is the layout the receiver reads.
        dest.writeInt(boolField1 ? 1 : 0);
        dest.writeLong(longField2);
        dest.writeInt(boolField3 ? 1 : 0);
        dest.writeInt(boolField4 ? 1 : 0);
        dest.writeInt(intField5);
        dest.writeString(caller);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
