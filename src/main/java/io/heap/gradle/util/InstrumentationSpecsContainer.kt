package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList

/**
 * One variant's instrumentation specs, resolved for its client SDK, for the class visitors.
 */
class InstrumentationSpecsContainer(val specs: InstrumentationSpecList)
