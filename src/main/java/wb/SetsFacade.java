/*
 * Forwards set helpers unchanged. Read-only views, empty sets and single-element sets go to
 * SetsCore, while newHashSet and setOfAll go to SetsBuilders.
 */
package wb;

import java.util.Set;

public final class SetsFacade extends SetsBase {
    public static final Set toReadOnlySet(Set set) {
        return SetsCore.toReadOnlySet(set);
    }

    public static final Set emptySetOf() {
        return SetsCore.emptySetOf();
    }

    public static final Set setOfOne(Object obj) {
        return SetsCore.setOfOne(obj);
    }

    public static final Set newHashSet() {
        return SetsBuilders.newHashSet();
    }

    public static final Set setOfAll(Object... objArr) {
        return SetsBuilders.setOfAll(objArr);
    }
}
