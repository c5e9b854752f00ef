package io.heap.gradle.util

import org.gradle.api.GradleException

/**
 * The error a user sees when the build is misconfigured for Heap.
 */
class HeapGradleException(message: String) : GradleException(message)
