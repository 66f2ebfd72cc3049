/*
 * Takes images packed into one asset, copies them into the app's private files on first use, and
 * serves them by name. loadImageInfors parses a JSON table asset into entries in order.
 * dealWithImagedFile then reads a second asset in that same order: for each entry it skips the
 * prefix bytes, writes the image bytes to a private file, and maps the decoded original name to
 * that file name. bitmapNamed and drawableNamed start this work lazily through the shared
 * instance, and they fall back to the app's own drawable when the pack has no match. The table
 * must match the pack in order and byte counts.
 */
package com.brinorel.mdeivy.wsrbe.resourceloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brinorel.mdeivy.wsrbe.HWUtil;
import com.brinorel.mdeivy.wsrbe.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载 assets 中的图片
 * 读取信息配置表
 * 读出为一张图片，写入内部存储
 * 缓存文件名匹配表
 * 懒加载
 */
public class DLImageTool {
    private static final String TAG = "DLImageTool";
    /**
     * Created eagerly, and every static lookup goes through this one instance.
     */
    private final static DLImageTool instance = new DLImageTool();
    /**
     * Maps the decoded original name, including its ".png" suffix, to the private file name; only
     * dealWithImagedFile fills it.
     */
    private HashMap<String, String> mCachesImageInfor = new HashMap<>();
    private List<DLImageInfor> mImageFileList = new ArrayList<>();
    private boolean mIsImageInforLoaded = false;
    /**
     * Volatile so that the unlocked checks in packBitmapNamed and packDrawableNamed see the value
     * set under the lock.
     */
    private volatile boolean mIsImageDealed = false;

    public static DLImageTool shared() {
        return instance;
    }

    private DLImageTool() {

    }

