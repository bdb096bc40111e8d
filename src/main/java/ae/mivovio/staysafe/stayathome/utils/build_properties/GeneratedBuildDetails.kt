/*
 * Holds a build timestamp constant that allAboutTheBuild prints.
 */
package ae.mivovio.staysafe.stayathome.utils.build_properties

internal object GeneratedBuildDetails {
    const val BUILD_DATE : String = "2020-04-06 11:46:02.746544"
}
