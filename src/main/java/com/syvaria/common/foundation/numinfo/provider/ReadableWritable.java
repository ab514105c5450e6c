package com.syvaria.common.foundation.numinfo.provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A table that is stored in the binary .bin.d form of the number data. */
public interface ReadableWritable {
    void read(DataInputStream src) throws IOException;

    void write(DataOutputStream dest) throws IOException;
}
