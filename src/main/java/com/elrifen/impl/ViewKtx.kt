/*
 * Turns a '#name' selector into a view in an activity by reading the generated R.id class through
 * reflection. getView tries the activity's package and then, if it differs, the application's
 * package, and returns the first view found. getViewFromPackageResourcesById matches field names
 * ignoring case and passes the field's int value to findViewById.
 */
package com.elrifen.impl

import android.app.Activity
import android.view.View
import com.elrifen.impl.configuration.Logger
import java.lang.reflect.Field

/**
 * Finds the view whose resource id name matches the selector (e.g. "#my_view").
 */
fun getView(activity: Activity?, selector: String?): View? {
    val LOG = Logger.getInstance("BC_INTERACTIONCONTEXT")
    if (selector == null || !selector.startsWith("#")) {
        return null
    }
    if (activity?.application != null) {
        // Example: "# my_view " becomes "my_view" after the hash is dropped and the spaces are
        // trimmed.
        val idName = selector.substring(1).trim { it <= ' ' }
        val activityPackageName = activity.packageName
        val applicationPackageName = activity.application.packageName
        val packageNames = mutableListOf(activityPackageName)
        // Packages that differ only in case are searched once.
        if (!activityPackageName.equals(applicationPackageName, true)) {
            packageNames.add(applicationPackageName)
        }
        for (pkg in packageNames) {
            val viewResult = getViewFromPackageResourcesById(pkg, idName, activity)
            if (viewResult != null) {
                LOG.info("Found view with id '$idName' in the resource file from package ' $pkg'")
                return viewResult
            }
        }
        LOG.info("Unable to get the component with id '$idName' on this activity.")
    }
    return null
}

private fun getViewFromPackageResourcesById(packageName: String, id: String, activity: Activity): View? {
    val idField: Field
    val rIdClass: Class<*>
    // Any exception, such as a missing R class, ends the search for this package with null.
    try {
        rIdClass = Class.forName("$packageName.R\$id")
        val fields = rIdClass.declaredFields
        for (field in fields) {
            // The first matching field is used, even if findViewById then returns null for it.
            if (field.name.equals(id, ignoreCase = true)) {
                idField = field
                val identifier = idField.getInt(null)
                return activity.findViewById(identifier)
            }
        }
    } catch (e: Exception) {
    }
    return null
}
