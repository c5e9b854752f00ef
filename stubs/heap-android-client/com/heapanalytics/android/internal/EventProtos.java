// Stand-in, in the heap-android-client client SDK stub, for the SDK's event protocol classes. HeapPlugin picks the
// packaging JAR that holds this source file's entry (MAGIC_ENTRY_NAME) among several.
package com.heapanalytics.android.internal;

public final class EventProtos {
    private EventProtos() {
    }
}