    /**
     * 读取 images 信息配置表
     * 并分别放入到各自 list 中
     *
     */
    void loadImageInfors(Context context) {
        // The table is parsed at most once; a failed parse leaves the flag false, so the next call
        // tries again.
        if (mIsImageInforLoaded) {
            return;
        }
        if (context == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();

        try {
            AssetManager assetManager = context.getAssets();
            String imageInfoFileName = context.getString(R.string.haiwan_image_files_name);
            // readLine drops line breaks and the lines are joined with no separator; the reader
            // uses the default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(imageInfoFileName)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset leaves the builder empty, so nothing is parsed and the
            // flag stays false.
            e.printStackTrace();
        }
        String imageInforString = stringBuilder.toString();
        if (imageInforString != null && imageInforString.length() != 0) {

            JSONArray imageFiles = null;
            try {
                imageFiles = new JSONArray(imageInforString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (imageFiles != null) {
                int imageFilesNumber = imageFiles.length();
                for (int i = 0; i < imageFilesNumber; ++i) {
                    try {
                        JSONObject imageFileInfor = (JSONObject) imageFiles.get(i);

                        String imageOriginName = imageFileInfor.getString(
                                "originName");
                        // Original names are stored as Base64 and decoded as UTF-8, which is the
                        // form the lookups use.
                        imageOriginName = DLJsonTool.shared().base64Decode(
                                imageOriginName, "utf-8");
                        String imageUUIDName = imageFileInfor.getString("uuidName");
                        int imageSize = imageFileInfor.getInt("size");
                        int imagePreFixSize = imageFileInfor.getInt("preFixSize");

                        DLImageInfor imageInfor =
                                new DLImageInfor(imageOriginName,
                                        imageUUIDName,
                                        imageSize,
                                        imagePreFixSize);
                        mImageFileList.add(imageInfor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Without this entry every later image would be read from a wrong offset.
                        mImageFileList.clear();
                        return;
                    }
                }
                // Set only after every entry has parsed; an empty array also counts as loaded,
                // with no entries.
                mIsImageInforLoaded = true;
            }
        }

    }

     /**
      * Synchronized, so concurrent first lookups extract the pack once; the second caller finds
      * the flag already set.
      */
     synchronized void dealWithImagedFile(Context context) {
        int preSize = 0;
        int Size = 0;

        if (!mIsImageInforLoaded) {
            loadImageInfors(context);
        }

        // Checked after the table load so that a call with an unloaded table still gets it parsed.
        if (mIsImageDealed) {
            return;
        }

        // read all the images
        AssetManager assetManager = context.getAssets();
        // For each entry the pack holds preSize skipped bytes and then size image bytes, back to
        // back; with entries (pre 4, size 100) and (pre 2, size 50), the images are bytes 4–103
        // and 106–155. If the pack is shorter, readFully throws EOFException, which is caught
        // below; files already written stay, and the flag is not set.
        try (DataInputStream inputStream = new DataInputStream(assetManager.open(
                context.getString(R.string.haiwan_images_files)))) {
            if (mImageFileList != null) {
                for (int i = 0; i < mImageFileList.size(); ++i) {
                    // read the mImageFileList one by one
                    DLImageInfor imageInfor = mImageFileList.get(i);
                    preSize = imageInfor.getmPreSize();
                    Size = imageInfor.getmSize();

                    inputStream.readFully(new byte[preSize]);
                    byte[] imageBuffer = new byte[Size];
                    inputStream.readFully(imageBuffer);

                    // write to internal
                    String imageName = imageInfor.getmName();
                    // MODE_PRIVATE replaces any file left from an earlier run.
                    try (FileOutputStream outputStream = context.openFileOutput(
                            imageName, Context.MODE_PRIVATE)) {
                        outputStream.write(imageBuffer);
                    }

                    // add to cached
                    String key = imageInfor.getmOrigin();
                    // If two entries share an original name, the later one wins.
                    mCachesImageInfor.put(key, imageName);
                }
            }
            // Taking the table flag means a failed table keeps this false, so a later lookup
            // retries the whole extraction.
            mIsImageDealed = mIsImageInforLoaded;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pack's image key; where the pack does not hold it, the app's drawable of that name.
     */
    public static Bitmap bitmapNamed(Context context, String key) {
        // For key "icon" this looks up "icon.png" in the pack first and only then tries a drawable
        // named "icon".
        Bitmap bitmap = packBitmapNamed(context, key);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable own = HWUtil.getDrawable(context, key);
        // Drawables that are not bitmaps, such as vectors, give null here.
        return own instanceof BitmapDrawable ? ((BitmapDrawable) own).getBitmap() : null;
    }

    /**
     * The pack's image key; where the pack does not hold it, the app's drawable of that name.
     */
    public static Drawable drawableNamed(Context context, String key) {
        Drawable drawable = packDrawableNamed(context, key);
        return drawable != null ? drawable : HWUtil.getDrawable(context, key);
    }

    private static Bitmap packBitmapNamed(Context context, String key) {
        // Lock-free fast path; only the first lookups enter the synchronized extraction.
        if (!instance.mIsImageDealed) {
            instance.dealWithImagedFile(context);
        }

        if (instance.mCachesImageInfor == null) {
            return null;
        }
        // When the map is empty, for example after a failed extraction, every lookup misses and
        // the caller falls back.
        if (instance.mCachesImageInfor.isEmpty()) {
            return null;
        }

        // Callers pass names without an extension, and the table's original names carry ".png";
        // "icon" becomes "icon.png".
        key += ".png";
        String value = instance.mCachesImageInfor.get(key);
        if (value == null) {
            return null;
        }
        try (FileInputStream ins = context.openFileInput(value)) {
            // decodeStream returns null for data it cannot decode, and bitmapNamed treats that as
            // a miss.
            return BitmapFactory.decodeStream(ins);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Drawable packDrawableNamed(Context context, String key) {
         if (!instance.mIsImageDealed) {
            instance.dealWithImagedFile(context);
        }

        if (instance.mCachesImageInfor == null) {
            return null;
        }
        if (instance.mCachesImageInfor.isEmpty()) {
            return null;
        }

        key += ".png";
        String value = instance.mCachesImageInfor.get(key);
        if (value == null) {
            return null;
        }
        try (FileInputStream ins = context.openFileInput(value)) {
            Bitmap bitmap = BitmapFactory.decodeStream(ins);
            // A BitmapDrawable is returned even when decoding gave null, so drawableNamed does not
            // fall back in that case.
            return new BitmapDrawable(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only after a full extraction with a loaded table.
     */
    public boolean isImagesLoadedSuccess() {
        return mIsImageDealed;
    }
}
