/*
 * Fills the client's profile with device, app, visit and origin properties each time the plugin
 * loads. init stores the client and context and uses ElriFenClient.DEVICE to choose between the
 * CTV_ and MOBILE_ key families. onLoad then runs setSystemInformation, setStatistics and
 * setOrigin in that order. Each step gathers values into maps and passes them to handleProperties,
 * which writes them to the profile as set, add or increment operations. setOrigin reads the app
 * ID, name-version and VISITS keys that the two earlier steps write, so reordering the steps
 * changes which values it sees.
 */
package com.elrifen.plugin

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import com.elrifen.ElriFenClient
import com.elrifen.ElriFenClient.Companion.DeviceType
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class GlobalListener : Plugin {

    private val LOG = Logger.getInstance("BC_LISTENER")

    /**
     * Measured in minutes and added to the last visit time in setStatistics. A click within 30
     * minutes of the previous one continues the current visit; a later click starts a new visit.
     */
    private val VISIT_EXPIRE_INTERVAL = 30

    /**
     * Suffix appended to a key to form its plural variant, for example MOBILE_APP_ID becomes
     * "mobile_app_ids". Plural keys receive values through addValues, while the singular keys are
     * overwritten through setValues.
     */
    private val ALL = "s"
    private val CURRENT_OSNAME = "currentosname"
    private val OSNAME = "osname"
    private val CURRENT_OSVERSION = "currentosversion"
    private val OSVERSION = "osversion"
    private val CURRENT_RESOLUTION = "currentresolution"
    private val CURRENT_SCREEN_WIDTH = "currentscreenwidth"
    private val CURRENT_SCREEN_HEIGHT = "currentscreenheight"
    private val RESOLUTION = "resolution"
    private val LANGUAGE = "language"
    private val VISITS = "visits"
    private val VISIT_CLICKS = "visitclicks"
    private val CLICK_COUNT = "clickcount"
    private val LAST_VISIT_DATE = "lastvisitdate"
    private val MOBILE_APP_ID = "mobile_app_id"
    private val MOBILE_APP_NAME = "mobile_app_name"
    private val MOBILE_APP_NAME_VERSION = "mobile_app_nameversion"
    private val MOBILE_APP_VENDOR = "mobile_app_vendor"
    private val MOBILE_APP_MODEL = "mobile_app_model"
    private val MOBILE_APP_DPI = "mobile_app_dpi"
    private val MOBILE_APP_AD_ID = "mobile_app_ad_id"
    private val MOBILE_APP_IDS = MOBILE_APP_ID + ALL
    private val MOBILE_APP_NAMES = MOBILE_APP_NAME + ALL
    private val MOBILE_APP_NAME_VERSIONS = MOBILE_APP_NAME_VERSION + ALL
    private val MOBILE_APP_VENDORS = MOBILE_APP_VENDOR + ALL
    private val MOBILE_APP_MODELS = MOBILE_APP_MODEL + ALL
    private val MOBILE_APP_DPIS = MOBILE_APP_DPI + ALL
    private val MOBILE_APP_AD_IDS = MOBILE_APP_AD_ID + ALL
    private val MOBILE_APP_TYPE = "mobile_app"
    private val CTV_APP_ID = "ctv_app_id"
    private val CTV_APP_NAME = "ctv_app_name"
    private val CTV_APP_NAME_VERSION = "ctv_app_nameversion"
    private val CTV_APP_VENDOR = "ctv_app_vendor"
    private val CTV_APP_MODEL = "ctv_app_model"
    private val CTV_APP_DPI = "ctv_app_dpi"
    private val CTV_APP_AD_ID = "ctv_app_ad_id"
    private val CTV_APP_IDS = CTV_APP_ID + ALL
    private val CTV_APP_NAMES = CTV_APP_NAME + ALL
    private val CTV_APP_NAME_VERSIONS = CTV_APP_NAME_VERSION + ALL
    private val CTV_APP_VENDORS = CTV_APP_VENDOR + ALL
    private val CTV_APP_MODELS = CTV_APP_MODEL + ALL
    private val CTV_APP_DPIS = CTV_APP_DPI + ALL
    private val CTV_APP_AD_IDS = CTV_APP_AD_ID + ALL
    private val CTV_APP_TYPE = "ctv_app"
    private val WEB_TYPE = "web"
    private val MOBILE_WEB_TYPE = "mobile_web"
    private val CONNECTION_TYPE = "connection"
    private val ORIGIN_TYPE = "origin_type"
    private val ORIGIN_SOURCE = "origin_source"
    private val ORIGIN_DETAIL = "origin_detail"
    private val DEVICETYPE = "devicetype"
    private val VISITEDSITES = "visitedsites"
    private val ENTRYPAGE = "entrypage"
    private val RECEIVED_FROM_SYSTEM = "received_from_system"
    private val RECEIVED_FROM_CONNECTION = "received_from_connection"

    private lateinit var elriFenClient: ElriFenClient
    private lateinit var context: InteractionContext
    /**
     * Chooses the CTV_ or MOBILE_ key family in every method and selects the ad-ID source in
     * getAdvertisingId. It is internal and mutable, so code outside init can change it.
     */
    internal var isCTV: Boolean = false

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        elriFenClient = client
        context = interactionContext
        // True only for the FIRE_TV and ANDROID_TV device types. Every other device type uses the
        // MOBILE_ keys.
        isCTV = ElriFenClient.DEVICE == DeviceType.FIRE_TV || ElriFenClient.DEVICE == DeviceType.ANDROID_TV
    }

    override fun onLoad() {
        try {
            // All three steps share one try block, so an exception in an earlier step skips the
            // later ones. For example, if setSystemInformation throws, neither statistics nor
            // origin are written.
            setSystemInformation()
            setStatistics()
            setOrigin()
        } catch (e: Exception) {
            LOG.error("Unable to set global properties", e)
        }

    }

    override fun onDestroy() {
        // Nothing to do
    }

    /**
     * Writes the OS, screen, language, app identity, ad ID, vendor, model and DPI to the profile.
     * Each value goes under a current key through setValues and under a history key through
     * addValues. Each group sits in its own try block, so a failure drops only that group and the
     * rest is still written.
     */
    private fun setSystemInformation() {
        val propertyValuesToSet = HashMap<String, List<String>>()
        val propertyValuesToAdd = HashMap<String, List<String>>()
        val androidContext = elriFenClient.context
        propertyValuesToSet[CURRENT_OSNAME] = listOf("Android")
        propertyValuesToAdd[OSNAME] = listOf("Android")
        val version = Build.VERSION.RELEASE
        propertyValuesToSet[CURRENT_OSVERSION] = listOf("Android $version")
        propertyValuesToAdd[OSVERSION] = listOf("Android $version")

        //try to get the service, it can throw an exception
        val service: Any? = try {
            // Resolves to null when there is no Android context or the lookup throws. In that case
            // the cast below fails and the resolution keys are skipped.
            androidContext?.getSystemService(Context.WINDOW_SERVICE)
        } catch (e: Exception) {
            null
        }

        //try to get the resolution
        try {
            // In Kotlin, casting a null service to WindowManager throws. That exception lands in
            // the empty catch, so the four resolution keys are skipped instead of being written
            // with bad values.
            val wm = service as WindowManager
            val display = wm.defaultDisplay

            val metrics = DisplayMetrics()
            display.getMetrics(metrics)

            //the actual resolution, including status bar and softkeys
            val realSize = Point()
            display.getRealSize(realSize)
            val width = realSize.x
            val height = realSize.y
            // Example: a 1080 by 2400 real size gives "1080x2400".
            val dimension = "" + width + "x" + height

            propertyValuesToSet[CURRENT_SCREEN_WIDTH] = listOf(width.toString())
            propertyValuesToSet[CURRENT_SCREEN_HEIGHT] = listOf(height.toString())
            propertyValuesToSet[CURRENT_RESOLUTION] = listOf(dimension)
            propertyValuesToAdd[RESOLUTION] = listOf(dimension)
        } catch (ignored: Exception) {
        }

        propertyValuesToSet[LANGUAGE] = listOf(Locale.getDefault().language)

        try {
            //try to get the application info
            val applicationInfo: ApplicationInfo? = androidContext?.applicationInfo

            //this property is set on configuration
            val appId = elriFenClient.configuration.appID
            if (isCTV) {
                propertyValuesToSet[CTV_APP_ID] = listOf(appId)
                propertyValuesToAdd[CTV_APP_IDS] = listOf(appId)
            } else {
                propertyValuesToSet[MOBILE_APP_ID] = listOf(appId)
                propertyValuesToAdd[MOBILE_APP_IDS] = listOf(appId)
            }

            var appName: String? = null
            //try to set the readable application name
            if (applicationInfo != null) {
                // The non-null assertion holds here because applicationInfo can only be non-null
                // when androidContext is non-null.
                val label = applicationInfo.loadLabel(androidContext!!.packageManager)
                if (label != null) {
                    appName = label.toString()
                }
                if (appName == null) {
                    appName = applicationInfo.name
                }
            }
            // The name falls back from the package label to applicationInfo.name and then to the
            // configured appId, so a name is always written.
            if (appName == null) {
                appName = appId
            }
            if (isCTV) {
                propertyValuesToSet[CTV_APP_NAME] = listOf(appName)
                propertyValuesToAdd[CTV_APP_NAMES] = listOf(appName)
            } else {
                propertyValuesToSet[MOBILE_APP_NAME] = listOf(appName)
                propertyValuesToAdd[MOBILE_APP_NAMES] = listOf(appName)
            }

            //app version
            val packageInfo = androidContext?.let { it.packageManager?.getPackageInfo(it.packageName, 0) }
            var versionName: String? = packageInfo?.versionName

            //if you cannot find the app version information check the version code
            if (versionName == null) {
                versionName = packageInfo?.versionCode.toString()
            }

            //finally set the app version information
            val versionInfo = "$appName $versionName"

            if (isCTV) {
                propertyValuesToSet[CTV_APP_NAME_VERSION] = listOf(versionInfo)
                propertyValuesToAdd[CTV_APP_NAME_VERSIONS] = listOf(versionInfo)
            } else {
                propertyValuesToSet[MOBILE_APP_NAME_VERSION] = listOf(versionInfo)
                propertyValuesToAdd[MOBILE_APP_NAME_VERSIONS] = listOf(versionInfo)
            }

            // A null result means no ad ID could be read. Both ad-ID keys are then left untouched
            // rather than cleared.
            val adId = getAdvertisingId(androidContext)
            if (isCTV) {
                if (adId != null) {
                    propertyValuesToSet[CTV_APP_AD_ID] = listOf(adId)
                    propertyValuesToAdd[CTV_APP_AD_IDS] = listOf(adId)
                }
            } else {
                if (adId != null) {
                    propertyValuesToSet[MOBILE_APP_AD_ID] = listOf(adId)
                    propertyValuesToAdd[MOBILE_APP_AD_IDS] = listOf(adId)
                }
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        } catch (ignored: NullPointerException) {
        }

        val vendor = Build.MANUFACTURER
        val model = Build.MODEL
        if (isCTV) {
            propertyValuesToSet[CTV_APP_VENDOR] = listOf(vendor)
            propertyValuesToSet[CTV_APP_MODEL] = listOf(model)
            propertyValuesToAdd[CTV_APP_VENDORS] = listOf(vendor)
            propertyValuesToAdd[CTV_APP_MODELS] = listOf(model)
        } else {
            propertyValuesToSet[MOBILE_APP_VENDOR] = listOf(vendor)
            propertyValuesToSet[MOBILE_APP_MODEL] = listOf(model)
            propertyValuesToAdd[MOBILE_APP_VENDORS] = listOf(vendor)
            propertyValuesToAdd[MOBILE_APP_MODELS] = listOf(model)
        }

        // A Resources object that gives access to the application's resources.
        val resources = try {
            androidContext?.resources
        } catch (npe: NullPointerException) {
            // Writes everything collected so far before returning early, so the OS, screen, app
            // and vendor values are not lost when only the DPI cannot be read.
            handleProperties(propertyValuesToAdd, propertyValuesToSet)
            return
        }

        val dpiStr = try {
            // Information for device pixel density
            val dpi = resources?.displayMetrics?.densityDpi
            dpi.toString()
        } catch (npe: NullPointerException) {
            handleProperties(propertyValuesToAdd, propertyValuesToSet)
            return
        }

        try {
            if (isCTV) {
                propertyValuesToSet[CTV_APP_DPI] = listOf(dpiStr)
                propertyValuesToAdd[CTV_APP_DPIS] = listOf(dpiStr)
            } else {
                propertyValuesToSet[MOBILE_APP_DPI] = listOf(dpiStr)
                propertyValuesToAdd[MOBILE_APP_DPIS] = listOf(dpiStr)
            }
        } catch (npe: NullPointerException) {
        }

        handleProperties(propertyValuesToAdd, propertyValuesToSet)
    }

    /**
     * Tracks clicks and visits. CLICK_COUNT is incremented on every load. A new visit resets
     * VISIT_CLICKS to "1" and increments VISITS; otherwise VISIT_CLICKS is incremented.
     * LAST_VISIT_DATE is then set to the current time in milliseconds.
     */
    private fun setStatistics() {
        val propertyValuesToSet = HashMap<String, List<String>>()
        // Stays empty and exists only because handleProperties takes an add map.
        val propertyValuesToAdd: Map<String, List<String>> = HashMap()
        val propertyValueToIncrement = HashMap<String, Int>()
        val lastVisitDate = elriFenClient.profile.getValue(LAST_VISIT_DATE)
        val incomingNumberOfVisits = getLong(elriFenClient.profile.getValue(VISITS))


        // A missing or non-numeric date parses to 0. The limit then falls 30 minutes after the
        // 1970 epoch, so the check below always starts a new visit.
        val lastVisitTime = getLong(lastVisitDate)

        propertyValueToIncrement[CLICK_COUNT] = 1

        val date = Date(lastVisitTime)
        val time = Calendar.getInstance()
        time.time = date
        //put 30 minutes to the last date visit
        time.add(Calendar.MINUTE, VISIT_EXPIRE_INTERVAL)

        val now = Calendar.getInstance()
        //if now is after the limit
        if (now.after(time) || incomingNumberOfVisits == 0L) {
            propertyValuesToSet[VISIT_CLICKS] = listOf("1")
            propertyValueToIncrement[VISITS] = 1
        } else {
            //visit remains
            propertyValueToIncrement[VISIT_CLICKS] = 1
        }
        propertyValuesToSet[LAST_VISIT_DATE] = listOf(now.timeInMillis.toString())
        handleProperties(propertyValuesToAdd, propertyValuesToSet, propertyValueToIncrement)
    }

    /**
     * Decides which origin to store. If every origin key holds at most one value, existing values
     * are kept, and a classification is only derived when all three are empty. If any origin key
     * holds several values, they are collapsed to single values.
     */
    private fun setOrigin() {
        val originTypes = elriFenClient.profile.getValues(ORIGIN_TYPE)
        val originSources = elriFenClient.profile.getValues(ORIGIN_SOURCE)
        val originDetails = elriFenClient.profile.getValues(ORIGIN_DETAIL)
        //if none of the origin-parameters has more than one value
        if (originTypes.size < 2 && originSources.size < 2 && originDetails.size < 2) {
            //if all origin-parameters are empty then check first, second and third party
            if (originTypes.isEmpty() && originSources.isEmpty() && originDetails.isEmpty()) {

                // VISITS has already been incremented by setStatistics in this load, so a first
                // visit reads as 1 here.
                val numberOfVisits = getLong(elriFenClient.profile.getValue(VISITS))
                val type = elriFenClient.profile.getValue(DEVICETYPE)
                val visitedSites = elriFenClient.profile.getValues(VISITEDSITES)
                val entryPage = elriFenClient.profile.getValues(ENTRYPAGE)
                val appIDs = if (isCTV) elriFenClient.profile.getValues(
                        CTV_APP_ID) else elriFenClient.profile.getValues(MOBILE_APP_ID)
                val appNameVersions = if (isCTV) elriFenClient.profile.getValues(CTV_APP_NAME_VERSION) else elriFenClient.profile.getValues(MOBILE_APP_NAME_VERSION)
                val systemSource = elriFenClient.profile.getValues(RECEIVED_FROM_SYSTEM)
                val systemDetail = elriFenClient.profile.getValues(RECEIVED_FROM_CONNECTION)

                //first party
                if (visitedSites.isEmpty() && systemSource.isEmpty()) {
                    val origin = if (isCTV) CTV_APP_TYPE else MOBILE_APP_TYPE
                    setOriginProperties(origin, appIDs, appNameVersions)
                } else if (systemSource.isNotEmpty() && visitedSites.isEmpty() && numberOfVisits <= 1) {
                    //second party
                    setOriginProperties(CONNECTION_TYPE, systemSource, systemDetail)
                } else if (visitedSites.isNotEmpty() && systemSource.isEmpty() && numberOfVisits <= 1) {
                    //third party
                    val origin = if ("PC" == type) WEB_TYPE else MOBILE_WEB_TYPE
                    setOriginProperties(origin, visitedSites, entryPage)
                }

            }
            return
        }

        //reduce the origin-parameters to at most one value each
        val origin = if (originTypes.size == 1) originTypes.first() else ""
        val source = if (originSources.size == 1) originSources else listOf("")
        val detail = if (originDetails.size == 1) originDetails else listOf("")
        setOriginProperties(origin, source, detail)

    }

    /**
     * ORIGIN_TYPE is always written. Source and detail are written only when they hold exactly one
     * value, so an empty or multi-value collection leaves the stored value unchanged.
     */
    private fun setOriginProperties(type: String, source: Collection<String>, detail: Collection<String>) {
        val propertyValuesToSet = HashMap<String, Collection<String>>()
        val propertyValueToAdd: Map<String, Collection<String>> = HashMap()
        propertyValuesToSet[ORIGIN_TYPE] = listOf(type)
        if (source.size == 1) {
            propertyValuesToSet[ORIGIN_SOURCE] = source
        }
        if (detail.size == 1) {
            propertyValuesToSet[ORIGIN_DETAIL] = detail
        }
        handleProperties(propertyValueToAdd, propertyValuesToSet)
    }

    /**
     * Applies set operations first, then add operations, then increments. In setStatistics a key
     * appears either in the set map or in the increment map, never in both.
     */
    private fun handleProperties(propertyValuesToAdd: Map<String, Collection<String>>, propertyValuesToSet: Map<String, Collection<String>>, propertyValueToIncrement: Map<String, Int>? = null) {
        for ((key, value) in propertyValuesToSet) {
            elriFenClient.profile.setValues(key, value)
        }
        for ((key, value) in propertyValuesToAdd) {
            elriFenClient.profile.addValues(key, value)
        }
        if (propertyValueToIncrement != null) {
            for ((key, value) in propertyValueToIncrement) {
                elriFenClient.profile.incrementValue(key, value)
            }
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input. Example: "1700" gives 1700, and "abc" gives
     * 0. Callers treat 0 as "no previous value".
     */
    private fun getLong(property: String?): Long {
        if (property != null && property.isNotEmpty()) {
            try {
                return java.lang.Long.parseLong(property)
            } catch (e: NumberFormatException) {
                //do nothing
            }

        }
        return 0
    }

    /**
     * Includes every key that setStatistics and setOrigin read from the profile, along with the
     * app-related keys and the origin type names.
     */
    override fun getPreloadProperties(): List<String> {
        return listOf(CLICK_COUNT, VISITS, VISIT_CLICKS, LAST_VISIT_DATE, VISITEDSITES, ENTRYPAGE, RESOLUTION, DEVICETYPE, ORIGIN_TYPE, ORIGIN_SOURCE, ORIGIN_DETAIL, RECEIVED_FROM_SYSTEM, RECEIVED_FROM_CONNECTION,
                MOBILE_APP_ID, MOBILE_APP_NAME, MOBILE_APP_NAME_VERSION, MOBILE_APP_VENDOR, MOBILE_APP_MODEL, MOBILE_APP_DPI, MOBILE_APP_AD_ID, MOBILE_APP_IDS, MOBILE_APP_NAMES, MOBILE_APP_NAME_VERSIONS,
                MOBILE_APP_VENDORS, MOBILE_APP_MODELS, MOBILE_APP_DPIS, MOBILE_APP_AD_IDS, MOBILE_APP_TYPE,
                CTV_APP_ID, CTV_APP_NAME, CTV_APP_NAME_VERSION, CTV_APP_VENDOR, CTV_APP_MODEL, CTV_APP_DPI, CTV_APP_AD_ID, CTV_APP_IDS, CTV_APP_NAMES, CTV_APP_NAME_VERSIONS,
                CTV_APP_VENDORS, CTV_APP_MODELS, CTV_APP_DPIS, CTV_APP_AD_IDS, CTV_APP_TYPE,
                WEB_TYPE, MOBILE_WEB_TYPE, CONNECTION_TYPE)
    }

    /**
     * The source depends on the device. FIRE_TV reads the secure setting "advertising_id";
     * ANDROID_TV and non-CTV devices use AdvertisingIdClient; a CTV flag with any other device
     * type returns null.
     */
    internal fun getAdvertisingId(context: Context?): String? {
        if (context == null) {
            return null
        }

        return try {
            when {
                (isCTV && ElriFenClient.DEVICE == DeviceType.FIRE_TV) -> Settings.Secure.getString(context.contentResolver, "advertising_id")
                (isCTV && ElriFenClient.DEVICE == DeviceType.ANDROID_TV) -> AdvertisingIdClient.getAdvertisingIdInfo(context).id
                (!isCTV) -> {
                    val adInfo: AdvertisingIdClient.Info? = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    adInfo?.id
                }
                else -> null
            }
        } catch (e: Settings.SettingNotFoundException) {
            LOG.warn("Unable to retrieve Google Advertising Id. Error: ${e.message}")
            null
        } catch (e: NoClassDefFoundError) {
            LOG.warn("Unable to retrieve Google Advertising Id. Error: ${e.message}")
            null
        } catch (e: Exception) {
            // The general catch also absorbs the IllegalStateException that AdvertisingIdClient
            // throws when called on the main thread. Every failure is logged and becomes null.
            LOG.warn("Unable to retrieve Google Advertising Id. Error: ${e.message}")
            null
        }
    }
}
