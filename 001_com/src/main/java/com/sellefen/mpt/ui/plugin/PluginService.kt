/*
 * Adds every plugin jar's real path to one class loader, then uses ServiceLoader on that loader to
 * find language and presenter factories.
 */
package com.sellefen.mpt.ui.plugin

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.ui.model.code.LanguageFactory
import mui.PluginJar
import java.util.ServiceLoader

class PluginService(val mpt: MptParserContext, val jars: List<PluginJar>) {

    /**
     * Declared first because the properties below read it while the object is built; toRealPath
     * throws if a jar path does not exist, so construction fails.
     */
    val loader: JarClassLoader = JarClassLoader().apply {
        jars.forEach {
            addURL(it._constant.toNioPath().toRealPath().toUri().toURL())
        }
    }

    val languagesFactories = run {
        loader.let {
            ServiceLoader.load(LanguageFactory::class.java, it)
                    .toList().onEach {
                        // Each language factory gets the parser context as soon as it is found.
                        it.initialize(mpt)
                    }
        }
    }

    val presenterFactories = loader.let {
        ServiceLoader.load(PresenterFactory::class.java, it)
                .toList()
    }
}
