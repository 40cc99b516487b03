/*
 * Maps each header name to a list of values in a backing HashMap, with names stored in a canonical
 * case so that lookups ignore case. add appends to a name's list, set replaces the list with a
 * single value, and getFirst reads the first value. The standard Map methods get and remove go
 * through the same normalizing lookups.
 */
package lib.net.http.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Headers implements Map<String, List<String>> {

    /**
     * Keys stored through add, put and set are already in normalized form.
     */
    HashMap<String, List<String>> map;

    public Headers() {
        map = new HashMap<String, List<String>>(32);
    }

    // first character upper case, the rest lower case (ASCII letters only)
    private String normalize(String key) {
        // A null name passes through unchanged, so null is a key of its own.
        if (key == null) {
            return null;
        }
        int len = key.length();
        if (len == 0) {
            return key;
        }
        char[] chars = key.toCharArray();
        // Moving by 32 switches ASCII case, so "content-TYPE" becomes "Content-type".
        if (chars[0] >= 'a' && chars[0] <= 'z') {
            chars[0] -= 32;
        }
        for (int i = 1; i < len; i++) {
            if (chars[i] >= 'A' && chars[i] <= 'Z') {
                chars[i] += 32;
            }
        }
        return new String(chars);
    }

    public void add(String key, String value) {
        key = normalize(key);
        List<String> values = map.get(key);
        if (values == null) {
            // The first value for a name creates its list, and later adds append in call order.
            values = new LinkedList<String>();
            map.put(key, values);
        }
        values.add(value);
    }

    public List<String> getValues(Object okey) {
        // The cast means a key that is not a String throws ClassCastException here, while
        // containsKey returns false for it.
        String key = normalize((String) okey);
        return map.get(key);
    }

    public String getFirst(String key) {
        key = normalize(key);
        List<String> values = map.get(key);
        if (values == null) {
            return null;
        }
        // Lists filled through add or set hold at least one value; an empty list stored through
        // put would make get(0) throw.
        return values.get(0);
    }

    public void clear() {
        map.clear();
    }

    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        if (!(key instanceof String)) {
            return false;
        }
        key = normalize((String) key);
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    /**
     * The backing map's views are returned, so changes through them reach this map.
     */
    public Set<Map.Entry<String, List<String>>> entrySet() {
        return map.entrySet();
    }

    public boolean equals(Object o) {
        return map.equals(o);
    }

    public int hashCode() {
        return map.hashCode();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public List<String> put(String key, List<String> value) {
        return map.put(normalize(key), value);
    }

    public void putAll(Map t) {
        map.putAll(t);
    }

    public List<String> removeValues(Object ikey) {
        String key = normalize((String) ikey);
        return map.remove(key);
    }

    public void set(String key, String value) {
        // put normalizes the name and replaces any earlier list for it.
        LinkedList<String> vals = new LinkedList<String>();
        vals.add(value);
        put(key, vals);
    }

    public int size() {
        return map.size();
    }

    public Collection<List<String>> values() {
        return map.values();
    }

    /**
     * Delegates to getValues, so get("content-type") finds values added as "Content-Type", since
     * both become "Content-type".
     */
    @Override
    public List<String> get(Object key) {
        return getValues(key);
    }

    @Override
    public List<String> remove(Object key) {
        return removeValues(key);
    }
}
