/*
 * Requests Android runtime permissions for an Activity. requestMultiplyPermissions splits the
 * permissions that are not granted into two lists, depending on whether the system says a
 * rationale should be shown. It requests the permissions without a rationale straight away, and
 * only when there are none does it show an OK/Cancel dialog before requesting the rest.
 * requestPermission handles a single permission, using a fixed request code from
 * getCallBackRequestCode. In both cases the outcome arrives through the Activity's own permission
 * result callback under the request code that was used.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.brinorel.mdeivy.wsrbe.YQConstants

class RTPermissionManager : YQConstants {
    private var mActivity: Activity? = null
    private var mContext: Context? = null

    /**
     * For example, with CAMERA missing and no rationale, and RECORD_AUDIO missing with a
     * rationale, only CAMERA is requested on this call.
     */
    fun requestMultiplyPermissions(permissions: Array<String>, activity: Activity, callBackRequestCode: Int, listener: DialogInterface.OnClickListener) {
        val rationalePermissions = getNoGrantedPermission(activity, permissions, true)
        val directPermissions: ArrayList<String>? = getNoGrantedPermission(activity, permissions, false)
        // A null list means a permission check threw, so nothing is requested.
        if (rationalePermissions == null || directPermissions == null){
            return
        }
        if (directPermissions.size > 0) {
            ActivityCompat.requestPermissions(activity, directPermissions.toTypedArray(), callBackRequestCode)
        } else if (rationalePermissions.size > 0) {
            // OK sends the request and Cancel runs the caller's listener; the dialog cannot be
            // dismissed any other way.
            showMessageOKCancel(activity, "should open those permission", { _, _ -> ActivityCompat.requestPermissions(activity, rationalePermissions.toTypedArray(), callBackRequestCode) }, listener)
        }
    }

    /**
     * When isShouldRationale is true it collects permissions that are not granted and need a
     * rationale; when false, those not granted that need none. Granted permissions go in neither
     * list, and a RuntimeException from any check gives null for the whole list.
     */
    private fun getNoGrantedPermission(activity: Activity, requestPermissions: Array<String>, isShouldRationale: Boolean): ArrayList<String>? {
        val list = ArrayList<String>()
        for (permission in requestPermissions) {
            val permissionCheck = try {
                ActivityCompat.checkSelfPermission(activity, permission)
            } catch (exception : RuntimeException){
                return null
            }
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    if (!isShouldRationale) {
                        list.add(permission)
                    }
                } else if (isShouldRationale) {
                    list.add(permission)
                }
            }
        }
        return list
    }

    fun requestPermission(permission: String, activity: Activity) {
        // Runtime permission requests begin at API level 23, so on older versions nothing is asked
        // for.
        if (Build.VERSION.SDK_INT < 23) {
            return
        }
        var permissionCheck = try {
            ActivityCompat.checkSelfPermission(activity, permission)
        } catch (e : Exception){
            // A failed check falls back to PERMISSION_DENIED, so it goes down the request branch.
            PackageManager.PERMISSION_DENIED
        }
        // A granted permission needs no request; one not granted is asked for.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return
        } else {
            // The same variable now holds the request code instead of the check result.
            permissionCheck = getCallBackRequestCode(permission)
            val requestPermissions = arrayOfNulls<String>(1)
            requestPermissions[0] = permission
            ActivityCompat.requestPermissions(activity, requestPermissions, permissionCheck)
        }
    }

    /**
     * Each listed permission maps to a fixed code from 100 to 108, so a result callback can tell
     * which one was requested; any other string, or null, gives 0.
     */
    private fun getCallBackRequestCode(permission: String?): Int {
        when (permission) {
            "android.permission.RECORD_AUDIO" -> return 100
            "android.permission.GET_ACCOUNTS" -> return 101
            "android.permission.READ_PHONE_STATE" -> return 102
            "android.permission.CALL_PHONE" -> return 103
            "android.permission.CAMERA" -> return 104
            "android.permission.ACCESS_FINE_LOCATION" -> return 105
            "android.permission.ACCESS_COARSE_LOCATION" -> return 106
            "android.permission.READ_EXTERNAL_STORAGE" -> return 107
            "android.permission.WRITE_EXTERNAL_STORAGE" -> return 108
        }
        return 0
    }

    /**
     * Opens this package's app details settings screen, and its result returns with request code
     * 110.
     */
    private fun openSystemSettingsActivity(activity: Activity) {
        val intent = Intent()
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package",activity.packageName,null)
        intent.data = uri
        activity.startActivityForResult(intent, 110)
    }

    /**
     * Returns false for any permission.
     */
    fun permissionDenied(permission: String?): Boolean {
        return false
    }

    fun permissionOwned(permission: String?): Boolean {
        return false
    }

    /**
     * Returns false whatever the request code, permissions or results.
     */
    fun onRequestPermissionsResult(activity: Activity?, requestCode: Int, permissions: Array<String?>, grantResults: IntArray): Boolean {
        return false
    }

    companion object {
        private fun showMessageOKCancel(context: Activity, message: String, okListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener? = null) {
            // setCancelable(false) stops taps outside the dialog and the back button from closing
            // it, so a button must be pressed.
            val builder = AlertDialog.Builder(context).setCancelable(false)
            builder
                    .setMessage(message)
                    .setPositiveButton("OK", okListener)
                    .setNegativeButton("Cancel", cancelListener)
                    .create()
                    .show()
        }

        /**
         * These strings match the ones that getCallBackRequestCode maps to request codes.
         */
        const val PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
        const val PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
        const val PERMISSION_CAMERA = "android.permission.CAMERA"
        const val PERMISSION_CALL_PHONE = "android.permission.CALL_PHONE"
        const val PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO"
        const val PERMISSION_GET_ACCOUNTS = "android.permission.GET_ACCOUNTS"
        const val PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
        const val PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        const val PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
    }
}
