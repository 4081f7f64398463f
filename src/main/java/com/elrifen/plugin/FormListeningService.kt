/*
 * Turns rules into field listeners and event registrations, then writes the values it receives
 * into profile properties. applyRules sorts rules by action type: "onchange" rules attach widget
 * listeners that publish UpdateValuesEvents, while "clickselection" and "formselection" rules
 * register for click and form-submit events; subscribeListeners runs after all rules are handled.
 * handleEvent receives the events and caches each update's values by selector in enteredValues.
 * For every rule returned for an event, it then reads the values, maps them through the rule's
 * converter and writes them with the rule's addset strategy. A later click on the same field uses
 * the cached values before reading the widget.
 */
package com.elrifen.plugin

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import com.elrifen.ElriFenClient
import com.elrifen.impl.configuration.Logger
import com.elrifen.plugin.events.ClickEvent
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.FormSubmitEvent
import com.elrifen.plugin.events.UpdateValuesEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * Can be used to read and process actions from Form based rules
 */
class FormListeningService(elriFenClient: ElriFenClient, uuid: String) : EventServiceBase(elriFenClient, uuid) {
    private val LOG = Logger.getInstance("BC_FORM_LISTENER_SERVICE")

    // Values published for form fields are kept here and used first when a click event occurs.
    private val enteredValues : MutableMap<String, List<String>> = HashMap()

    /**
     * Acts only when the action's selector matches the clicked selector. Values come, in this
     * order, from the cached update values for the form field, from the widget's state by type,
     * and finally from the event's context list.
     */
    private fun handleClickEvent(rule: JSONObject, event: ClickEvent) {
        val action: JSONObject = rule.getJSONObject("action")

        if (action.getString("selector") == event.selector) {
            val uiElement: View? = elriFenClient.getView(getSelector(rule))
            // When the form field's view cannot be found, nothing is assigned, not even from the
            // event context.
            if (uiElement == null) return
            val values = arrayListOf<String>()

            if (enteredValues[getSelector(rule)] != null) {
                values.addAll(enteredValues[getSelector(rule)]!!)
            } else if (uiElement is Spinner) {
                values.add(uiElement.getSelectedItem() as String)
            } else if (uiElement is RadioGroup) {
                val radioButtonId = uiElement.getCheckedRadioButtonId()
                // With no option checked there is no button, and the event context is used.
                val rb = elriFenClient.activity?.findViewById<View>(radioButtonId) as RadioButton?
                if (rb != null) values.add(rb.getText().toString())
            } else if (uiElement is CheckBox) {
                if (uiElement.isChecked()) {
                    values.add(uiElement.getText().toString())
                }
            } else if (uiElement is RadioButton) {
                if (uiElement.isChecked()) {
                    values.add(uiElement.getText().toString())
                }
            } else if (uiElement is ToggleButton) {
                // A ToggleButton always yields "true" or "false", so for it the context list is
                // never used.
                val selection = uiElement.isChecked()
                values.add(selection.toString())
            } else if (uiElement is TextView) {
                val selection = uiElement.text.toString()
                if (selection.isNotEmpty()) values.add(selection)
            }
            // An unchecked CheckBox or RadioButton or an empty TextView yields no values, which is
            // when the event's context list is used instead.
            if (!values.isEmpty()) assignValues(rule, convertValues(rule, values))
            else if (!event.contextList.isEmpty()) assignValues(rule, convertValues(rule, event.contextList))
        }
    }

    /**
     * Update events are matched against the rule's form field selector, not its action selector.
     */
    private fun handleUpdateValues(rule: JSONObject, event: UpdateValuesEvent) {
        if (getSelector(rule) == event.selector) {
            val values = convertValues(rule, event.values)
            assignValues(rule, values)
        }
    }

    /**
     * The addset label is mapped to a Strategy; an unknown label is logged and nothing is written.
     */
    private fun assignValues(rule: JSONObject, values: List<String>) {
        val profileProperty = rule.getString("profileProperty")
        val strategyString = rule.getString("addset")
        val strategy: Strategy? = Strategy.valueOfLabel(strategyString)
        if (strategy == null) {
            val errorMsg =
                String.format("Couldn't find enum constant for label %s", strategyString)
            LOG.error(errorMsg)
            return
        }
        when (strategy) {
            Strategy.ADD -> {
                LOG.info("Add values $values to $profileProperty")
                elriFenClient.profile.addValues(profileProperty, values)
            }

            Strategy.SET -> {
                LOG.info("Set $values to $profileProperty")
                elriFenClient.profile.setValues(profileProperty, values)
            }

            Strategy.SET_IF_EMPTY -> {
                val value: String? = elriFenClient.profile.getValue(profileProperty)
                // SET_IF_EMPTY writes only when the stored value is null or an empty string.
                if (value == null || value.length == 0) elriFenClient.profile.setValues(profileProperty, values)
            }
        }
    }

