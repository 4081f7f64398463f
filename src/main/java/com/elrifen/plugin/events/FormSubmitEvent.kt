/*
 * A click event for a form submission, built from a selector and a context list.
 */
package com.elrifen.plugin.events

class FormSubmitEvent(selector: String, context: List<String>) : ClickEvent(selector, context)
