/*
 * Leaves a class unchanged when specs are null, when there are no replacements, or when the class
 * matches a caller blocklist prefix. Otherwise each method is wrapped, so that a call whose owner,
 * name and descriptor match a spec's original is re-emitted as a static call to its replacement.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Replaces each call to a replacement spec's original method with a static call to its
 * replacement, except in classes of the caller blocklist.
 */
abstract class ReplacementClassInspectorFactory :
    HeapClassInspectorFactory(),
    AsmClassVisitorFactory<HeapInstrumentationParameters> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val specs = specs ?: return nextClassVisitor
        val className = classContext.currentClassData.className
        if (specs.replacementsCount == 0 ||
            specs.callerClassPrefixInvocationBlocklistList.any { className.startsWith(it) }
        ) {
            return nextClassVisitor
        }
        return methodsVisitor(nextClassVisitor) { _, _, _, methodVisitor ->
            object : MethodVisitor(Opcodes.ASM9, methodVisitor) {
                override fun visitMethodInsn(
                    opcode: Int,
                    owner: String,
                    name: String,
                    descriptor: String,
                    isInterface: Boolean
                ) {
                    // Matching uses the owner written in the instruction, so a call compiled
                    // against a subclass owner does not match; if several specs match, the first
                    // one wins.
                    val replacement = specs.replacementsList.firstOrNull {
                        it.original.owner == owner && it.original.name == name && it.original.methodDescriptor == descriptor
                    }?.replacement
                    // A super call stays: the replacement would dispatch back to this override.
                    if (replacement == null || opcode == Opcodes.INVOKESPECIAL) {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }
                    // An instance method's receiver becomes the replacement's first argument.
                    val replacementDescriptor = if (opcode == Opcodes.INVOKESTATIC) {
                        descriptor
                    } else {
                        "(L$owner;" + descriptor.substring(1)
                    }
                    // isInterface is false because the replacement owner is called as a class.
                    super.visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        replacement.owner,
                        replacement.name,
                        replacementDescriptor,
                        false
                    )
                }
            }
        }
    }
}
