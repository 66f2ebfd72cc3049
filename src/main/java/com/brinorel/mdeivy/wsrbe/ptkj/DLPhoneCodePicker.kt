/*
 * Singleton that holds a list of international dialing codes and shows it in a single-choice
 * dialog. loadPhoneCodes(Context) chooses a file name from the SDK language, then reads, decrypts
 * and parses that file into three parallel arrays, or falls back to a built-in list of twelve
 * entries. showPhoneCodeDialog reads those arrays, so loadPhoneCodes must have run first, or the
 * mCodes!! access throws. Tapping an item passes its code to the callback at once.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ptkj.Aes.AesUtilForHaiwan
import com.brinorel.mdeivy.wsrbe.resourceloader.DLJsonTool

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DLPhoneCodePicker private constructor() : YQConstants
{
    // mCodes, mCountries and mItems are parallel: index i in each describes the same country, and
    // the dialog index maps straight into mCodes.
    private var mCodes: Array<String?>? = null
    private var mCountries: Array<String?>? = null
    private var mItems: Array<String?>? = null
    private val mFileName = "lajjy_phone_codes.json"
    /// codes json提供的国际区号
    /// 国家名
    /// 选择控件用的item 会显示成“国家名(+国际区号)”，如中国(+86)


    companion object
    {
        // Created when the companion object is initialized; shared() always returns this one
        // instance.
        private val gInstance = DLPhoneCodePicker()

        @JvmStatic
        fun shared() : DLPhoneCodePicker
        {
            return gInstance
        }

        /**
         * 根据SDK语言获取json文件名
         * @param aContext
         * @return
         */
        private fun getCodeFileName(aContext: Context) : String
        {
            var fileName : String = "lajjy_phone_codes"

            val sdkLang = WSRBEU.shared().getSetUpLanguage(aContext)
            // For example, "ko-KR" gives "lajjy_phone_codes_ko-KR.json" and "zh-Hans" keeps
            // "lajjy_phone_codes.json". Any other value, null included, takes the "_en" file.
            when (sdkLang)
            {
                "zh-Hans" -> {}
                "zh-Hant" -> { fileName += "_zh-Hant" }
                "en"      -> { fileName += "_en" }
                "de-DE"   -> { fileName += "_de-DE" }
                "fr-CA"   -> { fileName += "_fr-CA" }
                "ko-KR"   -> { fileName += "_ko-KR" }
                "th-TH"   -> { fileName += "_th-TH" }
                else -> { fileName += "_en" }
            }
            fileName += ".json"
            return fileName
        }
    }

    fun showPhoneCodeDialog(aActivity: Activity, aDefaultCode: String, aPhoneCodePickerListener : (aPhoneCode: String?) -> Unit)
    {
        // If aDefaultCode matches no entry, the first item is preselected. Codes include the plus
        // sign, such as "+86".
        var checkItem = 0

        val items = mItems as Array<CharSequence>?

        val length = mCodes!!.size
        for (i in 0 until length)
        {
            // With duplicate codes, the first match is preselected.
            if (aDefaultCode == mCodes!![i])
            {
                checkItem = i
                break
            }
        }

        val builder : AlertDialog.Builder = AlertDialog.Builder(aActivity)

        val title = HWUtil.getLocalizedString(aActivity!!.getApplicationContext(), "mosdk_form_select_phone_code_title")
        val okButtonTitle = HWUtil.getLocalizedString(aActivity!!.getApplicationContext(), "mosdk_form_select_phone_code_ok_btn_title")

        builder.setTitle(title)
        // The callback runs on every tap, before OK is pressed. A row whose code failed to load is
        // null and is not reported.
        builder.setSingleChoiceItems(items, checkItem, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val phoneCode = mCodes!![which]
                if (null != phoneCode) {
                    aPhoneCodePickerListener(phoneCode)
                }
            }
        })
        // The OK listener is empty, so pressing OK only closes the dialog; the chosen code has
        // already been delivered by the tap.
        builder.setPositiveButton(okButtonTitle, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
            }
        })
        builder.show()
    }

    /**
     * 加载电话国际区号列表
     */
    fun loadPhoneCodes(aContext: Context)
    {
        val fileName = getCodeFileName(aContext)
        loadPhoneCodes(aContext, fileName)
    }

    // A null context or file name returns early and leaves the previous arrays unchanged; a missing
    // file or empty content gives the built-in list.
    private fun loadPhoneCodes(aContext: Context?, fileName: String?)
    {
        if (null == aContext || null == fileName) {
            return
        }
        val stringBuilder = StringBuilder()
        try {
            // A null or empty path skips reading, which leaves the text empty and leads to the
            // built-in list.
            val file_path = DLJsonTool.jsonNamed(aContext, fileName) ?: ""
            if (file_path.isNotEmpty())
            {
                val fis = aContext.openFileInput(file_path)
                val bfis = BufferedReader(InputStreamReader(fis))
                var str: String? = null
                // readLine strips line breaks, so the decrypted input is all lines joined without
                // separators. The reader, and with it the file, is closed even when a read fails.
                bfis.use {
                    while (bfis.readLine().also { str = it } != null) {
                        // 读取文件时对于换行，最后读取是不会加上换行的
                        stringBuilder.append(str)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val phoneInfo = stringBuilder.toString()
        val secret = DLJsonTool.getSECRET()
        // The file holds AES-encrypted text that must be decrypted with DLJsonTool.SECRET before
        // JSON parsing; text that fails to decrypt gives the built-in list, as unparsable JSON does.
        val info = if (phoneInfo.isEmpty()) "" else try {
            AesUtilForHaiwan.decryptAES(phoneInfo, secret)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        var phoneCodes: JSONArray? = null

        // If parsing fails, phoneCodes stays null and the built-in list below is used.
        try {
            // Empty text also fails to parse here, so it takes the same fallback.
            phoneCodes = JSONArray(info)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // 准备item
        if (null != phoneCodes) {
            val arryLen = phoneCodes.length()
            // Arrays are sized to the JSON length. A row that throws keeps null from the failing
            // field onward. If "code" is present but "en" is missing, the code is set while the
            // country and the label stay null.
            mCodes = arrayOfNulls(arryLen)
            mCountries = arrayOfNulls(arryLen)
            mItems = arrayOfNulls(arryLen)
            for (i in 0 until arryLen) {
                try {
                    val country = phoneCodes[i] as JSONObject
                    // For example, {"code":86,"en":"China"} gives "+86", "China" and the label
                    // "China(+86)".
                    mCodes!![i] = "+" + country.getInt("code")
                    mCountries!![i] = country.getString("en")
                    mItems!![i] = mCountries!![i] + "(" + mCodes!![i] + ")"
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } else {
            //json解析失败,使用内置列表
            mCodes = arrayOf(
                    "+86",  // 中国, China
                    "+1",  // 美国,America
                    "+44",  // 英国,  United Kiongdom
                    "+82",
                    "+66",
                    "+852",
                    "+853",
                    "+886",  //中国台湾
                    "+65",  //新加坡
                    "+49",  //德国
                    "+33",  //法国
                    "+81")  //日本
            mCountries = arrayOf(
                    "China",  // 中国, China
                    "United States of America",  // 美国,America
                    "United Kiongdom",  // 英国,  United Kiongdom
                    "Korea",
                    "Thailand",
                    "Hongkong",
                    "Macao",
                    "Taiwan",  //中国台湾
                    "Singapore",  //新加坡
                    "Germany",  //德国
                    "France",  //法国
                    "Japan")  //日本
            // Labels are built from the two built-in arrays by index, so both arrays must keep the
            // same length and order.
            mItems = Array<String?>(mCodes!!.size) { i -> mCountries!![i] + "(" + mCodes!![i] + ")" }
        }
    }
}
