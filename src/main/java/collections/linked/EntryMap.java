/*
 * Adds a HashMap index from key to list node on top of LinkedEntryList. Lookups, put and remove
 * find nodes by hash instead of walking the list, while iteration keeps insertion order. The map
 * and the list must change together.
 */
package collections.linked;

import java.util.HashMap;
import java.util.Map;

public class EntryMap extends LinkedEntryList {

    public final HashMap entries;

    public EntryMap() {
        this.entries = new HashMap<>();
    }

    public boolean contains(Object o) {
        return entries.containsKey(o);
    }

    @Override
    public Node findNode(Object key) {
        return (Node) entries.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // An existing key keeps its first value: put returns that value and changes nothing.
        Node node = findNode(key);
        if (node != null)
            return node.value;
        entries.put(key, addLast(key, value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        // The list removal runs first because it finds the node through findNode, which reads
        // entries. Dropping the key from entries first would leave super.remove finding nothing.
        Object entry = super.remove(key);
        entries.remove(key);
        return entry;
    }

    // Returns the entry that precedes the entry stored under the given key
    public Map.Entry getEntry(Object value) {
        if (contains(value)) {
            Node node = (Node) entries.get(value);
            // This is null for the first key, since the head node has no prev.
            return node.prev;
        }
        return null;
    }
}
