/*
 * Tracks one owner and at most one active id drawn from a shared sequence. begin claims the gate
 * for a source, nextId hands out ids, and settle clears the matching active id. finish and release
 * act only for the current owner.
 */
package cn.ixralio.stats;

final class RequestGate {
    private Object owner;
    private long sequence;
    private long activeId;
    private boolean pending;
    private boolean queued;

    // Returns -1 when the id is rejected, otherwise 1 if pending and 0 if not.
    int begin(Object source, long id) {
        // A positive id other than the active one is accepted only while sequence is still 0, and
        // it seeds the sequence. For example, begin(x, 5) on a fresh gate makes the next id handed
        // out 6.
        if (id > 0 && id != activeId) {
            if (sequence != 0) return -1;
            pending = true;
            sequence = id;
        }
        if (id == 0) pending = true;
        activeId = 0;
        owner = source;
        queued = false;
        return pending ? 1 : 0;
    }

    void markQueued(Object source) {
        if (owner == source) {
            queued = true;
            pending = true;
        }
    }

    // Returns -1 after clearing the pending flag, 0 while a request is active, otherwise a new id.
    long nextId() {
        if (pending) {
            pending = false;
            return -1;
        }
        pending = true;
        if (activeId != 0) return 0;
        activeId = ++sequence;
        return activeId;
    }

    void settle(long id) {
        if (activeId == id) {
            activeId = 0;
            pending = queued;
        }
    }

    boolean settleIfActive(long id) {
        if (activeId != id) return false;
        settle(id);
        return true;
    }

    void finish(Object source) {
        if (owner == source) {
            queued = false;
            if (activeId == 0) pending = false;
        }
    }

    void release(Object source) {
        if (owner == source) {
            finish(source);
            owner = null;
        }
    }
}
