/*
 * An ordered list of strings paired index-for-index with a list of objects, with helpers that
 * treat entries as "name=value". CompareStr applies the CaseSensitive flag (false by default) to
 * searches and sorting. Turning sorted on quick-sorts the existing entries, and afterwards
 * AddObject inserts at the position found by binary search. FpScanner reads reader names and
 * values from one of these lists.
 */
package dorsarel.fingerprint.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class StringList {
    /**
     * Each mutator except Put and PutObject changes both lists, so they keep the same length and
     * index pairing.
     */
    private List<String> strings;
    private List<Object> objects;
    /**
     * Changed only through SetSorted. While it is true, Put throws.
     */
    private boolean sorted;

    /**
     * Affects FindItem, Find and QuickSort, but not IndexOf, which uses equals.
     */
    public boolean CaseSensitive;

    public StringList()    //constructor
    {
        strings = new ArrayList<String>();
        objects = new ArrayList<Object>();
        sorted = false;
        CaseSensitive = false;
    }

    public String[] getStrings() {
        return strings.toArray(new String[strings.size()]);
    }

    public void setStrings(String[] array) {
        // Objects are reset to one null per string. Entries keep the given order even if sorted is
        // true.
        strings = new ArrayList<String>(Arrays.asList(array));
        objects = new ArrayList<Object>(Arrays.asList(new Object[array.length]));
    }

    private void rangeCheck(int Index)
            throws IndexOutOfBoundsException {
        if (Index < 0 || Index >= this.getCount()) {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getCount() {
        return strings.size();
    }

    public String Get(int Index) {
        return strings.get(Index);
    }

    /**
     * A linear scan that returns the first match or -1. With bName set, only the text before the
     * first '=' is compared; if there is no '=' or it comes first, the whole entry is compared.
     * Example: "dev=x" matches "DEV" when CaseSensitive is false.
     */
    public int FindItem(String S, boolean bName) {
        int nCount = getCount();
        int I = 0;

        if (nCount > 0) {
            String sItem = "";
            for (I = 0; I < nCount; I++) {
                sItem = Get(I);
                if (bName) {
                    int nPos = sItem.indexOf('=');
                    if (nPos > 0) sItem = sItem.substring(0, nPos);
                }
                if (CompareStr(sItem, S) == 0) {
                    return I;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    // Binary search: index of S, or the position where it would be inserted
    public int Find(String S) {
        int L = 0;
        int H = getCount() - 1;
        if (H == -1) {
            return 0;
        }
        while (L <= H) {
            int I = (L + H) / 2;
            int C = CompareStr(Get(I), S);
            if (C < 0) {
                L = I + 1;
            } else {
                H = I - 1;
                // Example: on [a,b,c], "b" gives L=1 and "bb" gives L=2, because L is kept at the
                // equal index while H moves below it.
                if (C == 0) L = I;
            }
        }
        return L;
    }

    public int AddObject(String S, Object AObject) {
        int Result = -1;
        if (!sorted) {
            // An unsorted list appends at the end. A sorted list inserts at Find's position, which
            // places a new string before an equal one.
            Result = getCount();
        } else {
            Result = Find(S);
        }
        InsertItem(Result, S, AObject);
        return Result;
    }

    public int Add(String S) {
        return AddObject(S, null);
    }

    public void AddStrings(StringList Strings) {
        for (int i = 0; i < Strings.getCount(); i++) {
            Add(Strings.Get(i));
        }
    }

    public void AddStrings(String[] Strings) {
        for (int i = 0; i < Strings.length; i++) {
            Add(Strings[i]);
        }
    }

    public void Clear() {
        strings.clear();
        objects.clear();
    }

    public void Delete(int Index) {
        strings.remove(Index);
        objects.remove(Index);
    }

    public void InsertItem(int Index, String S, Object AObject) {
        strings.add(Index, S);
        objects.add(Index, AObject);
    }

    public void Put(int Index, String S) throws IllegalStateException {
        // Throws IllegalStateException while sorted, because replacing a string could break the
        // order.
        if (sorted) throw new IllegalStateException("list sorted!");
        strings.set(Index, S);
    }

    public void PutObject(int Index, Object AObject) {
        objects.set(Index, AObject);
    }

    /**
     * Swaps both lists so each object stays paired with its string.
     */
    public void Exchange(int Index1, int Index2) {
        String tempS = strings.get(Index1);
        strings.set(Index1, strings.get(Index2));
        strings.set(Index2, tempS);
        Object tempO = objects.get(Index1);
        objects.set(Index1, objects.get(Index2));
        objects.set(Index2, tempO);
    }

    private int CompareStr(String Str1, String Str2) {
        if (CaseSensitive) {
            return Str1.compareTo(Str2);
        } else {
            return Str1.compareToIgnoreCase(Str2);
        }
    }

    public void QuickSort(int L, int R) {
        int I, J;
        String S;
        if (L < R) {
            I = L;
            J = R;
            S = Get(L);
            while (I < J) {
                while (I < R && CompareStr(Get(I), S) <= 0) I = I + 1;
                while (CompareStr(Get(J), S) > 0) J = J - 1;
                if (I < J) Exchange(I, J);
            }
            // move the pivot between the two partitions
            Exchange(J, L);
            if (L < J) QuickSort(L, J - 1);
            if (J + 1 < R) QuickSort(J + 1, R);
        }
    }

    public void SetSorted(boolean value) {
        if (value != sorted) {
            // Turning sorting off leaves the current order as it is.
            if (value) QuickSort(0, getCount() - 1);
            sorted = value;
        }
    }

    public int IndexOf(String S) {
        return strings.indexOf(S);
    }

    public String getTextStr() {
        StringBuffer Result = new StringBuffer();
        for (int i = 0; i < strings.size(); i++) {
            Result.append(Get(i));
            Result.append(System.getProperty("line.separator"));
        }
        return Result.toString();
    }

    public void setTextStr(String value) {
        Clear();
        // StringTokenizer treats each character of the separator as a delimiter and skips empty
        // tokens, so blank lines are dropped.
        StringTokenizer tokenizer = new StringTokenizer(value, System.getProperty("line.separator"));
        while (tokenizer.hasMoreTokens()) {
            Add(tokenizer.nextToken());
        }
    }

    /**
     * Returns "" for a negative index, a missing '=', or an entry that starts with '='.
     */
    public String GetName(int nIndex) {
        if (nIndex > -1) {
            String sTmp = Get(nIndex);
            int nPos = sTmp.indexOf('=');
            if (nPos > 0) {
                sTmp = sTmp.substring(0, nPos);
                return sTmp;
            }
        }
        return "";
    }

    public String GetValue(String sName) {
        int nIndex = FindItem(sName, true);
        return GetValue(nIndex);
    }

    public String GetValue(int nIndex) {
        String sTmp = "";

        if (nIndex > -1) {
            sTmp = Get(nIndex);
            int nPos = sTmp.indexOf('=');
            // Unlike GetName, an '=' at position 0 still yields a value, so "=x" gives the value
            // "x". An index of -1 from GetValue(String) gives "".
            if (nPos > -1) {
                sTmp = sTmp.substring(nPos + 1);
                return sTmp;
            }
        }
        return "";
    }

    /**
     * Replaces the existing entry, written with the name as passed, or appends a new one. If the
     * name exists while sorted is true, Put throws.
     */
    public void SetValue(String sName, String sValue) {
        int nIndex = FindItem(sName, true);
        if (nIndex > -1) {
            Put(nIndex, sName + '=' + sValue);
        } else {
            Add(sName + '=' + sValue);
        }
    }

    public void SetValue(int nIndex, String sValue) {
        if (nIndex > -1) {
            String sTmp = Get(nIndex);
            int nPos = sTmp.indexOf('=');
            // An entry with no name becomes "=" followed by the new value.
            if (nPos > 0) {
                sTmp = sTmp.substring(0, nPos);
            } else {
                sTmp = "";
            }
            sTmp = sTmp + '=' + sValue;
            Put(nIndex, sTmp);
        }
    }
}
