/*
 * Collects version and device information for display and debug checks. initWith caches the app's
 * PackageInfo, and name, number, allAboutTheBuild and isDebugVersion all read that cached copy.
 * Before initWith runs, or if the lookup failed, they see an empty PackageInfo, so number returns
 * 0. allAboutThePlatform and shortPlatformName read android.os.Build directly and need no setup.
 */
package ae.mivovio.staysafe.stayathome.utils.build_properties

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

object BuildDetails {

    private const val INVALID_PACKAGE_NUMBER = -1

    private var packageInfo: PackageInfo = PackageInfo()

    /** Initialize the app util */
    fun initWith(context: Context) {
        packageInfo = getPackageInfo(context)
    }

    private fun getPackageInfo(context: Context): PackageInfo {
        // Any lookup failure is swallowed and replaced by an empty PackageInfo, so initWith never
        // throws.
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (ex: Exception) {
            PackageInfo()
        }
    }

    fun isNonWhiteLabel(ctx : Context) = ctx.packageName.toLowerCase().contains("snap")

    fun allAboutTheBuild(separator : String = "\n") = listOf(
        "Version: ${name()}",
        "Build ${GeneratedBuildDetails.BUILD_DATE}",
        "Number: ${number()}",
        "IsDebug: ${isDebugVersion()}").joinToString(separator)

    fun allAboutThePlatform() : String {
        // Reflects over every declared field of Build; for static fields the object passed to get
        // is ignored. Fields that cannot be read are dropped by mapNotNull.
        val listOfProperties = Build::class.java.declaredFields.mapNotNull { field ->
            try {
                val value = field.get(Build::class.java)
                // Handle arrays
                val text = if (value is Array<*>) {
                    // Array fields such as the supported ABIs print as "[a, b]" instead of an
                    // identity hash.
                    value.contentToString()
                } else {
                    value?.toString() ?: "- Nothing -"
                }
                "${field.name}: $text"
            } catch  (ex : IllegalAccessException) { null } catch (ex: IllegalArgumentException) { null }
        }
        return listOfProperties.joinToString("\n")
    }

    /**
     * With separator "/", this yields "BRAND/DEVICE/MODEL" in that fixed order.
     */
    fun shortPlatformName(separator: String) =
            arrayOf(
                Build.BRAND,
                Build.DEVICE,
                Build.MODEL).joinToString(separator)

    fun name()  : String =
        try {
            with(packageInfo) {
                versionName
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            "0.0.0"
        }

    fun number() : Int =
        try {
            packageInfo.run {
                    // getLongVersionCode packs versionCodeMajor into the high 32 bits, and toInt
                    // keeps only the low 32 bits, i.e. the plain versionCode.
                    PackageInfoCompat.getLongVersionCode(this).toInt()
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            INVALID_PACKAGE_NUMBER
        }

    fun isDebugVersion() = try {
        (ConfigurationStore.isValid && PermissionProfileResolver().isDebugPermission()) || name().matches(
            Regex("^0\\.[0-9]+\\.[0-9]+\$"))
    } catch (ex : Exception) {
        false
    }

}
