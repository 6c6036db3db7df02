/*
 * Doubly linked list of immutable key/value Node entries kept in insertion order and found by key
 * with a linear scan. put adds a key only once and keeps its first value. Every iterator handed
 * out is registered in a weak map, and remove calls onRemove on each live iterator before
 * unlinking, so iterators can step past or back from the node while its links are intact.
 * Ascending and descending iterators walk between two end nodes, while the snapshot iterator
 * follows the live head and next links.
 */
package collections.linked;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryList implements Iterable {

    // Live iterators that are told about removed nodes
    public final WeakHashMap iterators;
    /**
     * Counts nodes; only addLast and remove change it.
     */
    public int size;

    /**
     * Both are null when the list is empty, and both point at the single node when it holds one.
     */
    public Node head;
    public Node tail;


    public LinkedEntryList() {
        this.iterators = new WeakHashMap<>();
        size = 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof LinkedEntryList))
            return false;
        LinkedEntryList other = (LinkedEntryList) obj;
        // Sizes are compared first. Entries are then paired in order and compared with
        // Node.equals, which checks key and value, so the same pairs in a different order are
        // unequal.
        if (size() != other.size())
            return false;
        Iterator itr1 = iterator();
        Iterator itr2 = other.iterator();
        while (itr1.hasNext() && itr2.hasNext()) {
            Map.Entry entry1 = (Map.Entry) itr1.next();
            Object entry2 = itr2.next();
            if (entry1 == null && entry2 != null)
                return false;
            if (entry1 != null && !entry1.equals(entry2))
                return false;
        }
        return !itr1.hasNext() && !itr2.hasNext();
    }

    public Node findNode(Object key) {
        Node curr = head;
        while (curr != null) {
            // Keys are compared with equals from the head onward; the result is null when no node
            // matches.
            if (curr.key.equals(key))
                break;
            curr = curr.next;
        }
        return curr;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry entry : (Iterable<Map.Entry>) this) {
            // A sum of entry hashes, so order does not matter; each Node hash is its key hash XOR
            // its value hash.
            h += entry.hashCode();
        }
        return h;
    }

    @Override
    public Iterator iterator() {
        AscendingIterator itr = new AscendingIterator(head, tail);
        // Registered so remove can adjust it. Weak keys let the map drop iterators that nothing
        // else holds.
        iterators.put(itr, false);
        return itr;
    }

    public static class AscendingIterator extends NodeIterator {
        public AscendingIterator(Node nextNode, Node end) {
            super(nextNode, end);
        }

        @Override
        public Node previousNode(Node node) {
            return node.prev;
        }

        @Override
        public Node nextNode(Node node) {
            return node.next;
        }
    }

    public SnapshotIterator snapshotIterator() {
        SnapshotIterator itr = new SnapshotIterator();
        iterators.put(itr, false);
        return itr;
    }

    /**
     * Null on an empty list.
     */
    public Map.Entry firstEntry() {
        return head;
    }

    public Map.Entry lastEntry() {
        return tail;
    }

    /**
     * Appends without checking for an existing key; put makes that check.
     */
    public Node addLast(Object key, Object value) {
        Node newNode = new Node(key, value);
        this.size++;
        if (tail == null) {
            head = newNode;
            tail = newNode;
            return newNode;
        } else {
            tail.next = newNode;
            newNode.prev = tail;

            tail = newNode;
            return newNode;
        }
    }

    public int size() {
        return size;
    }

    public Object put(Object key, Object value) {
        Node node = findNode(key);
        if (node != null)
            return node.value;
        addLast(key, value);
        return null;
    }

    public Iterator descendingIterator() {
        DescendingIterator itr = new DescendingIterator(tail, head);
        iterators.put(itr, false);
        return itr;
    }

    public static class DescendingIterator extends NodeIterator {
        public DescendingIterator(Node nextNode, Node end) {
            super(nextNode, end);
        }

        @Override
        public Node previousNode(Node node) {
            return node.next;
        }

        @Override
        public Node nextNode(Node node) {
            return node.prev;
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[");
        Iterator itr = iterator();
        while (itr.hasNext()) {
            str.append(itr.next().toString());
            if (itr.hasNext())
                str.append(", ");
        }
        str.append("]");
        return str.toString();
    }

    public Object remove(Object key) {
        // Returns null and changes nothing when no node has the key.
        Node node = findNode(key);
        if (node == null)
            return null;
        size--;
        // Iterators are told before unlinking because their onRemove reads the node's prev and
        // next links, which are cleared below.
        if (!iterators.isEmpty()) {
            Iterator itrIt = iterators.keySet().iterator();
            while (itrIt.hasNext()) {
                RemovalListener listener = (RemovalListener) itrIt.next();
                listener.onRemove(node);
            }
        }
        // Removing the head moves head forward, and removing the tail moves tail back, so removing
        // the only node leaves both null.
        Node pReference = node.prev;
        if (pReference != null) {
            pReference.next = node.next;
        } else {
            head = node.next;
        }
        Node nReference = node.next;
        if (nReference != null)
            nReference.prev = pReference;
        else
            tail = pReference;
        node.next = null;
        node.prev = null;
        return node.value;
    }

    /**
     * Walks from a start node to an end node inclusive, with subclasses choosing direction. next
     * returns null instead of throwing once the walk is exhausted.
     */
    public abstract static class NodeIterator extends RemovalListener implements Iterator {
        public Node end;
        public Node nextNode;

        public NodeIterator(Node startNode, Node endNode) {
            this.end = endNode;
            this.nextNode = startNode;
        }

        @Override
        public Map.Entry next() {
            Node result = nextNode;
            nextNode = advance();
            return result;
        }

        public abstract Node previousNode(Node node);

        public abstract Node nextNode(Node node);

        public final Node advance() {
            // Nothing follows end: when nextNode is end, or end is null, no further node is taken.
            return (nextNode != end && end != null) ? nextNode(nextNode) : null;
        }

        @Override
        public boolean hasNext() {
            return (nextNode != null);
        }

        @Override
        public void onRemove(Node node) {
            // If the removed node is both the next node and the end, iteration stops. Otherwise a
            // removed end moves one step back toward the start, and a removed next node is
            // skipped. Example: ascending over A, B, C with B next, removing B makes C next.
            if (end == node && node == nextNode) {
                nextNode = null;
                end = null;
            }
            if (end == node)
                end = previousNode(end);
            if (nextNode == node)
                nextNode = advance();
        }
    }

    public class SnapshotIterator extends RemovalListener implements Iterator {

        public Node current;

        public boolean isFirst;


        public SnapshotIterator() {
            this.isFirst = true;

        }

        @Override
        public Map.Entry next() {
            // head is read only on the first call, so nodes added before it are still seen.
            if (isFirst) {
                isFirst = false;
                current = head;
                return current;
            }
            current = current != null ? current.next : null;
            return current;
        }

        @Override
        public boolean hasNext() {
            if (isFirst) {
                return (head != null);
            }
            // After the first call, more entries remain only while current has a next link.
            return current != null && current.next != null;
        }

        @Override
        public void onRemove(Node node) {
            // A removed current steps back to its prev, so the following next continues at the
            // removed node's successor. With no prev, iteration restarts from the new head.
            // Example: after A is returned from A, B, C, removing A makes the next call return B.
            if (node == current) {
                current = current.prev;
                isFirst = (current == null);
            }
        }

    }

    public static class Node implements Map.Entry {

        public final Object key;
        public final Object value;

        public Node prev;
        public Node next;


        public Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof Node))
                return false;
            Node other = (Node) obj;
            // Two entries are equal when both their keys and their values are equal by equals.
            return (key.equals(other.key) && value.equals(other.value));
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            int hash = key.hashCode();
            hash ^= value.hashCode();
            return hash;
        }

        @Override
        public Object setValue(Object value1) {
            // Entries are immutable; to change a value, remove the key and put it again.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    public abstract static class RemovalListener {
        public abstract void onRemove(Node node);
    }
}
