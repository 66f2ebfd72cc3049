/*
 * Takes JSON files packed into one asset, copies them into the app's private files on first use,
 * and gives the private file name for an original name. loadJsonInfors parses a table asset into
 * entries and takes a shared secret string from the first entry. dealWithJsonsFile then reads the
 * pack asset in table order, writes each entry's bytes to its own private file, and records the
 * name mapping. jsonNamed starts this work lazily through the shared instance, and DLImageTool
 * also uses base64Decode to decode its image names.
 */
package com.brinorel.mdeivy.wsrbe.resourceloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.brinorel.mdeivy.wsrbe.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载 assets 中的 json
 * 读取信息配置表
 * 读出为一个文件，写入内部存储
 * 缓存文件名匹配表
 * 懒加载
 */
public class DLJsonTool {
    private static final String TAG = "DLJsonTool";
    private final static DLJsonTool instance = new DLJsonTool();
    private HashMap<String, String> mCachesJsonInfor = new HashMap<>();
    private List<DLJsonInfor> mJsonFileList = new ArrayList<>();
    private boolean mIsJsonInforLoaded = false;
    private volatile boolean mIsJsonDealed = false;
    /**
     * Static and set at most once per process, from the first table entry parsed; it stays null
     * until then.
     */
    private static String SECRET = null;

    public static DLJsonTool shared() {
        return instance;
    }

    private DLJsonTool() {

    }

    /**
     * Returns null until loadJsonInfors has read a first entry that has a "secret" field.
     */
    public static String getSECRET() {
        return SECRET;
    }

    /**
     * 读取 json 信息配置表
     * 并分别放入到各自 list 中
     *
     */
    void loadJsonInfors(Context context) {
        if (mIsJsonInforLoaded) {
            return;
        }
        if (context == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();

        try {
            AssetManager assetManager = context.getAssets();
            String jsonInfoFileName = context.getString(R.string.haiwan_json_files_name);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(jsonInfoFileName)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String jsonInforString = stringBuilder.toString();
        if (jsonInforString != null && jsonInforString.length() != 0) {

            JSONArray jsonFiles = null;
            try {
                jsonFiles = new JSONArray(jsonInforString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonFiles != null) {
                int jsonFilesNumber = jsonFiles.length();
                for (int i = 0; i < jsonFilesNumber; ++i) {
                    try {
                        JSONObject jsonFileInfor = (JSONObject) jsonFiles.get(i);

                        String jsonOriginName = jsonFileInfor.getString(
                                "originName");
                        // Bad Base64 makes Base64.decode throw IllegalArgumentException, which the
                        // JSONException handler below does not catch.
                        jsonOriginName = base64Decode(
                                jsonOriginName, "utf-8");
                        String jsonUUIDName = jsonFileInfor.getString("uuidName");
                        int jsonSize = jsonFileInfor.getInt("size");
                        int jsonPreFixSize = jsonFileInfor.getInt("preFixSize");

                        // Only the first entry must carry "secret"; if it lacks one, getString
                        // throws, the list is cleared, and loading stops, while later entries are
                        // never asked for it. A secret read before a later failure stays set.
                        if (SECRET == null) {
                            SECRET = jsonFileInfor.getString("secret");
                        }

                        DLJsonInfor jsonInfor =
                                new DLJsonInfor(jsonOriginName,
                                        jsonUUIDName,
                                        jsonSize,
                                        jsonPreFixSize);
                        mJsonFileList.add(jsonInfor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Without this entry every later file would be read from a wrong offset.
                        mJsonFileList.clear();
                        return;
                    }
                }
                // Set only after every entry has parsed; an empty array counts as loaded.
                mIsJsonInforLoaded = true;
            }
        }

    }

     /**
      * Synchronized, so concurrent first calls from jsonNamed write the files once.
      */
     synchronized void dealWithJsonsFile(Context context) {
        int preSize = 0;
        int Size = 0;

        if (!mIsJsonInforLoaded) {
            loadJsonInfors(context);
        }

        if (mIsJsonDealed) {
            return;
        }

        // read all the jsons
        AssetManager assetManager = context.getAssets();
        // Entries are read back to back using only their size: with sizes 10 and 20, the files
        // take bytes 0–9 and 10–29. A short pack throws EOFException, which is caught below; files
        // already written remain and the flag stays false.
        try (DataInputStream inputStream = new DataInputStream(assetManager.open(
                context.getString(R.string.haiwan_jsons_files)))) {
            if (mJsonFileList != null) {
                for (int i = 0; i < mJsonFileList.size(); ++i) {
                    // read the mJsonFileList one by one
                    DLImageInfor jsonInfor = mJsonFileList.get(i);

                    byte[] jsonBuffer = new byte[jsonInfor.getmSize()];
                    inputStream.readFully(jsonBuffer);

                    // write to internal
                    String jsonName = jsonInfor.getmName();
                    try (FileOutputStream outputStream = context.openFileOutput(
                            jsonName, Context.MODE_PRIVATE)) {
                        outputStream.write(jsonBuffer);
                    }

                    // add to cached
                    String key = jsonInfor.getmOrigin();
                    mCachesJsonInfor.put(key, jsonName);
                }
            }
            // A failed table keeps this false, so the next jsonNamed call retries.
            mIsJsonDealed = mIsJsonInforLoaded;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the private file name, not the content; read it with openFileInput. The key must
     * match the decoded original name exactly, and no suffix is added.
     */
    public static String jsonNamed(Context context, String key) {
        if (!instance.mIsJsonDealed) {
            instance.dealWithJsonsFile(context);
        }

        if (instance.mCachesJsonInfor == null) {
            return null;
        }
        if (instance.mCachesJsonInfor.isEmpty()) {
            return null;
        }

        // Null when the name is not in the pack.
        return instance.mCachesJsonInfor.get(key);
    }



    public boolean isJsonsLoadedSuccess() {
        return mIsJsonDealed;
    }

    /**
     * Decodes Base64 text and turns the bytes into a string in the named charset; an unsupported
     * charset name gives "".
     */
    public String base64Decode(String base64Str, String charName) {
        byte[] decodedBytes = Base64.decode(base64Str,Base64.DEFAULT);
        try {
            return new String(decodedBytes, charName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
