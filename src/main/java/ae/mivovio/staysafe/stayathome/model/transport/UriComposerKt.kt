/*
 * Extension functions that add the stored user id or org id to any Uri.Builder as a query
 * parameter. A missing id is written as the text "null".
 */
@file:JvmName("UriComposerKt")

package ae.mivovio.staysafe.stayathome.model.transport

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore

import android.net.Uri

fun Uri.Builder.appendUserIdQuery(key: String = "UserId"): Uri.Builder {
    return appendQueryParameter(key, ConfigurationStore.instance.userId.toString())
}

fun Uri.Builder.appendOrgIdQuery(key: String = "OrgId"): Uri.Builder {
    return appendQueryParameter(key, ConfigurationStore.instance.orgId.toString())
}
