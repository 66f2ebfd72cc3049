/*
 * Shows a progress dialog for a KHProgress next to an ad button, and tells a Listener when the ad
 * is clicked or when the wait is over. Init reads the listener, progress and ad info from args,
 * binds the layout's views, subscribes to progress changes, starts an optional minimum-display
 * countdown and gets the ad image from a cached file or a download. Progress arrives through
 * changed and complete(progress), countdown ticks through SLOT_TIMER into slotHandled, and the
 * image through requested. Listener.complete is sent once the progress is complete and the
 * countdown has run out; onStop cancels the timer, detaches the progress and unregisters the slot.
 */
package com.brinorel.mdeivy.wsrbe.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.KHProgress
import com.brinorel.mdeivy.wsrbe.KHTransfer
import com.brinorel.mdeivy.wsrbe.MOSlotListener
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.sc.MOAdInfo
import java.io.File
import java.util.Timer
import java.util.TimerTask

class MOProgressForm constructor(
    aActivity: QWActivity?,
    args: HashMap<String, Any?>,
    private var ivIcon: ImageView,
    private var adButton: ImageButton,
    private var titleBar: RelativeLayout,
    private var adTitle: TextView,
    private var progressBar: ProgressBar,
    private var progress: KHProgress?,
    private var info: MOAdInfo?,
    private var timerTask: TimerTask
) : QYForm(aActivity!!), YQConstants, MOSlotListener, KHTransfer.StateListener, KHProgress.Listener {
    companion object {
        /**
         * Slot id shared by the timer task that posts it and slotHandled that receives it;
         * registered in init and unregistered in onStop.
         */
        private const val SLOT_TIMER = "slot.progress.timer"
    }

    interface Listener {
        fun clicked(form: MOProgressForm, info: MOAdInfo)
        fun complete(form: MOProgressForm, info: MOAdInfo)
    }

    // The form as QWActivity.state builds it: the views are found in init.
    constructor(aActivity: QWActivity, args: HashMap<String, Any?>) : this(
        aActivity, args, ImageView(aActivity), ImageButton(aActivity), RelativeLayout(aActivity),
        TextView(aActivity), ProgressBar(aActivity), null, null, object : TimerTask() { override fun run() {} })

    private var thread: Thread? = null
    private var listener: Listener? = null

    private var isComplete = false
    /**
     * Remaining countdown, lowered by 100 on each 100 ms tick; 0 means no countdown is pending,
     * which lets complete(progress) notify at once.
     */
    private var seconds = 0
    private var timer: Timer? = null

    init {
        setContentView(R.layout.mosdk_platform_progress)
        val listener = args["arg.listener"] as Listener?
        if (listener != null) this.listener = listener

        val prog = args["arg.progress"] as KHProgress?
        if (prog != null) {
            this.progress = prog
            this.isComplete = prog.isComplete

            // arg.info must accompany arg.progress, since adInfo!! below throws when it is
            // missing.
            val adInfo = args["arg.info"] as MOAdInfo?
            if (adInfo != null) this.info = adInfo

            ivIcon = findViewById<ImageView>(R.id.mosdk_id_img)!!
            val anim = ivIcon.background as AnimationDrawable?
            anim!!.start()

            val btn = findViewById<ImageButton>(R.id.mosdk_id_ad)!!
            btn.setBackgroundColor(adInfo!!.backgroundColor)
            btn.contentDescription = adInfo.desc
            btn.setOnClickListener { onAdPressed() }
            this.adButton = btn

            this.adTitle = findViewById<TextView>(R.id.mosdk_tv_title)!!
            this.progressBar = findViewById<ProgressBar>(R.id.mosdk_progress_bar)!!
            this.titleBar = findViewById<RelativeLayout>(R.id.mosdk_title_bar)!!

            // Subscribe first, then push the current state once so the bar and title show what the
            // progress already holds.
            prog.listener = this
            changed(prog)

            val wsrbeu = WSRBEU.shared()
            // The task runs on the Timer's own thread and only posts SLOT_TIMER; slotHandled then
            // routes it to onTimer.
            run {
                wsrbeu.slotRegister(SLOT_TIMER, this)
                timerTask = object : TimerTask() {
                    override fun run() {
                        wsrbeu.slotMessage(SLOT_TIMER, null)
                    }
                }
            }

            run {
                val duration = adInfo.duration
                if (duration > 0) {
                    // Countdown has a floor of 100: a duration of 40 becomes 100 and ends on the
                    // first tick, while 250 goes 150, 50, -50 and ends on the third tick, about
                    // 300 ms in.
                    seconds = if (100 > duration) 100 else duration

                    this.timer = Timer(true)
                    this.timer?.let { timer ->
                        timer.schedule(timerTask, 100, 100)
                    }
                } else {
                    // With no countdown, a progress already complete at construction is reported
                    // to the listener here.
                    if (isComplete) complete()
                }
            }

            run {
                // A cached file matching the ad's digest is shown directly; otherwise the image is
                // downloaded and arrives later through requested.
                val file = KHTransfer.getFile(context, 63, "", adInfo.digest)
                if (file != null && file.exists() && !file.isDirectory) setImage(file)
                else {
                    wsrbeu.transfer.dld(context, adInfo.image, 127, this)
                }
            }

            // Window sizing from the ad info; defined but never invoked.
            val resize = {
                window!!.let {
                    val params = it.attributes
                    params.width = adInfo.width
                    params.height = adInfo.heigth
                    it.attributes = params
                }
            }

            titleBar.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        this.thread?.run {
            if (isAlive) {
                interrupt()
            }
        }

        // Cancelling the timer before unregistering the slot stops further SLOT_TIMER posts from
        // the timer thread.
        this.clearTimer()

        this.progress!!.listener = null
        WSRBEU.shared().slotUnregister(SLOT_TIMER)
        super.onStop()
    }

    override fun slotHandled(aId: String?, aArgs: Map<String, Any?>?) {
        when (aId) {
            SLOT_TIMER -> onTimer()
        }
    }

    //  ----------------------------------------------------------------------  KHTransfer.StateListener

    override fun requested(context: Context?, url: String?, file: File?, digest: String?) {
        // A null file means nothing to show; a file whose reported digest differs from the ad's
        // digest is deleted instead of shown, while a null digest is accepted.
        file ?: return
        val expected = this.info!!.digest
        if (digest != null && digest != expected) {
            file.delete()
            return
        }

        setImage(file)
    }

    //  ----------------------------------------------------------------------  KHProgress.Listener

    override fun changed(progress: KHProgress) {
        this.progressBar.max = progress.max
        this.progressBar.progress = progress.progress
        this.adTitle.text = progress.desc
    }

    /**
     * Notifies only if the countdown has already ended; while seconds > 0, onTimer sends the
     * notification on reaching zero because isComplete is now true.
     */
    override fun complete(progress: KHProgress) {
        isComplete = true
        titleBar.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE

        if (seconds > 0) return
        this.info ?: return

        this.complete()
    }

    //  ----------------------------------------------------------------------  Callback

    fun onAdPressed() {
        val adInfo = this.info ?: return
        val listener = this.listener ?: return

        listener.clicked(this, adInfo)
    }

    fun setImage(file: File?) {
        file ?: return

        val img = BitmapFactory.decodeFile(file.absolutePath) ?: return
        this.adButton.setImageBitmap(img)
        this.ivIcon.visibility = View.INVISIBLE
    }

    fun onTimer() {
        // When the count reaches 0 or below the timer stops, and the listener is told only if the
        // progress has finished too; otherwise complete(progress) notifies later.
        this.seconds -= 100

        if (this.seconds > 0) return
        this.clearTimer()

        if (!this.isComplete) return
        this.complete()
    }

    //  ----------------------------------------------------------------------  Toolbox

    fun clearTimer() {
        if (null != this.timer) {
            timer!!.cancel()
            this.timer = null
        }

        // Resetting to 0 marks the countdown as over even when cancelled early, so a later
        // complete(progress) notifies immediately.
        this.seconds = 0
    }

    private fun complete() {
        val adInfo = this.info ?: return
        val listener = this.listener ?: return

        listener.complete(this, adInfo)
    }
}
