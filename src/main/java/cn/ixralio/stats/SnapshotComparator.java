/*
 * Compares two script values structurally and returns whether they are equal. Primitives are
 * compared by value, functions and other non-script objects by identity, arrays element by
 * element, and other script objects by their own ids and the values under them, recursing through
 * nested values.
 */
package cn.ixralio.stats;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** Deep equality of two script values, for QSSSnapshotEqual. */
final class SnapshotComparator {
    private SnapshotComparator() {}

    static boolean snapshotsEqual(Object a, Object b, Scriptable scope) {
        if (a == null || b == null || Undefined.isUndefined(a) || Undefined.isUndefined(b)) {
            // Reached when either side is null or undefined: two nulls or two undefineds are
            // equal, but null never equals undefined.
            return a == b || Undefined.isUndefined(a) && Undefined.isUndefined(b);
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared as doubles, so an Integer 1 equals a Double 1.0, while NaN
            // never equals NaN.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof CharSequence && b instanceof CharSequence) return a.toString().equals(b.toString());
        // Two Booleans compare by value; a Boolean against a number or string is false through
        // equals.
        if (a instanceof Boolean || b instanceof Boolean) return a.equals(b);
        if (!(a instanceof Scriptable) || !(b instanceof Scriptable) || a instanceof Function || b instanceof Function) {
            // Functions and values that are not script objects match only the same instance.
            return a == b;
        }
        Scriptable left = (Scriptable) a, right = (Scriptable) b;
        // An array matches only another array of the same length whose elements match pairwise in
        // order.
        if (left instanceof NativeArray || right instanceof NativeArray) {
            if (!(left instanceof NativeArray) || !(right instanceof NativeArray)) return false;
            long length = ((NativeArray) left).getLength();
            if (length != ((NativeArray) right).getLength()) return false;
            for (int i = 0; i < length; i++) {
                if (!snapshotsEqual(left.get(i, left), right.get(i, right), scope)) return false;
            }
            return true;
        }
        // With equal id counts and every left id present on the right, both sides hold the same
        // keys; integer ids are read as indices, others by their string name.
        Object[] ids = left.getIds();
        if (ids.length != right.getIds().length) return false;
        for (Object id : ids) {
            boolean index = id instanceof Integer;
            if (index ? !right.has((Integer) id, right) : !right.has(id.toString(), right)) return false;
            Object leftValue = index ? left.get((Integer) id, left) : left.get(id.toString(), left);
            Object rightValue = index ? right.get((Integer) id, right) : right.get(id.toString(), right);
            if (!snapshotsEqual(leftValue, rightValue, scope)) return false;
        }
        return true;
    }
}
