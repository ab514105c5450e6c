/*
 * Parcelable carrier of one speech request. writeToParcel writes the text and then two ints, and
 * the private Parcel constructor, reached through CREATOR, reads them back in the same order. A
 * field added to one must therefore be added to the other at the same position.
 */
package com.syvaria.common.foundation.tts.global;

import android.os.Parcel;
import android.os.Parcelable;

/** A text that a client process hands to TTSGlobalService to speak. */
public class TTSTask implements Parcelable {
    public String content;
    public int beforeSourceResId;
    public int afterSourceResId;

    public TTSTask() {
    }

    /**
     * Reading in any order other than the write order would shift every later field.
     */
    private TTSTask(Parcel in) {
        content = in.readString();
        beforeSourceResId = in.readInt();
        afterSourceResId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeInt(beforeSourceResId);
        dest.writeInt(afterSourceResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TTSTask> CREATOR = new Creator<TTSTask>() {
        @Override
        public TTSTask createFromParcel(Parcel in) {
            return new TTSTask(in);
        }

        @Override
        public TTSTask[] newArray(int size) {
            return new TTSTask[size];
        }
    };
}