    /**
     * The UpdateValuesEvent registration happens before the view lookup, so the rule still
     * receives update events when the view is missing.
     */
    private fun handleFormRule(rule: JSONObject) {
        val selector = getSelector(rule)
        val uiElement: View? = elriFenClient.getView(selector)
        registerEvent(rule, UpdateValuesEvent::class.java.getName())
        if (uiElement == null) return
        if (uiElement is TextView) {
            val strategy: String = rule.getString("addset")
            // Text fields publish changes only for rules whose strategy is "set"; other text rules
            // rely on the registered update events alone.
            if ("set" == strategy) {
                uiElement.addTextChangedListener(object : TextWatcher {
                    // Holds the latest text seen in onTextChanged; afterTextChanged publishes it
                    // after every edit, so each keystroke sends one update.
                    private var myValue: String = ""

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        myValue = s.toString()
                    }

                    override fun afterTextChanged(s: Editable) {
                        elriFenClient.eventManager.publishUpdateValuesEvent(selector, mutableListOf<String>(myValue))
                    }
                })
            }
        } else if (uiElement is Spinner) {
            // The existing listener is kept and called after publishing, so the app's own
            // selection handling continues to run.
            val prevListener: AdapterView.OnItemSelectedListener? = uiElement.onItemSelectedListener
            val customListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    val selectedValue = uiElement.selectedItem as String
                    elriFenClient.eventManager.publishUpdateValuesEvent(selector, listOf(selectedValue))
                    prevListener?.onItemSelected(parent, view, position, id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // When nothing is selected, a single empty string is published, so a "set"
                    // rule stores [""].
                    elriFenClient.eventManager.publishUpdateValuesEvent(selector, listOf(""))
                    prevListener?.onNothingSelected(parent)
                }
            }
            uiElement.onItemSelectedListener = customListener
        }
    }

    private fun getSelector(rule: JSONObject): String {
        return rule.getJSONObject("formfield").getString("selector")
    }

    /**
     * The first mapping whose original equals the value wins, and unmatched values pass through.
     * Example: with mappings [{"original":"NY","converted":"New York"}], "NY" becomes "New York"
     * and "LA" stays "LA".
     */
    private fun getConvertedValue(value: String, mappings: JSONArray): String {
        for (i in 0 until mappings.length()) {
            val mapping: JSONObject = mappings[i] as JSONObject
            if (mapping.has("original") && mapping.has("converted") && mapping.getString("original") == value) {
                return mapping.getString("converted")
            }
        }
        return value
    }

    override fun handleEvent(event: Event) {
        try {
            if (event is UpdateValuesEvent) {
                // The update is cached before the rules run, so a later click on the same field
                // reads these values.
                enteredValues.put(event.selector, event.values)
            }
            for (rule in getRules(event)) {
                if (event is UpdateValuesEvent) {
                    handleUpdateValues(rule, event)
                } else if (event is FormSubmitEvent || event is ClickEvent) {
                    handleClickEvent(rule, event as ClickEvent)
                }
            }
        } catch (e: JSONException) {
            // A JSON error in one rule is logged and stops processing of the remaining rules for
            // this event.
            LOG.error("Failed to parse JSON : " + e.message)
        }
    }

    fun applyRules(rules: JSONArray) {
        for (i in 0 until rules.length()) {
            val rule = rules.get(i) as JSONObject

            LOG.info("Handling rule: $rule")

            // A rule without profileProperty throws here before the other checks, which ends the
            // loop for all later rules.
            val profileProperty: String = rule.getString("profileProperty")
            if (!rule.has("formfield")) {
                LOG.info("No formfield defined: ignoring this rule")
            } else if (!rule.has("action")) {
                LOG.info("No action defined: ignoring this rule")
            } else if (profileProperty.isEmpty()) {
                LOG.info("No profile property defined: ignoring this rule")
            } else {
                val type: String = rule.getJSONObject("action").getString("type")
                // Action types other than the three below are skipped without a log entry.
                when (type) {
                    "onchange" -> {
                        handleFormRule(rule)
                    }

                    "clickselection" -> {
                        registerEvent(rule, ClickEvent::class.java.getName())
                    }

                    "formselection" -> {
                        registerEvent(rule, FormSubmitEvent::class.java.getName())
                    }
                }
            }
        }
        // Runs once, after every rule has registered its events.
        subscribeListeners()
    }

    /**
     * Needs a converter holding a mappings array, otherwise getJSONObject throws; with an empty
     * mappings array the input list is returned unchanged.
     */
    fun convertValues(rule: JSONObject, values: List<String>) : List<String> {
        val converter : JSONObject = rule.getJSONObject("converter")
        val mappings  : JSONArray = converter.getJSONArray("mappings")
        if (mappings.length() > 0) {
            val newValues : MutableList<String> = arrayListOf<String>()
            for (value in values) {
                newValues.add(getConvertedValue(value, mappings))
            }
            return newValues
        }
        return values
    }
}
