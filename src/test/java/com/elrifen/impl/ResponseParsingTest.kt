/*
 * Checks how ElriFenResponseParser turns a JSON array of responses into the parts of each
 * response, and how InteractionContextImpl chooses one locale's parameters. The first test runs a
 * single literal through getResponses and reads every accessor of the first response. The second
 * builds interactions directly and traces the locale fallback case by case.
 */
package com.elrifen.impl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseParsingTest {

    @Test
    fun responsesAreReadIntoTheirParts() {
        // The interactions array mixes an object with the bare string "none", and properties mixes
        // a list value with a map value, so the assertions below show which entries each accessor
        // keeps.
        val json = """[
            {"id": "1", "result": {
                "status": "ok",
                "interactions": [
                    {"id": "31", "pluginClass": "Toaster", "positionName": "bottom", "defaultLocale": "en_US",
                     "parameters": [{"locale": "en_US", "parameter": [{"id": "content", "value": ["<p>Hi</p>"]}]}]},
                    "none"
                ],
                "segments": [{"id": "known", "name": "Known by name", "size": {}}],
                "connections": [{"id": "c1", "parameters": [{"parameter": [{"id": "key", "value": ["k1", "k2"]}]}]}],
                "properties": {"colour": ["red", "blue"], "favourite_colour": {"red": "Red"}}
            }},
            {"id": "2", "result": {}}
        ]"""
        val (first, second) = ElriFenResponseParser.getResponses(json)
        // The scalar id stays as given, while the object under result shows up as the string none;
        // its scalar status is reached through nestedMap instead.
        assertEquals(mapOf("id" to "1", "result" to "none"), first.singleMap)
        // single() would fail if the "none" string were read as a second interaction.
        val interaction = first.interactions.single()
        assertEquals(listOf("31", "Toaster", "bottom", "en_US"), listOf(interaction.id, interaction.pluginClass, interaction.positionName, interaction.defaultLocale))
        assertEquals(mapOf("en_US" to mapOf("content" to listOf("<p>Hi</p>"))), interaction.parameters)
        assertEquals(listOf("known" to "Known by name"), first.segments.map { it.id to it.name })
        val connection = first.connections.single()
        assertEquals("c1" to mapOf("key" to listOf("k1", "k2")), connection.id to connection.parameters)
        // Only the list-valued property stays here; the map-valued favourite_colour is returned by
        // getLabels instead.
        assertEquals(mapOf("colour" to listOf("red", "blue")), first.properties)
        assertEquals(mapOf("favourite_colour" to mapOf("red" to "Red")), first.getLabels())
        assertEquals(mapOf("status" to "ok"), first.nestedMap["result"])
        assertEquals("2", second.singleMap["id"])

        // A lone object instead of an array yields no responses.
        assertTrue(ElriFenResponseParser.getResponses("""{"id": "1"}""").isEmpty())
    }

    @Test
    fun parametersFallBackFromTheLocaleToTheDefaultToTheFirst() {
        val english = mapOf("content" to listOf("Welcome"))
        val dutch = mapOf("content" to listOf("Welkom"))
        fun parameters(defaultLocale: String?, all: Map<String, Map<String, List<String>>>, locale: String) =
            InteractionContextImpl(Interaction("31", "", "", "Toaster", "", "", "", "", "", defaultLocale, all), emptyList(), null, locale).parameters

        val both = mapOf("nl_NL" to dutch, "en_US" to english)
        // Trace: the requested nl_NL exists and wins. For fr_FR, and also for the blank " ", the
        // en_US default is used. With no default, or with a default that is absent, the first
        // entry is used. An empty locale with no default gives an empty map, and so does an empty
        // locale map.
        assertEquals(dutch, parameters("en_US", both, "nl_NL"))
        assertEquals(english, parameters("en_US", both, "fr_FR"))
        assertEquals(english, parameters("en_US", both, " "))
        assertEquals(dutch, parameters(null, both, "fr_FR"))
        assertEquals(dutch, parameters("de_DE", mapOf("nl_NL" to dutch), "fr_FR"))
        assertEquals(emptyMap<String, List<String>>(), parameters(null, both, ""))
        assertEquals(emptyMap<String, List<String>>(), parameters("en_US", emptyMap(), "en_US"))
    }
}
