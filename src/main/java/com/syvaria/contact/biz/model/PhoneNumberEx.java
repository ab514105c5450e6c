/*
 * Immutable phone number wrapper that works out stripped forms and a short tag once at
 * construction, then scores how closely two numbers match. The constructor derives, in order:
 * valid; numberNoIp, which is number minus a leading IP_HEADERS entry; numberNoGjqh, which is
 * numberNoIp minus a GJQH_TABLE prefix after '+'; and tag, which is up to seven dialable
 * characters read backwards from the end of the part before any ',' or ';'. When nothing is
 * removed, a stripped form is the very same String object as its source. calcMatchWeightWith uses
 * that reference identity to decide which extra comparisons to run. Instances come from valueOf,
 * which caches them weakly by string, or from valueNoCacheOf.
 */
package com.syvaria.contact.biz.model;

import android.telephony.PhoneNumberUtils;

import java.util.WeakHashMap;

public class PhoneNumberEx {
    
    /**
     * Weight for an exact match; numbers that PhoneNumberUtils matches score this minus their
     * length difference.
     */
    public static final int MAX_MATCH_WEIGHT = 1000;
    
    private static class Utils {
        /**
         * Returns the smaller of two indices that is not negative, or -1 if both are negative: (5,
         * -1) gives 5, (3, 7) gives 3 and (-1, -1) gives -1.
         */
        private static int minPositive(int a, int b) {
            if (a < 0 || b < 0) {
                return (a >= 0 ? a : (b >= 0 ? b : -1));
            }
            return (a >= b ? b : a);
        }

        /**
         * Returns the index of the last character before the first ',' or ';' (the pause and wait
         * characters of dial strings), or the last index when neither occurs: "12345,67" gives 4
         * and ",1" gives -1.
         */
        private static int indexOfLastNetworkChar(String a) {
            int origLength = a.length();
            int pIndex = a.indexOf(',');
            int wIndex = a.indexOf(';');

            int trimIndex = minPositive(pIndex, wIndex);

            return (trimIndex < 0) ? (origLength - 1) : (trimIndex - 1);
        }
    }
    
    public final String number;
    public final boolean valid;
    public final String numberNoIp;
    public final String numberNoGjqh;
    public final String tag;

    /**
     * Cap on tag length; longer numbers contribute only their last seven dialable characters.
     */
    private static final int MAX_TAG_LEN = 7;

    private PhoneNumberEx(String number) {
        this.number = (number == null ? "" : number);
        {
            // A number is valid only when its first character above space is not '-'. Empty,
            // all-blank and "-..." strings are invalid, while " 123" is valid.
            boolean valid = false;
            for (int i = 0, n = this.number.length(); i < n; ++i) {
                char c = this.number.charAt(i);
                if (c > ' ') {
                    if (c != '-') {
                        valid = true;
                    }
                    break;
                }
            }
            this.valid = valid;
        }

        String numberNoIp = this.number;
        // A header is removed only when the number is longer than the header, so "1795112345"
        // becomes "12345" while "17951" alone is kept.
        if (valid && numberNoIp.length() > IP_HEADER_LEAD.length() && numberNoIp.startsWith(IP_HEADER_LEAD)) {
            for (String iphdr : IP_HEADERS) {
                if (numberNoIp.length() > iphdr.length() && numberNoIp.startsWith(iphdr)) {
                    numberNoIp = numberNoIp.substring(iphdr.length());
                    break;
                }
            }
        }
        this.numberNoIp = numberNoIp;

        String numberNoGjqh = this.numberNoIp;
        // At least four characters are needed so that charAt(1) and charAt(2) exist and something
        // remains after a prefix.
        if (valid && this.numberNoIp.length() >= 4 && this.numberNoIp.startsWith("+")) {
            int gjqhLen = 0;
            char lc = this.numberNoIp.charAt(1);
            if (lc >= '0' && lc <= '9') {
                char nc = this.numberNoIp.charAt(2);
                if (nc >= '0' && nc <= '9') {
                    // Scans from the end of the list, so later, longer entries such as "396" are
                    // tried before "39"; gjqhLen also counts the '+'.
                    String[] gjqhGrp = GJQH_TABLE[lc - '0'][(nc - '0') + 1];
                    for (int i = gjqhGrp.length - 1; i >= 0; --i) {
                        if (this.numberNoIp.startsWith(gjqhGrp[i], 1)) {
                            gjqhLen = gjqhGrp[i].length() + 1;
                            break;
                        }
                    }
                }
                // Falls back to the one-digit list. For "+1234" the list for "12" is empty, so "1"
                // matches here, giving gjqhLen 2 and numberNoGjqh "234".
                if (gjqhLen == 0) {
                    String[] gjqhGrp = GJQH_TABLE[lc - '0'][0];
                    for (int i = gjqhGrp.length - 1; i >= 0; --i) {
                        if (this.numberNoIp.startsWith(gjqhGrp[i], 1)) {
                            gjqhLen = gjqhGrp[i].length() + 1;
                            break;
                        }
                    }
                }
            }
            if (gjqhLen > 0) {
                numberNoGjqh = this.numberNoIp.substring(gjqhLen);
            }
        }
        this.numberNoGjqh = numberNoGjqh;
        // An invalid number keeps its whole text as the tag. A valid number whose network part is
        // empty, because it starts with ',' or ';', gets "".
        String tag = this.number;
        if (valid) {            
            // The tag is built from the end backwards, so it holds characters in reverse order.
            // "1234-567890" yields "0987654", skipping '-' because isDialable rejects it. The last
            // network character is added even when it is not dialable.
            int tagLastPos = Utils.indexOfLastNetworkChar(this.numberNoGjqh);
            if (tagLastPos >= 0) {
                StringBuilder tagSB = new StringBuilder(MAX_TAG_LEN);
                tagSB.append(this.numberNoGjqh.charAt(tagLastPos));
                for (int tagBeginPos = tagLastPos; tagBeginPos > 0 && tagSB.length() < MAX_TAG_LEN; --tagBeginPos) {
                    char c = this.numberNoGjqh.charAt(tagBeginPos - 1);

                    if (PhoneNumberUtils.isDialable(c)) {
                        tagSB.append(c);
                    }
                }
                tag = tagSB.toString();
            } else {
                tag = "";
            }
            
        }
        this.tag = tag;
    }

