@file:JvmName("ScriptKt")

package com.sellefen.mpt.exe.script

import java.util.ServiceLoader

/**
 * All available engines, searched among platform-specific services (JVM: `META-INF/services`).
 */
val availableEngines: List<ScriptEngine> = ServiceLoader.load(ScriptEngine::class.java).toList()

/**
 * All available decoder factories, searched among the platform-specific services (JVM: `META-INF/services`).
 */
val availableScriptDecoderFactories: List<ScriptDecoderFactory> =
    ServiceLoader.load(ScriptDecoderFactory::class.java).toList()
