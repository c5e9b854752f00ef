/*
 * Shared ground for the lambda, injection and replacement visitor factories. The specs getter
 * reads the config and specs build services through the factory parameters, keyed by variantName,
 * and every factory treats null as leaving the class alone. visitHookCall emits one static hook
 * call from method locals, and methodsVisitor lets a factory put its own visitor in front of each
 * method.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * The parameters that HeapPlugin sets on each of its class visitor factories.
 */
interface HeapInstrumentationParameters : InstrumentationParameters {
    /**
     * The services are Internal, so Gradle leaves them out of the inputs it checks for up-to-date
     * work; only variantName counts as an input.
     */
    @get:Internal
    var configService: Provider<ConfigService>

    @get:Internal
    var instrumentationSpecsService: Provider<InstrumentationSpecsService>

    @get:Internal
    var transformDataService: Provider<TransformDataService>

    @get:Input
    var variantName: String
}

/**
 * What the three class visitor factories share: the variant's specs and which classes they may
 * touch. Each factory names AsmClassVisitorFactory again, since AGP reads the parameters type from
 * the factory's own generic interfaces.
 */
abstract class HeapClassInspectorFactory : AsmClassVisitorFactory<HeapInstrumentationParameters> {

    /**
     * The specs resolved for the variant, or null when the variant has Heap disabled or no
     * resolved specs, so that its classes are left as they are.
     */
    protected val specs: InstrumentationSpecList?
        get() {
            val params = parameters.get()
            // Only an explicit enabled false returns null here. A variant absent from configMap
            // goes on, and one absent from resolvedSpecsMap yields null below.
            if (params.configService.get().configMap[params.variantName]?.enabled == false) {
                return null
            }
            return params.instrumentationSpecsService.get().resolvedSpecsMap[params.variantName]?.specs
        }

    override fun isInstrumentable(classData: ClassData): Boolean {
        val specs = specs ?: return false
        // ClassData names are dotted, so blocklist prefixes such as com.example. are dotted too.
        return specs.classPrefixBlocklistList.none { classData.className.startsWith(it) }
    }
}

/**
 * Calls [hook] statically with the arguments of [argumentTypes], read from the locals that start
 * at [firstLocal].
 */
internal fun MethodVisitor.visitHookCall(hook: MethodRef, argumentTypes: Array<Type>, firstLocal: Int) {
    var local = firstLocal
    argumentTypes.forEach {
        // getOpcode turns ILOAD into the type's own load, such as ALOAD or LLOAD, and long and
        // double take two slots: arguments (View, long, int) from local 1 load slots 1, 2 and 4.
        visitVarInsn(it.getOpcode(Opcodes.ILOAD), local)
        local += it.size
    }
    // The hook returns void and takes exactly what was loaded, so the stack ends as it began.
    val hookDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, *argumentTypes)
    visitMethodInsn(Opcodes.INVOKESTATIC, hook.owner, hook.name, hookDescriptor, false)
}

/**
 * A class visitor that hands each method's access flags, name, descriptor and next visitor to
 * [methodVisitor], which returns the visitor for that method.
 */
internal fun methodsVisitor(
    nextClassVisitor: ClassVisitor,
    methodVisitor: (access: Int, name: String, descriptor: String, next: MethodVisitor) -> MethodVisitor
) = object : ClassVisitor(Opcodes.ASM9, nextClassVisitor) {
    // When the next visitor drops a method it returns null, and the callback is skipped.
    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? = super.visitMethod(access, name, descriptor, signature, exceptions)?.let {
        methodVisitor(access, name, descriptor, it)
    }
}
