/*
 * Shared binary helpers for ReadableWritable types such as Compacted and NumBiz. Strings are
 * stored as an int length, -1 for null, followed by each char as two bytes. This makes readString
 * and writeString exact inverses and keeps an empty string distinct from null. The file-path read
 * and write open buffered file streams and close them. The stream overloads only wrap the given
 * stream in a DataInputStream or DataOutputStream and leave closing to the caller.
 */
package com.syvaria.common.foundation.numinfo.provider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReadableWriteableUtil
{
    public static void main(String[] args)
    {

    }

    public static String readString(DataInputStream src) throws IOException
    {
        String src1 = null;
        int len = src.readInt();
        if (-1 == len)
        {
            src1 = null;
        } else
        {
            char[] chars = new char[len];
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] = src.readChar();
            }
            src1 = new String(chars);
        }

        return src1;
    }

    /**
     * Same format as readString, but returns the chars without building a String.
     */
    public static char[] readString1(DataInputStream src) throws IOException
    {
        char[] src1 = null;
        int len = src.readInt();
        if (-1 == len)
        {
            src1 = null;
        } else
        {
            char[] chars = new char[len];
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] = src.readChar();
            }
            src1 = chars;
        }

        return src1;
    }

    public static void writeString(DataOutputStream dest, String src)
            throws IOException
    {
        if (null == src)
        {
            dest.writeInt(-1);
        } else
        {
            // Lengths count UTF-16 code units, e.g. "ab" writes 2 and then two chars.
            int len = src.length();
            dest.writeInt(len);
            for (int i = 0; i < len; i++)
            {
                dest.writeChar(src.charAt(i));
            }
        }
    }

    public static void read(ReadableWritable dest, String fileStr)
            throws IOException
    {
        InputStream src = null;
        try
        {
            src = new BufferedInputStream(new FileInputStream(fileStr));
            read(dest, src);
        } finally
        {
            if (null != src)
            {
                src.close();
            }
        }
    }// read() end.

    /**
     * Closing in finally flushes the buffered output; without it the tail of the data could stay
     * unwritten.
     */
    public static void write(ReadableWritable src, String fileStr)
            throws IOException
    {
        OutputStream dest = null;
        try
        {
            dest = new BufferedOutputStream(new FileOutputStream(fileStr));
            write(src, dest);
        } finally
        {
            if (null != dest)
            {
                dest.close();
            }
        }
    }

    public static void read(ReadableWritable dest, InputStream src)
            throws IOException
    {
        // The wrapper is not closed, so src stays open for the caller; MobileProvider and NumBiz
        // close their own streams.
        DataInputStream din = new DataInputStream(src);
        
        dest.read(din);
    }// read() end.

    public static void write(ReadableWritable src, OutputStream dest)
            throws IOException
    {
        DataOutputStream dout = new DataOutputStream(dest);
        src.write(dout);
    }// write() end.
}// ReadableWriteableUtil end.
