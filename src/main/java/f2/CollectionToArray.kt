@file:JvmName("CollectionToArray")

package f2

import java.util.Arrays

/**
 * Shared zero-length result for every empty input; having no slots, it cannot be altered.
 */
private val EMPTY = arrayOfNulls<Any?>(0)

/**
 * Copies into an array sized to what the iterator really yields, so a size that changes during
 * iteration is tolerated.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    // Estimate the expected size of the copy.
    val expectedSize = collection.size
    // Empty collection? Reuse the empty instance.
    if (expectedSize == 0) return EMPTY
    val it = collection.iterator()
    // size can be stale, so an empty iterator is checked too.
    if (!it.hasNext()) return EMPTY
    // Initial estimate of array size, resize if it turns out be too small.
    var result = arrayOfNulls<Any?>(expectedSize)
    var i = 0
    while (true) {
        // i is below result.size here, because the size check follows every write.
        result[i++] = it.next()
        if (i >= result.size) {
            // We ran out of space in the array.
            if (!it.hasNext()) break
            // Grow by roughly 1.5x. This guarantees progress.
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                // Integer overflow. Cap the size, or fail if already at the cap.
                newSize = if (i >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                } else {
                    Int.MAX_VALUE - 2
                }
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!it.hasNext()) {
            // The initial array was large enough and the iterator is exhausted.
            return Arrays.copyOf(result, i)
        }
    }
    // Reached only when the array is exactly full, so no trimming is needed.
    return result
}

/**
 * Reuses the passed array when it fits, writing null after the last element; throws
 * NullPointerException on a null array.
 */
fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    // Estimate the expected size of the copy.
    val expectedSize = collection.size
    // Empty collection? Null-terminate the passed array.
    if (expectedSize == 0) {
        // Only index 0 is cleared; the later slots keep their old contents.
        return array.also { if (it.size > 0) it[0] = null }
    }
    val it = collection.iterator()
    if (!it.hasNext()) return array.also { if (it.size > 0) it[0] = null }
    // Use the passed array if it is large enough, else allocate one of the same component type.
    var result = if (expectedSize <= array.size) array else (java.lang.reflect.Array.newInstance(array.javaClass.componentType, expectedSize) as Array<Any?>)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // We ran out of space in the array.
            if (!it.hasNext()) break

            // Grow by roughly 1.5x. This guarantees progress.
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                // Integer overflow. Cap the size, or fail if already at the cap.
                newSize = if (i >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                } else {
                    Int.MAX_VALUE - 2
                }
            }

            result = Arrays.copyOf(result, newSize)
        } else if (!it.hasNext()) {
            // The initial array was large enough and the iterator is exhausted.
            if (result == array) {
                // This branch is reached only when i < result.size, so the slot exists.
                array[i] = null // null-terminate
                return array
            }
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            return Arrays.copyOf(result, i)
        }
    }
    // result is exactly full here. If it is the passed array, it has no spare slot, so no null is
    // written.
    return result
}