    /**
     * Returns 0 when either side is invalid, and MAX_MATCH_WEIGHT for the same instance. With
     * firstCompareTag, different tags end the check at 0. Otherwise it compares the full numbers,
     * then numberNoIp if either side had an IP header removed, then numberNoGjqh, stopping at the
     * first non-zero weight.
     */
    public int calcMatchWeightWith(PhoneNumberEx r, boolean firstCompareTag) {
        int w = 0;
        if (this.valid && r.valid) {
            do {
                if (this == r) {
                    w = MAX_MATCH_WEIGHT;
                    break;
                }
                if (firstCompareTag && !this.tag.equals(r.tag)) {
                    break;
                }
                
                w = _doCalcNumberMatchWeightBetween(this.number, r.number);
                if (w == 0 && (this.number != this.numberNoIp || r.number != r.numberNoIp)) {
                    w = _doCalcNumberMatchWeightBetween(this.numberNoIp, r.numberNoIp);
                }
                // Runs only when exactly one side lost a GJQH_TABLE prefix, comparing that side's
                // remaining number with the other side's unstripped one. When neither side lost a
                // prefix, this would repeat an earlier comparison.
                if (w == 0 && (this.numberNoGjqh == this.numberNoIp || r.numberNoGjqh == r.numberNoIp) && (this.numberNoGjqh != this.numberNoIp || r.numberNoGjqh != r.numberNoIp)) {
                    w = _doCalcNumberMatchWeightBetween(this.numberNoGjqh, r.numberNoGjqh);
                }
            } while (false);
        }
        return w;
    }

    /**
     * The same String object scores MAX_MATCH_WEIGHT without calling compare. Otherwise a
     * PhoneNumberUtils match scores MAX_MATCH_WEIGHT minus the length difference, so matching
     * strings of lengths 11 and 14 give 997.
     */
    private static int _doCalcNumberMatchWeightBetween(String n1, String n2) {
        if (n1 == n2) {
            return MAX_MATCH_WEIGHT;
        }
        if (!PhoneNumberUtils.compare(n1, n2)) {
            return 0;
        }
        int diffLen = n1.length() - n2.length();
        return MAX_MATCH_WEIGHT - Math.abs(diffLen);
    }

    /**
     * Uses the tag-first comparison, so numbers with different tags are never similar.
     */
    public boolean isSimilarWith(PhoneNumberEx r) {
        return (this.calcMatchWeightWith(r, true) != 0);
    }

    public static PhoneNumberEx valueOf(String number) {
        return doValueOf(number, true);
    }
    
    public static PhoneNumberEx valueNoCacheOf(String number) {
        return doValueOf(number, false);
    }

