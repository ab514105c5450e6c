/*
 * Parses a text table of number segments into a sorted, compacted pair of arrays meant for binary
 * search. Each line names an info string and its numbers. The info is interned through NumBiz into
 * an int, the numbers pass through an IStringFilter, and all entries are then sorted with
 * CharArrayComparator. compact collapses runs of consecutive numbers that share an info into their
 * first entry, storing the run length with the info index through Utils.setPrefix. The resulting
 * Compacted can be written and read back in a binary form, which MobileProvider loads from
 * ".bin.d" assets.
 */
package com.syvaria.common.foundation.numinfo.provider;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class LoadNum {
    /**
     * One parsed entry. info holds the NumBiz index and is rewritten by compact to also carry a
     * run length, which is why it is not final.
     */
    private static final class Wrapper {
        public final char[] number;
        public int info;

        public Wrapper(char[] number, int info) {
            this.number = number;
            this.info = info;
        }
    }// Wrapper end.

    public static interface IStringFilter {
        public String filter(String src);
    }

    public static final IStringFilter IDENTITY = new IStringFilter() {
        @Override
        public String filter(String src) {
            return src;
        }
    };

    /**
     * Keeps everything from the fourth character on, e.g. "1391234" becomes "1234"; it throws
     * StringIndexOutOfBoundsException for inputs shorter than three characters.
     */
    public static final IStringFilter SUB3 = new IStringFilter() {
        @Override
        public String filter(String src) {
            return src.substring(3);
        }
    };

    /**
     * Opens the named asset as UTF-8 and always closes the reader; an error on close is ignored so
     * it cannot replace the result or the original exception.
     */
    public static Compacted loadNum(Context context, String fileStr,
            IStringFilter filter) throws IOException {
        BufferedReader src = null;
        try {
            src = new BufferedReader(new InputStreamReader(
                    MyFileReader.getInputStream(context, fileStr), "UTF-8"));
            return loadNum(context, src, filter);
        } finally {
            if (null != src) {
                try {
                    src.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Compacted loadNum(Context context, BufferedReader src,
            IStringFilter filter) throws IOException {
        List<Wrapper> all = new LinkedList<Wrapper>();
        String str = null;

        while (null != (str = src.readLine())) {
            // Each line is split as info, colon, then comma-separated numbers; one Wrapper is
            // added per number, and all of them share the line's info.
            String[] temp = Utils.splits(str, ':');
            
            String[] numInfo = Utils.splits(temp[1], ',');
            for (String num : numInfo) {
                char[] chars = filter.filter(num).toCharArray();
                
                String info = temp[0];
                // An info containing a comma keeps only its first two parts: "A,A" becomes "A" and
                // "A,B" becomes "AB".
                if (info.contains(",")) {
                    String[] splits = info.split(",");
                    if (splits[0].equals(splits[1])) {
                        info = splits[0];
                    } else {
                        info = splits[0] + splits[1];
                    }
                }
                
                // intern returns the same index for equal text, so entries from different lines
                // with equal info compare equal in compact.
                all.add(new Wrapper(//
                        chars, 
                        NumBiz.getInstance(context).intern(info) //
                ));
            }//for end.
        }//while end.

        Wrapper[] raw = new Wrapper[all.size()];
        Wrapper[] sorted = all.toArray(raw);
        // Sorting by number is needed both by compact, which only merges neighbours, and by the
        // binary search MobileProvider runs on the result.
        Arrays.sort(sorted, new Comparator<Wrapper>() {
            @Override
            public int compare(Wrapper o1, Wrapper o2) {
                return CharArrayComparator.doCompare(o1.number, o2.number);
            }
        });

        sorted = compact(sorted);

        char[][] tempNum = new char[sorted.length][];
        for (int i = 0; i < tempNum.length; i++) {
            tempNum[i] = sorted[i].number;
        }

        // Numbers are stored as bytes through Utils.turn2ByteArray; number[k] and info[k] stay
        // paired by index.
        byte[][] number = new byte[sorted.length][];
        int[] info = new int[sorted.length];
        for (int i = 0; i < number.length; i++) {
            number[i] = Utils.turn2ByteArray(sorted[i].number);
            info[i] = sorted[i].info;
        }

        return new Compacted(number, info);
    }// loadNum() end.

    /**
     * Works in place: for each run starting at i it nulls the followers and marks raw[i], then
     * copies out the survivors. Example: if entries 4 to 7 form a run, slots 5 to 7 become null,
     * continuous grows by 3, and raw[4].info gets prefix 3.
     */
    private static Wrapper[] compact(Wrapper[] raw) {
        int continuous = 0;
        int i = 0;
        do {
            // Extend the run while entries share the info and each number follows the previous one.
            int j = i;
            char[] former;
            char[] later;
            do {
                former = raw[j].number;
                j++;
                // The run ends at the array end or at a different info, and the inner loop also
                // stops when lengths differ or Utils.isIn rejects the pair. Either way j lands one
                // past the run, hence the j-- below.
                if ((j >= raw.length) || (raw[j].info != raw[i].info)) {
                    break;
                }
                later = raw[j].number;
            } while ((former.length == later.length)
                    && Utils.isIn(former, 1, later));
            j--;

            if (i < j) {
                continuous += j - i;
                for (int k = i + 1; k <= j; k++) {
                    raw[k] = null;
                }
                raw[i].info = Utils.setPrefix(raw[i].info, j - i);
            }//if end.

            // Continue after the run; a single last element needs no check because it cannot start
            // a run.
            i = j + 1;
        } while (i < (raw.length - 1));

        // Copy the remaining non-null entries.
        int p = 0;
        // continuous counts the nulled slots, so this is exactly the number of survivors.
        Wrapper[] tmp = new Wrapper[raw.length - continuous];
        for (i = 0; i < tmp.length; i++) {
            // Skip nulled followers; p only moves forward, so survivors keep their sorted order.
            while (null == raw[p]) {
                p++;
            }//while end.
            tmp[i] = raw[p++];
        }//for end.

        return tmp;
    }// compact() end.

    /**
     * Binary form: an int count, then per number a length byte and its bytes, then an int count
     * and the ints of info. A count of 0 stands for a null array, so an empty array reads back as
     * null.
     */
    public static final class Compacted implements ReadableWritable {
        public byte[][] number;
        public int[] info;

        public Compacted() {
            this(null, null);
        }

        public Compacted(byte[][] number, int[] info) {
            this.number = number;
            this.info = info;
        }

        @Override
        public void read(DataInputStream src) throws IOException {
            int len = src.readInt();
            if (0 == len) {
                number = null;
            } else {
                number = new byte[len][];
                for (int i = 0; i < len; i++) {
                    // Each length is read as a signed byte, so numbers must stay at most 127 bytes
                    // long to round-trip; a null entry is written as length 0 and read back as
                    // null.
                    int len1 = src.readByte();
                    if (0 == len1) {
                        number[i] = null;
                    } else {
                        number[i] = new byte[len1];
                        for (int j = 0; j < len1; j++) {
                            number[i][j] = src.readByte();
                        }
                    }//if...else...end.
                }//for end.
            }//if...else...end.

            int len1 = src.readInt();
            if (0 == len1) {
                info = null;
            } else {
                info = new int[len1];
                for (int i = 0; i < len1; i++) {
                    info[i] = src.readInt();
                }
            }//if...else...end.
        }// read() end.

        @Override
        public void write(DataOutputStream dest) throws IOException {
            if (null == number) {
                dest.writeInt(0);
            } else {
                dest.writeInt(number.length);
                for (int i = 0; i < number.length; i++) {
                    if (null == number[i]) {
                        dest.writeByte(0);
                    } else {
                        dest.writeByte(number[i].length);
                        for (int j = 0; j < number[i].length; j++) {
                            dest.writeByte(number[i][j]);
                        }
                    }//if...else...end.
                }//for end.
            }//if.....end.

            if (null == info) {
                dest.writeInt(0);
            } else {
                dest.writeInt(info.length);
                for (int i = 0; i < info.length; i++) {
                    dest.writeInt(info[i]);
                }
            }
        }// write() end.
    }// Compacted end.
}
