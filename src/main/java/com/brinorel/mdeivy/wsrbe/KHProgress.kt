package com.brinorel.mdeivy.wsrbe

/**
 * Tracks a maximum and a progress count. The setters call listener.changed only when the stored
 * value actually changes, and complete() moves progress to max and then calls listener.complete.
 */
class KHProgress {
    interface Listener {
        fun changed(progress: KHProgress)
        fun complete(progress: KHProgress)
    }

    internal var max = 0
    internal var progress = 0
    @JvmField
    var desc: String = ""

    fun setDesc(value: String) {
        desc = value
    }

     var listener: Listener? = null

    /**
     * 设置最大值
     */
    fun setMax(value: Int) {
        var nValue = value
        // Negative values become 0. For example, setMax(-5) when max is 0 leaves max unchanged and
        // sends no callback.
        if (nValue < 0) {
            nValue = 0
        }
        if (nValue == this.max) {
            return
        }
        this.max = nValue

        listener ?: return
        listener!!.changed(this)
    }

    /**
     * 获取最大值
     */
    fun getMax(): Int {
        return max
    }

     fun incrementMax(diff: Int) {
        // A zero or negative diff is ignored, so this can only grow max.
        if (diff <= 0) {
            return
        }
        setMax(getMax() + diff)
    }

    /**
     * 设置进度
     */
    fun setProgress(value: Int) {
        var nValue = value
        // Capped at max with no lower bound: with max 10, setProgress(15) stores 10, while a
        // negative value is stored as given.
        if (nValue > max) {
            nValue = max
        }

        if (nValue == progress) {
            return
        }

        progress = nValue

        listener ?: return
        listener!!.changed(this)
    }

    /**
     * 获取进度
     */
    fun getProgress(): Int {
        return progress
    }

    /**
     * 递增进度
     */
    fun incrementProgress(diff: Int) {
        if (diff <= 0) {
            return
        }
        setProgress(getProgress() + diff)
    }

    /**
     * 是否有监听者
     */
    fun hasListener(): Boolean {
        return listener != null
    }

    /**
     * 清除数据
     */
    fun clear() {
        // Drops the listener without notifying it.
        max = 0
        progress = 0
        desc = ""
        listener = null
    }

    /**
     * 完成
     */
    fun complete() {
        // changed fires first only if progress moved; complete then fires whenever a listener is
        // set, even on repeated calls.
        setProgress(getMax())
        listener ?: return
        listener!!.complete(this)
    }

    val isComplete: Boolean
        get() {
            // With max 0 this is never true, even after complete().
            return (max > 0 && max == progress)
        }
}
