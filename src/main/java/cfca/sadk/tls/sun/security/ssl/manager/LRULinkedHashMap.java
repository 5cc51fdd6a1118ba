package cfca.sadk.tls.sun.security.ssl.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops its least recently used entry once it holds more than max
 * entries. Not synchronized.
 */
public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 5915402186549112916L;

    private final int max;

    public LRULinkedHashMap(int max) {
        // true selects access order, so a get also counts as a use.
        super(16, 0.75f, true);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after every insert. With max 2, a third insert drops the entry least recently
        // put or read. With max 0 the map stays empty.
        return size() > max;
    }
}
