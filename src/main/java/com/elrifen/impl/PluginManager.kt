package com.elrifen.impl

import android.app.Application
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Finds the plugin classes that interactions name, loads the plugins of the current screen and
 * destroys them again.
 */
class PluginManager(private val application: Application, private val client: ElriFenClientImpl) {
    private val LOG = Logger.getInstance("BC_PLUGIN_MANAGER")
    private val registeredClasses: MutableMap<String, Class<*>> = HashMap()
    private val activePlugins: MutableList<Plugin> = ArrayList()

    /**
     * The client passes "null" when the caller gave no name; the class is then found by its own
     * name or simple name.
     */
    @Synchronized
    fun registerPluginClass(pluginClass: Class<*>, className: String) {
        if (className == "null") {
            registeredClasses[pluginClass.name] = pluginClass
            registeredClasses[pluginClass.simpleName] = pluginClass
        } else {
            registeredClasses[className] = pluginClass
        }
    }

    /**
     * Registered classes come first, then the class of that name, then the built-in plugins.
     */
    @Synchronized
    fun getPlugin(name: String): Class<*>? {
        registeredClasses[name]?.let { return it }
        for (candidate in listOf(name, "com.elrifen.plugin.$name")) {
            try {
                val pluginClass = Class.forName(candidate, true, application.classLoader)
                if (Plugin::class.java.isAssignableFrom(pluginClass)) return pluginClass
            } catch (e: ClassNotFoundException) {
            } catch (e: LinkageError) {
            }
        }
        return null
    }

    /**
     * Preloads the plugins' properties, loads each plugin, then hands the events that waited for
     * their handlers on.
     */
    fun initialize(scope: CoroutineScope, plugins: List<Plugin>) {
        synchronized(this) { activePlugins.addAll(plugins) }
        scope.launch {
            client.preloadPluginProperties(plugins)
            for (plugin in plugins) {
                try {
                    plugin.onLoad()
                } catch (t: Throwable) {
                    LOG.error("Unable to load plugin ${plugin.javaClass.name}", t)
                }
            }
            client.eventManager.handleAllEvents()
        }
    }

    /**
     * Destroys the active plugins and drops the events published on the current screen.
     */
    fun destroyPlugins() {
        val plugins = synchronized(this) { activePlugins.toList().also { activePlugins.clear() } }
        for (plugin in plugins) {
            try {
                plugin.onDestroy()
            } catch (t: Throwable) {
                LOG.error("Unable to destroy plugin ${plugin.javaClass.name}", t)
            }
        }
        (ElriFenEventManager.getInstance(client) as ElriFenEventManagerImpl).cleanup()
    }
}
