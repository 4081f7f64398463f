/*
 * Exposes one Interaction to a plugin as an InteractionContext, choosing one locale's parameters
 * once at construction and finding connections and views only when they are asked for. The init
 * block resolves the locale through getLocaleParameters, which falls back from the requested
 * locale to the interaction's default locale and then to the first stored locale. Most properties
 * read straight through to the Interaction, and parameters returns a new copy, so callers cannot
 * change the stored map.
 */
package com.elrifen.impl

import android.app.Activity
import android.view.View
import com.elrifen.Connection
import com.elrifen.InteractionContext
import com.elrifen.impl.configuration.Logger

class InteractionContextImpl(
    private val interaction: Interaction,
    private val connections: List<Connection>,
    private val activity: Activity?,
    locale: String,
) : InteractionContext {
    private val LOG = Logger.getInstance("BC_INTERACTIONCONTEXT")
    private val defaultLocale = interaction.defaultLocale

    /**
     * Filled only in init, and stays empty when no locale applies.
     */
    private val _parameters: MutableMap<String, List<String>> = HashMap()

    private fun getLocaleParameters(all: Map<String, Map<String, List<String>>>, locale: String): Map<String, List<String>> {
        val locales = all.keys
        val localeParameters = all[locale]
        if (localeParameters != null) {
            LOG.info("Locale used: $locale for plugin '${interaction.pluginClass}'")
            return localeParameters
        } else if (defaultLocale != null && defaultLocale != locale) {
            LOG.info("The locale '$locale' doesn't exists, using default locale '$defaultLocale' instead. Based on all locales: $locales")
            return getLocaleParameters(all, defaultLocale)
        } else if (all.isNotEmpty()) {
            // Which key comes first depends on the map's iteration order.
            val firstLocale = locales.iterator().next()
            LOG.info("The default locale $locale is not valid, using the first valid locale '$firstLocale' instead. Based on all locales: $locales")
            return getLocaleParameters(all, firstLocale)
        } else {
            LOG.info("The interaction doesn't contain locales.")
            return HashMap()
        }
    }

    init {
        val all = interaction.parameters
        // A blank locale falls back to the default locale, and if there is no default either,
        // parameters stays empty.
        if (locale.isNotBlank()) {
            _parameters.putAll(getLocaleParameters(all, locale))
        } else if (defaultLocale != null) {
            _parameters.putAll(getLocaleParameters(all, defaultLocale))
        }
    }

    override val interactionId: String
        get() = interaction.id
    override val name: String
        get() = interaction.name
    override val interactionTypeId: String
        get() = interaction.interactionTypeId
    override val pluginType: String
        get() = interaction.pluginType
    override val parameters: Map<String, List<String>>
        get() = HashMap(_parameters)
    override val positionIdentifier: String
        get() = interaction.positionId
    override val positionName: String
        get() = interaction.positionName
    override val dialogueId: String
        get() = interaction.dialogueId
    override val dialogueName: String
        get() = interaction.dialogueName
    override val view: View?
        get() = getView(activity, positionIdentifier)

    override fun getConnection(id: String): Connection? {
        // An empty id returns null without scanning, and otherwise the first connection with a
        // matching id is returned.
        if (id.isEmpty()) return null
        for (connection in connections) {
            if (connection.id == id) {
                return connection
            }
        }
        return null
    }
}