    /**
     * A null number is treated as "", so valueOf(null) and valueOf("") give equal instances. The
     * cache is read even when enableCache is false, so valueNoCacheOf can return a cached
     * instance; it just never stores new ones.
     */
    private static PhoneNumberEx doValueOf(String number, boolean enableCache) {
        if (number == null) {
            number = "";
        }
        PhoneNumberEx ret = null;
        // The shared WeakHashMap does no locking of its own, so every access here locks it.
        synchronized (ms_valuesCache) {
            ret = ms_valuesCache.get(number);
        }
        if (ret == null) {
            // The instance keeps its own copy so that it does not hold the weak cache key.
            ret = new PhoneNumberEx(new String(number));
            if (enableCache) {
                synchronized (ms_valuesCache) {
                    ms_valuesCache.put(number, ret);
                }
            }
        }
        return ret;
    }
    
    @Override
    public String toString() {
        return this.number;
    }
    
    /**
     * Equality and hashCode use only the original number string, so "+1234" and "234" are unequal
     * even though both have numberNoGjqh "234".
     */
    @Override
    public boolean equals(Object r) {
        boolean result;
        do {
            if (this == r) {
                result = true;
                break;
            }
            if (!(r instanceof PhoneNumberEx)) {
                result = false;
                break;
            }
            PhoneNumberEx rInst = (PhoneNumberEx) r;
            result = this.number.equals(rInst.number);
        } while (false);
        return result;
    }

    @Override
    public int hashCode() {
        return this.number.hashCode();
    }
    
    /**
     * Both IP_HEADERS entries begin with this string, so checking it first skips the header loop
     * for other numbers.
     */
    private static final String IP_HEADER_LEAD = "1";
    private static final String[] IP_HEADERS = {
            "17951", "12593"
    };

    // 国际区号表：[首位数字][0] 为只按首位数字匹配的区号，
    // [首位数字][第二位数字 + 1] 为按前两位数字匹配的区号
    private static final String[][][] GJQH_TABLE = {
        {
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { }
        },
        {
            { "1"              },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { "1808", "1809"   },
            { "1907"           }
        },
        {
            { },
            { "20"             },
            { "210", "213", "216", "218" },
            { "220", "221", "222", "223", "223", "224", "225", "226", "227", "228", "229" },
            { "230", "231", "232", "233", "234", "235", "236", "237", "238", "239", "239" },
            { "240", "241", "242", "243", "244", "245", "247", "248", "249"                 },
            { "250", "251", "252", "253", "254", "255", "256", "257", "258"                          },
            { "260", "261", "262", "263", "264", "265", "266", "267", "268", "269"                         },
            { "27"                  },
            { },
            { "290", "297", "298", "299"                                                  }
        },
        {
            { },
            { "30"             },
            { "31"             },
            { "32"             },
            { "33", "336", "338"          },
            { "34"             },
            { "350", "351", "352", "353", "354", "355", "356", "357", "358", "359"         },
            { },
            { },
            { },
            { "39", "396"      }
        },
        {
            { },
            { "40"             },
            { "41", "4175"          },
            { },
            { "43"             },
            { "44"             },
            { "45"             },
            { "46"             },
            { "47"             },
            { "48"             },
            { "49"             }
        },
        {
            { },
            { "500", "501", "502", "503", "504", "505", "506", "507", "509" },
            { "51"             },
            { "52"             },
            { "53"             },
            { "54"             },
            { "55"             },
            { "56"             },
            { "57"             },
            { "58"             },
            { "591", "592", "593", "594", "595", "596", "597", "598" }
        },
        {
            { },
            { "60"             },
            { "61"             },
            { "62"             },
            { "63"             },
            { "64"             },
            { "65"             },
            { "66"             },
            { "671", "6722", "6723", "6724", "673", "674", "676", "677", "678", "679"     },
            { "682", "683", "684", "685", "686", "688"                                      },
            { }
        },
        {
            { "7"              },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { },
            { }
        },
        {
            { },
            { },
            { "81"             },
            { "82"             },
            { },
            { "84"             },
            { "850", "852", "853", "855", "856"                                                  },
            { "86"             },
            { },
            { "880", "886"                                                                },
            { }
        },
        {
            { },
            { "90"             },
            { "91"             },
            { "92"             },
            { "93"             },
            { "94"             },
            { "95"             },
            { "960", "961", "962", "963", "964", "965", "966", "968"                                       },
            { "972", "973", "974", "975", "976", "977"                                                     },
            { "98"             },
            { }
        }
    };

    /**
     * Entries are keyed by the caller's String. Because each instance holds its own copy, an entry
     * can be dropped once the caller's string is no longer strongly referenced.
     */
    private static WeakHashMap<String, PhoneNumberEx> ms_valuesCache = new WeakHashMap<String, PhoneNumberEx>();

}
