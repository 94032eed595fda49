package com.sellefen.mpt.ui.plugin

import java.net.URL
import java.net.URLClassLoader

/**
 * Loads the classes of the plugin jars, which are added one by one after construction.
 */
class JarClassLoader : URLClassLoader(emptyArray(), JarClassLoader::class.java.classLoader) {
    public override fun addURL(url: URL) {
        super.addURL(url)
    }
}
