package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.PropertiesDialogueEvent
import kotlin.text.Regex

class PropertiesBasedDialogue : Plugin {
    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext

    override fun getPreloadProperties(): List<String> {
        // This plugin does not preload any properties
        return emptyList()
    }

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        elriFenClient = client
        context = interactionContext

        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {
        // Without a config parameter an empty JSON object is published.
        val configStr = this.context.parameters["config"]?.firstOrNull() ?: "{}"

        // replace all values in the configuration with values according to the notation {{X}} based on the property X
        val config = replaceTokens(configStr)

        // Tokens are replaced first so listeners receive profile values rather than {{X}}
        // placeholders.
        this.elriFenClient.eventManager.publish(PropertiesDialogueEvent(this.context.interactionId, this.context.positionName, config))

        // An absent parameter becomes an empty string, and then no view event is created.
        val viewCount = this.context.parameters["frontendViewCount"]?.get(0) ?: ""

        // Get if the view (frontend) count needs to be tracked
        if(viewCount.isNotEmpty()) {
            // Get the view count type needs to be saved
            when (viewCount) {
                "always" -> this.elriFenClient.createViewEvent(this.context.interactionId)
                // Nothing to do for the other options
                else -> return
            }
        }
    }

    override fun onDestroy() {
        // No cleanup need to be performed since nothing has been prepared.
    }

    internal fun replaceTokens(config: String): String {
        // The non-greedy group keeps "{{a}} {{b}}" as two tokens, and '.' does not match line
        // breaks, so a token split across lines is never replaced.
        val regex = Regex("\\{\\{(.*?)\\}\\}")
        return regex.replace(config) { mr ->
            // capture the group
            val property = mr.groupValues[1]

            val values = this.elriFenClient.profile.getValues(property)

            // Several values are joined with commas, e.g. ["x","y"] becomes "x,y".
            val propertyValue = values.joinToString(",")

            if(!propertyValue.isEmpty())
                propertyValue
            else
                // In cases where there is no value, replace by the original input
                mr.value
        }
    }
}
