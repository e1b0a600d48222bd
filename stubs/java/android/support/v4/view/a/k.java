// Stand-in for the support library's accessibility-record helper that the app's j calls under this
// name: each call sets one field of the android.view.accessibility.AccessibilityRecord it is given.
package android.support.v4.view.a;

import android.view.accessibility.AccessibilityRecord;

class k {
    public static void a(Object record, int itemCount) {
        ((AccessibilityRecord) record).setItemCount(itemCount);
    }

    public static void a(Object record, boolean scrollable) {
        ((AccessibilityRecord) record).setScrollable(scrollable);
    }

    public static void b(Object record, int fromIndex) {
        ((AccessibilityRecord) record).setFromIndex(fromIndex);
    }

    public static void c(Object record, int toIndex) {
        ((AccessibilityRecord) record).setToIndex(toIndex);
    }
}
