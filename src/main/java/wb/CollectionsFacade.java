/*
 * Collects list, set and iterable helpers behind one final class of static methods. Each method
 * forwards its arguments unchanged to a single delegate and returns that delegate's result. Most
 * go to CollectionsCore. List creation goes to ListFactories and ListBuilders, counting goes to
 * IterableCounter, sorting goes to ListSorter and bulk adding goes to CollectionAdders. The class
 * keeps no state of its own, so behavior on empty or null input is whatever the delegate does.
 */
package wb;

import hc.CharTransform;
import pc.Sequence;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class CollectionsFacade extends CollectionsCore {
    /**
     * Unlike the joinToString$default in ArraysFacade, this one declares no checked exception. The
     * trailing int and Object pass through as given.
     */
    public static String joinToString$default(Iterable iterable, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, CharTransform charTransform, int i2, Object obj) {
        return CollectionsCore.joinToString(iterable, charSequence, charSequence2, charSequence3, i, charSequence4, charTransform, i2, obj);
    }

    public static final Object lastElement(List list) {
        return CollectionsCore.lastElement(list);
    }

    public static final Comparable maxComparable(Iterable iterable) {
        return CollectionsCore.maxComparable(iterable);
    }

    public static final List plusCollection(Collection collection, Iterable iterable) {
        return CollectionsCore.plusCollection(collection, iterable);
    }

    public static final List plusElement(Collection collection, Object obj) {
        return CollectionsCore.plusElement(collection, obj);
    }

    public static final Object firstElement(Iterable iterable) {
        return CollectionsCore.firstElement(iterable);
    }

    public static final List toList(Iterable iterable) {
        return CollectionsCore.toList(iterable);
    }

    public static final int[] toIntArray(Collection collection) {
        return CollectionsCore.toIntArray(collection);
    }

    public static final List distinctList(Iterable iterable) {
        return CollectionsCore.distinctList(iterable);
    }

    public static final List copyToList(Collection collection) {
        return CollectionsCore.copyToList(collection);
    }

    public static final Set toSet(Iterable iterable) {
        return CollectionsCore.toSet(iterable);
    }

    public static final List zipLists(Iterable iterable, Iterable iterable2) {
        return CollectionsCore.zipLists(iterable, iterable2);
    }

    /**
     * The two read-only helpers have separate delegates, readOnlyList in ListFactories and
     * readOnlyCopy in ListBuilders, so changing one leaves the other untouched.
     */
    public static final List readOnlyList(List list) {
        return ListFactories.readOnlyList(list);
    }

    public static final List emptyListOf() {
        return ListFactories.emptyListOf();
    }

    public static final List listOfOne(Object obj) {
        return ListFactories.listOfOne(obj);
    }

    /**
     * This delegates to ListBuilders rather than CollectionsCore. The Comparable and the three
     * ints pass through unchecked.
     */
    public static int binarySearchList$default(List list, Comparable comparable, int i, int i2, int i3, Object obj) {
        return ListBuilders.binarySearchList(list, comparable, i, i2, i3, obj);
    }

    public static final List emptyMutableList() {
        return ListBuilders.emptyMutableList();
    }

    public static final int lastIndexOfList(List list) {
        return ListBuilders.lastIndexOfList(list);
    }

    public static final List listOfAll(Object... objArr) {
        return ListBuilders.listOfAll(objArr);
    }

    public static final List arrayListOf(Object... objArr) {
        return ListBuilders.arrayListOf(objArr);
    }

    public static final List listOfNotNull(Object... objArr) {
        return ListBuilders.listOfNotNull(objArr);
    }

    public static final List readOnlyCopy(List list) {
        return ListBuilders.readOnlyCopy(list);
    }

    /**
     * The only method taking no arguments and returning nothing; any effect it has lies entirely
     * in ListBuilders.reset.
     */
    public static void reset() {
        ListBuilders.reset();
    }

    /**
     * The limit is passed as given, with no bounds check in this class.
     */
    public static final int countAtMost(Iterable iterable, int i) {
        return IterableCounter.countAtMost(iterable, i);
    }

    public static final void sortList(List list) {
        ListSorter.sortList(list);
    }

    /**
     * These two take the target collection first and return a boolean from the delegate. In
     * contrast, plusElement and plusCollection return a List.
     */
    public static final boolean addAllCollection(Collection collection, Iterable iterable) {
        return CollectionAdders.addAllCollection(collection, iterable);
    }

    public static final boolean addAllArray(Collection collection, Object[] objArr) {
        return CollectionAdders.addAllArray(collection, objArr);
    }

    public static final Sequence asSequence(Iterable iterable) {
        return CollectionsCore.asSequence(iterable);
    }

    /**
     * The chunk size reaches CollectionsCore.chunkedList unchecked, including zero or negative
     * values.
     */
    public static final List chunkedList(List list, int i) {
        return CollectionsCore.chunkedList(list, i);
    }

    /**
     * firstItem takes a List, while firstElement takes an Iterable. Both forward to
     * CollectionsCore under their own names.
     */
    public static final Object firstItem(List list) {
        return CollectionsCore.firstItem(list);
    }

    public static final Object lastItem(List list) {
        return CollectionsCore.lastItem(list);
    }

    public static Appendable joinTo$default(Iterable iterable, Appendable appendable, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, CharTransform charTransform, int i2, Object obj) {
        return CollectionsCore.joinTo(iterable, appendable, charSequence, charSequence2, charSequence3, i, charSequence4, charTransform, i2, obj);
    }
}
