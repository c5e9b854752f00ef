/*
 * Folds a variant's configs in rising priority: defaultConfig first, then its flavors, then its
 * build type, each merged over the running result.
 */
package io.heap.gradle.config

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.Variant
import org.gradle.api.plugins.ExtensionAware

/**
 * Merges the Heap configs of the DSL containers that make up a variant.
 */
class ConfigMerger private constructor(private val extension: ApplicationExtension) {

    /**
     * The build type wins over the product flavors, a flavor of a higher-priority (earlier)
     * dimension wins over one of a lower, and any of them wins over defaultConfig.
     */
    fun getMergedConfig(variant: Variant): Config {
        val defaultConfig = extension.defaultConfig
        // The DSL objects are decorated by Gradle, so they all hold ext properties.
        defaultConfig as ExtensionAware
        var config = Config.from(defaultConfig)
        // Flavors come highest-priority dimension first, so the reversed list merges that flavor
        // last. With dimensions tier then store, play merges before free, and free's log level
        // wins.
        variant.productFlavors.asReversed().forEach { (_, flavorName) ->
            config = config.merge(Config.from(extension.productFlavors.getByName(flavorName)))
        }
        // A variant with no build type keeps the result of the flavors.
        variant.buildType?.let {
            config = config.merge(Config.from(extension.buildTypes.getByName(it)))
        }
        return config
    }

    companion object {
        fun from(extension: ApplicationExtension) = ConfigMerger(extension)
    }
}
