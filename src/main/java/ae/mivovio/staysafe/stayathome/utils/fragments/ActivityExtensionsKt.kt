/*
 * Gives any Activity its support FragmentManager. The activity must be an AppCompatActivity, or
 * the cast throws ClassCastException.
 */
@file:JvmName("ActivityExtensionsKt")

package ae.mivovio.staysafe.stayathome.utils.fragments

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

val Activity.fragManager: FragmentManager get() = (this as AppCompatActivity).supportFragmentManager
