/*
 * Holds one entry of a pack table as fixed values: the decoded original name, the private file
 * name it is written to, its byte length, and the number of bytes that come before it in the pack.
 */
package com.brinorel.mdeivy.wsrbe.resourceloader;

public class DLImageInfor {
    private final String mOrigin;   // 图片原始名称
    private final String mName;     // 图片资源名
    private final int mSize;        // 图片大小
    private final int mPreSize;     // 图片前缀大小

    /**
     * Package-private, so only the loaders in this package create entries.
     */
    DLImageInfor(String origin, String name, int size, int preSize) {
        this.mOrigin = origin;
        this.mName = name;
        this.mSize = size;
        this.mPreSize = preSize;
    }

    public String getmOrigin() {
        return mOrigin;
    }

    public String getmName() {
        return mName;
    }

    public int getmPreSize() {
        return mPreSize;
    }

    public int getmSize() {
        return mSize;
    }
}
