package com.elrifen.impl.connection

import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the REST commands that can be sent to the ElriFen server.
 *
 * Each command describes the method, parameters and path of a REST request.
 *
 */
object RESTConnectorCommands {


    /**
     * getQueryParameters can convert the params Map into a string map, except for the request object
     * @args params, the requestParameters
     */
    private fun getQueryParameters(params: Map<String, Any>): Map<String, String> {
        val result = HashMap<String, String>()
        for (param in params) {
            val value = param.value
            val name = param.key
            // The "request" entry is left out here because getPostData sends it as the body. Every
            // other value becomes its toString() text.
            if (name != "request") {
                result[name] = value.toString()
            }
        }
        return result
    }


    /**
     * getPostData can convert the params Map request object to a JSONArray
     * @args params, the requestParameters
     */
    private fun getPostData(params: Map<String, Any>): String {
        val value = params["request"]
        val jsonArray = JSONArray()
        // Only an ArrayList under "request" is serialized. A missing or differently typed value
        // gives the body "[]".
        if (value is ArrayList<*>) {
            for (o in value) {
                // LinkedHashMap elements become JSON objects. Any other element is put into the
                // array unchanged.
                if (o is LinkedHashMap<*, *>) {
                    jsonArray.put(JSONObject(o))
                } else {
                    jsonArray.put(o)
                }
            }
        }
        return jsonArray.toString()
    }


    /**
     * getRecommendationsCommand
     *
     * Creates a POST request for recommendations.
     *
     * @return [RESTRequestCommand] object including recommendation post data
     *
     */
    fun getRecommendationsCommand(requestParameters: Map<String, Any>): RESTRequestCommand {
        val queryParameters = getQueryParameters(requestParameters)
        val postData = getPostData(requestParameters)
        return RESTRequestCommand(method = "POST", queryParameters = queryParameters, postBody = postData, path = "recommendations")
    }


    /**
     *
     * createRecommendationEventCommand
     *
     * Creates a GET request for recommendation statistics.
     *
     * @return [RESTRequestCommand] object including the event query parameters
     *
     */
    fun createRecommendationEventCommand(requestParameters: Map<String, Any>): RESTRequestCommand {
        val queryParameters = getQueryParameters(requestParameters)
        return RESTRequestCommand(method = "GET", queryParameters = queryParameters, path = "recommendations", subPath = "stats")
    }


    /**
     * getEventsCommand, returns RESTRequestCommand
     */
    fun getEventsCommand(requestParameters: Map<String, Any>): RESTRequestCommand {
        // interactionTypeId stays in the query parameters as well as going into the path.
        val queryParameters = getQueryParameters(requestParameters)
        // A missing key gives the text "null" here, so the path becomes "custom/frontend/null".
        val interactionTypeId = requestParameters["interactionTypeId"].toString()
        val path = "custom/frontend/$interactionTypeId"
        return RESTRequestCommand(method = "GET", queryParameters = queryParameters, path = path, subPath = "events")
    }
}
