/*
 * Reads Heap settings out of the Gradle extra properties (`ext`) of Android DSL containers into
 * immutable Config objects. Each raw field stays null when its key is absent, so merge can lay one
 * container's values over another's, and only the public getters fill in defaults. from reads
 * every key through getExtensionProperty, which checks the value's type, then rejects auto-init
 * without an environment id. getName labels the container in every error message.
 */
package io.heap.gradle.config

import com.android.build.api.dsl.BaseFlavor
import com.android.build.api.dsl.DefaultConfig
import com.android.build.api.dsl.VariantDimension
import com.google.common.base.MoreObjects
import io.heap.gradle.util.HeapGradleException
import org.gradle.api.Named
import org.gradle.api.plugins.ExtensionAware

/**
 * The constructor is private, so instances come only from from or merge, and a null field means
 * the key was not set at that level.
 */
class Config private constructor(
        private val _enabled: Boolean?,
        private val _autoInit: Boolean?,
        private val _envId: String?,
        private val _disableTextCapture: Boolean?,
        private val _captureAndroidId: Boolean?,
        private val _captureAdvertiserId: Boolean?,
        private val _baseUri: String?,
        private val _logLevel: String?,
        private val _uploadInterval: Double?) {

    /**
     * Null falls back to DEFAULT_ENABLED, so an unset value reads as true.
     */
    val enabled: Boolean
        get() = _enabled ?: DEFAULT_ENABLED

    val autoInit: Boolean
        get() = _autoInit ?: DEFAULT_AUTO_INIT

    /**
     * envId, captureAndroidId, baseUri, logLevel and uploadInterval have no default and stay null
     * when never set.
     */
    val envId: String?
        get() = _envId

    val disableTextCapture: Boolean
        get() = _disableTextCapture ?: DEFAULT_DISABLE_TEXT_CAPTURE

    val captureAndroidId: Boolean?
        get() = _captureAndroidId

    val captureAdvertiserId: Boolean
        get() = _captureAdvertiserId ?: DEFAULT_CAPTURE_ADVERTISER_ID

    val baseUri: String?
        get() = _baseUri

    val logLevel: String?
        get() = _logLevel

    val uploadInterval: Double?
        get() = _uploadInterval

    /**
     * Fields are combined one by one, and a non-null value in other wins. For example, if this has
     * envId "a" and autoInit true and other has only envId "b", the result has envId "b" and
     * autoInit true. A null other returns this unchanged.
     */
    internal fun merge(other: Config?): Config {
        return if (other == null) {
            this
        } else Config(
                other._enabled ?: _enabled,
                other._autoInit ?: _autoInit,
                other._envId ?: _envId,
                other._disableTextCapture ?: _disableTextCapture,
                other._captureAndroidId ?: _captureAndroidId,
                other._captureAdvertiserId ?: _captureAdvertiserId,
                other._baseUri ?: _baseUri,
                other._logLevel ?: _logLevel,
                other._uploadInterval ?: _uploadInterval
        )
    }

    /**
     * Prints the raw fields, so unset values appear as null. Two labels, enableAndroidIdCapture
     * and enableAdvertiserIdCapture, differ from the property names.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("enabled", _enabled)
                .add("autoInit", _autoInit)
                .add("envId", _envId)
                .add("disableTextCapture", _disableTextCapture)
                .add("enableAndroidIdCapture", _captureAndroidId)
                .add("enableAdvertiserIdCapture", _captureAdvertiserId)
                .add("baseUri", _baseUri)
                .add("logLevel", _logLevel)
                .add("uploadInterval", _uploadInterval)
                .toString()
    }

    /**
     * Same labels as toString, but goes through the getters, so the four defaulted booleans show
     * their effective values.
     */
    fun toStringWithDefaults(): String {
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("autoInit", autoInit)
                .add("envId", envId)
                .add("disableTextCapture", disableTextCapture)
                .add("enableAndroidIdCapture", captureAndroidId)
                .add("enableAdvertiserIdCapture", captureAdvertiserId)
                .add("baseUri", baseUri)
                .add("logLevel", logLevel)
                .add("uploadInterval", uploadInterval)
                .toString()
    }

    companion object {
        /**
         * Extra-property names that from looks up, set in a build script as, for example,
         * ext.heapEnvId.
         */
        private const val HEAP_AUTO_INIT_KEY = "heapAutoInit"
        private const val HEAP_DISABLE_TEXT_CAPTURE_KEY = "heapDisableTextCapture"
        private const val HEAP_ENV_ID_KEY = "heapEnvId"
        private const val HEAP_ENABLED_KEY = "heapEnabled"
        private const val HEAP_CAPTURE_ANDROID_ID_KEY = "heapCaptureAndroidId"
        private const val HEAP_CAPTURE_ADVERTISER_ID_KEY = "heapCaptureAdvertiserId"
        private const val HEAP_BASE_URI_KEY = "_heapBaseUri"
        private const val HEAP_LOG_LEVEL_KEY = "_heapLogLevel"
        private const val HEAP_UPLOAD_INTERVAL_KEY = "_heapUploadInterval"
        /**
         * Only the getters apply these defaults, and merge never sees them, so a default cannot
         * override an explicit value from another level.
         */
        private const val DEFAULT_ENABLED = true
        private const val DEFAULT_AUTO_INIT = false
        private const val DEFAULT_DISABLE_TEXT_CAPTURE = false
        private const val DEFAULT_CAPTURE_ADVERTISER_ID = false

        /**
         * Extract a config from one of the specific config types.  Any of the params will be
         * null if they do not exist in the dsl.
         */
        internal fun <T> from(container: T): Config where T : VariantDimension, T : ExtensionAware {
            // A missing key yields null, and a present key of the wrong type throws
            // HeapGradleException.
            val enabled = getExtensionProperty<T, Boolean>(container, HEAP_ENABLED_KEY)
            val autoInit = getExtensionProperty<T, Boolean>(container, HEAP_AUTO_INIT_KEY)
            val disableTextCapture = getExtensionProperty<T, Boolean>(container, HEAP_DISABLE_TEXT_CAPTURE_KEY)
            val captureAndroidId = getExtensionProperty<T, Boolean>(container, HEAP_CAPTURE_ANDROID_ID_KEY)
            val captureAdvertiserId = getExtensionProperty<T, Boolean>(container, HEAP_CAPTURE_ADVERTISER_ID_KEY)
            val envId = getExtensionProperty<T, String>(container, HEAP_ENV_ID_KEY)
            val baseUri = getExtensionProperty<T, String>(container, HEAP_BASE_URI_KEY)
            val logLevel = getExtensionProperty<T, String>(container, HEAP_LOG_LEVEL_KEY)
            val uploadInterval = getExtensionProperty<T, Double>(container, HEAP_UPLOAD_INTERVAL_KEY)
            val config = Config(enabled, autoInit, envId, disableTextCapture, captureAndroidId, captureAdvertiserId, baseUri, logLevel, uploadInterval)
            // The check reads this container's own keys through the defaulting getter, so
            // heapAutoInit = true without heapEnvId in the same container throws here.
            if (config.autoInit && config.envId == null) {
                throw HeapGradleException("In ${getName(container)}: $HEAP_AUTO_INIT_KEY requires $HEAP_ENV_ID_KEY to be set.")
            }
            return config
        }

        private fun getName(container: VariantDimension): String {
            // Named is tested first, so the BaseFlavor branch only handles containers that are not
            // Named, and anything else is reported as "Unknown".
            val name = when (container) {
                is Named -> container.name
                is BaseFlavor -> container.getName()
                else -> "Unknown"
            }
            // A DefaultConfig named "main" is reported as "defaultConfig", so the message names
            // that DSL block.
            return if (container is DefaultConfig && "main" == name) "defaultConfig" else name
        }

        /**
         * Being inline with a reified V lets the cast below check against the real class and lets
         * the error message name it.
         */
        private inline fun <T, reified V> getExtensionProperty(container: T, key: String): V? where T : VariantDimension, T : ExtensionAware {
            val extraProps = container.extensions.extraProperties
            // has separates an absent key from one stored as null, but both end up returning null.
            if (!extraProps.has(key)) {
                return null
            }
            val prop = extraProps[key]
            try {
                // A stored null passes the cast. A mismatch, such as an Integer 30 for
                // _heapUploadInterval, fails the Double cast and is rethrown with the container
                // name and the expected type.
                return prop as V?
            } catch (e: ClassCastException) {
                throw HeapGradleException("In ${getName(container)}: Expected ${getName(container)}.ext.$key to be a ${V::class.java.simpleName}.")
            }
        }
    }
}
