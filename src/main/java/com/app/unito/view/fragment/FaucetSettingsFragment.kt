/*
 * Shows and edits two faucet settings on a connected device: a flush timer with a boiling tab and
 * a sparkling tab, and an auto-fill timer with a single-click tab and a double-click tab. On start
 * it restores the saved flush timer, attaches seek bar listeners and sends requests either over
 * the BLE service or to the cloud, depending on the SOURCE_ADDRESS preference. Replies arrive as
 * "FAUCET_SETTINGS" local broadcasts and are decoded by message ID bytes 3 and 4. Before each
 * send, the request records its category in the Unito singleton, and the receiver reads that
 * category to decide whether a reply is GET data or a SET acknowledgement. GET replies chain in
 * order: auto-fill, then flush timer (only while isFirstTime is true), then single click.
 */
package com.app.unito.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.unito.R
import com.app.unito.Unito
import com.app.unito.common.BLEConstant
import com.app.unito.common.Const
import com.app.unito.utils.Utils
import com.app.unito.view.base.BaseFragment

import java.util.Locale

class FaucetSettingsFragment : BaseFragment() {
    /**
     * Single-click auto-fill value as displayed, which is seek bar progress plus 4. It stays null
     * until a single-click reply arrives or the user releases the single-click bar.
     */
    private var singleTimer: Int? = null
    /**
     * Double-click auto-fill value. It holds the raw byte 8 of the auto-fill reply, or progress
     * plus 4 after a drag, and it is the value sent by setRequestForAutoFillTimer.
     */
    private var doubleTimer: Int? = null
    /**
     * Lets the flush bar's onProgressChanged rewrite the label. It starts true and is cleared when
     * a drag ends, so later programmatic progress changes leave the label alone.
     */
    private var enableProgressFirst = true
    /**
     * True only between touch start and touch stop on either auto-fill bar. Programmatic progress
     * changes from onClick or a GET reply therefore neither rewrite the label nor change the
     * timers.
     */
    private var enableProgressAutoFill = false
    /**
     * Passed as the mode argument to both setSingleClick and setRequestForAutoFillTimer.
     */
    private val ENABLE_SINGLE_CLICK = 0x02
    /**
     * Flush times are held in seconds with one decimal, and their progress fields hold tenths. For
     * example, progress 25 corresponds to 2.5.
     */
    private var flushTimerBoiling: Float? = null
    private var flushTimerSparkle: Float? = null
    private var flushTimerBoilingProgress: Int? = null
    private var flushTimerSparkleProgress: Int? = null
    private var singleTimerProgress: Int? = null
    private var doubleTimerProgress: Int? = null
    /**
     * True until the first single-click GET reply is handled. While true, an auto-fill reply
     * starts the flush timer request. onDestroyView resets it so a new view reruns the chain.
     */
    private var isFirstTime = true
    override fun defineLayoutResources(): Int {
        return R.layout.fragment_faucet_settings
    }

    /**
     * setupActionbar runs first because it registers the receiver before any request goes out. The
     * saved flush value is restored so that anything at or below 1 shows as "0" with progress 0.
     * For example, a stored 2.5 gives progress 25 and label "2.5", while a stored 1.0 gives
     * progress 0 and label "0".
     */
    override fun initializeComponent(view: View) {
        setupActionbar()
        // Only the flush SET acknowledgement branch writes this key, so on first use the 0f
        // default applies.
        flushTimerBoiling = Unito.getInstance().sharedPreferences.getFloat("FLUSH_TIMER_BOILING", 0f)
        if (flushTimerBoiling!! > 1) {
            flushTimerBoilingProgress = (flushTimerBoiling!! * 10).toInt()
            requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text =
                    String.format(Locale.ENGLISH, "%.1f", flushTimerBoiling)
        } else {
            flushTimerBoilingProgress = 0
            requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text = "0"
        }
        // This is set before setUpProgressValue attaches the flush listener, so the listener does
        // not reformat the label here.
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = flushTimerBoilingProgress ?: 0

        // The listeners are attached before any request is sent, so replies that move the bars
        // find them already wired.
        setUpProgressValue()
        // These two GETs are sent back to back, and each overwrites highMsg, lowMsg and
        // msgCategory in the singleton. The second one's IDs are what remain stored.
        getRequestForAutoFillTimer()
        getRequestForSingleClick()
        setOnClickListener()
        // Boiling is selected by default. Each device-type branch below then hides the tab that
        // does not apply. If no branch matches, both tabs stay visible with boiling selected.
        requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected = true
        if (BLEConstant.isLavaDevice()) /*Lava*/ {
            requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected = true
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).isSelected = false
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).visibility = View.INVISIBLE
        } else if (BLEConstant.isSparkleDevice()) {
            requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected = false
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).isSelected = true
            requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).visibility = View.INVISIBLE
        } else if (BLEConstant.isElementsDevice()) /*element*/ {
            requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected = true
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).isSelected = false
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).visibility = View.INVISIBLE
        }
        // The single-click tab starts selected. Which auto-fill bar is visible depends on the
        // layout until a tab is clicked.
        requireView().findViewById<AppCompatTextView>(R.id.tvSingleClick).isSelected = true //by default
        requireView().findViewById<AppCompatTextView>(R.id.tvDoubleClick).isSelected = false
    }

    /**
     * The toolbar changes sit in a try because homeActivity!! throws when it is null. Registering
     * the receiver is outside that try, so it happens even if the toolbar update fails. Each
     * registration here is paired with the unregistration in onDestroyView.
     */
    private fun setupActionbar() {
        try {
            homeActivity!!.imgLogoLeft.visibility = View.GONE
            homeActivity!!.tvAction.visibility = View.GONE
            homeActivity!!.llBack.visibility = View.VISIBLE
            homeActivity!!.imgLogoRight.visibility = View.GONE
            homeActivity!!.tvToolbarHeader.setText(R.string.header_faucet_settings)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        //Register Local Notification FAUCET_SETTINGS
        val intentFilter = IntentFilter()
        // Only "FAUCET_SETTINGS" carries a payload, read under R.string.key_value. The connect and
        // disconnect actions only lead to checkConnectivity.
        intentFilter.addAction("FAUCET_SETTINGS")
        intentFilter.addAction("BLE_CONNECTcom.app.unito")
        intentFilter.addAction("DISCONNECT_BROADCASTcom.app.unito")
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * For "FAUCET_SETTINGS" with extras, the payload is read by the singleton's current
     * msgCategory, meaning the category of the most recent request, and by its ID bytes 3 and 4. A
     * missing or empty array is ignored. A "FAUCET_SETTINGS" intent without extras drops to the
     * else branch, where neither action matches, so nothing happens.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null && intent.action != null && intent.action.equals("FAUCET_SETTINGS", ignoreCase = true)) {
                val messageInByteArray = intent.getByteArrayExtra(getString(R.string.key_value))
                if (messageInByteArray != null && messageInByteArray.isNotEmpty()) {
                    // GET replies read indexes up to 8. IndexOutOfBoundsException is caught, so a
                    // short payload is only logged and the remaining fields stay unchanged.
                    if (Unito.getInstance().msgCategory == Const.TYPE_GET) {
                        try {
                            // The auto-fill reply stores byte 8 as the double-click value and byte
                            // 8 minus 4 (an Int, since Byte minus Int is Int) through convertValue
                            // as its progress. The label and bar are not touched here; they show
                            // these values only when the double-click tab is clicked.
                            if (messageInByteArray[3] == BLEConstant.MSGID_AUTO_FILL_TIMER_1 && messageInByteArray[4] == BLEConstant.MSGID_AUTO_FILL_TIMER_2) {
                                doubleTimer = messageInByteArray[8].toInt()
                                doubleTimerProgress = Utils.convertValue(messageInByteArray[8] - 4)

                                // Second step of the GET chain, taken only during the first round
                                // after the view is created.
                                if (isFirstTime)
                                    getRequestForFlushTimerBoiling()

                            } else if (messageInByteArray[3] == BLEConstant.MSGID_FLUSH_TIMER_1 && messageInByteArray[4] == BLEConstant.MSGID_FLUSH_TIMER_2) {
                                // Byte 7 is the boiling time and byte 8 the sparkling time, both
                                // in tenths. For example, if decimalToInt returns 25, the time is
                                // 2.5 and the progress is 25. The boiling display is refreshed
                                // every time, and the sparkle display replaces it only on sparkle
                                // devices.
                                flushTimerBoiling = Utils.decimalToInt(messageInByteArray[7]).toFloat() / 10f
                                flushTimerBoilingProgress = Utils.decimalToInt(messageInByteArray[7])
                                setFlushTimerBoiling()
                                flushTimerSparkle = Utils.decimalToInt(messageInByteArray[8]) / 10f
                                flushTimerSparkleProgress = Utils.decimalToInt(messageInByteArray[8])
                                if (BLEConstant.isSparkleDevice()) {
                                    setFlushTimerSparkle()
                                }
                                // Third step of the GET chain.
                                getRequestForSingleClick()
                            } else if (messageInByteArray[3] == BLEConstant.MSGID_GET_SINGLE_CLICK_1 && messageInByteArray[4] == BLEConstant.MSGID_GET_SINGLE_CLICK_2) {
                                // The single-click reply writes the label and the single-click bar
                                // directly. Clearing isFirstTime then ends the chain, so later
                                // auto-fill replies do not request the flush timer again.
                                singleTimer = Utils.convertValue(messageInByteArray[8].toInt())
                                singleTimerProgress = Utils.convertValue(messageInByteArray[8] - 4)
                                requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = Utils.convertValue(messageInByteArray[8].toInt()).toString()
                                requireView().findViewById<AppCompatSeekBar>(R.id.seekBarAutoFillTimer).progress = Utils.convertValue(messageInByteArray[8] - 4)
                                isFirstTime = false
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                    } else if (Unito.getInstance().msgCategory == Const.TYPE_SET) {
                        // Persists the label text as an Int and the double-click bar progress plus
                        // 4. An empty or non-integer label makes toInt throw, which is caught and
                        // logged, so neither value is saved.
                        if (messageInByteArray[3] == BLEConstant.MSGID_AUTO_FILL_TIMER_1 && messageInByteArray[4] == BLEConstant.MSGID_AUTO_FILL_TIMER_2) {
                            if (messageInByteArray[7] == BLEConstant.ACK) {
                                try {
                                    Unito.getInstance().sharedPreferences.edit()
                                            .putInt("AUTO_FILL_TIMER", requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text.toString().toInt()).apply()
                                    Unito.getInstance().sharedPreferences.edit()
                                            .putInt("DOUBLE_CLICK_TIMER_VALUE", requireView().findViewById<AppCompatSeekBar>(R.id.doubleSeekBarAutoFillTimer).progress + 4).apply()
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                            } else if (messageInByteArray[7] == BLEConstant.NACk) {
                                // On NACK a dialog is shown. Any other value in byte 7 is ignored.
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_message_auto_fill_failed), activity)
                            }
                        } else if (messageInByteArray[3] == BLEConstant.MSGID_FLUSH_TIMER_1 && messageInByteArray[4] == BLEConstant.MSGID_FLUSH_TIMER_2) {
                            // Either byte 7 or byte 8 being ACK is enough. Both flush fields are
                            // then saved, with null stored as 0f, and sodaParameterList in the
                            // singleton is reset to an empty string.
                            if (messageInByteArray[7] == BLEConstant.ACK || messageInByteArray[8] == BLEConstant.ACK) {
                                Unito.getInstance().sharedPreferences.edit().putFloat("FLUSH_TIMER_BOILING", flushTimerBoiling ?: 0f).apply()
                                Unito.getInstance().sharedPreferences.edit().putFloat("FLUSH_TIMER_SPARKLE", flushTimerSparkle
                                        ?: 0f).apply()
                                Unito.getInstance().sodaParameterList = ""
                            } else if (messageInByteArray[7] == BLEConstant.NACk) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_message_flush_timer_failed), activity)
                            }
                        } else if (messageInByteArray[3] == BLEConstant.MSGID_GET_SINGLE_CLICK_1 && messageInByteArray[4] == BLEConstant.MSGID_GET_SINGLE_CLICK_2) {
                            // Saves whether the single-click tab is selected and the single-click
                            // bar progress plus 4.
                            if (messageInByteArray[7] == BLEConstant.ACK || messageInByteArray[8] == BLEConstant.ACK) {
                                Unito.getInstance().sharedPreferences.edit().putBoolean("SINGLE_CLICK_TIMER", requireView().findViewById<AppCompatTextView>(R.id.tvSingleClick).isSelected).apply()
                                Unito.getInstance().sharedPreferences.edit().putInt("SINGLE_CLICK_TIMER_VALUE", requireView().findViewById<AppCompatSeekBar>(R.id.seekBarAutoFillTimer).progress + 4).apply()
                            } else if (messageInByteArray[7] == BLEConstant.NACk) {
                                Utils.displayDialogWithoutTitle(getString(R.string.alert_message_single_click_failed), activity)
                            }
                        }
                    }
                }
            } else {
                // The action is non-null here only if it was set on the intent, since the first
                // branch also needs extras.
                if (intent.action!!.equals("BLE_CONNECTcom.app.unito", ignoreCase = true)) {
                    checkConnectivity()
                } else  if (intent.action.equals("DISCONNECT_BROADCASTcom.app.unito", ignoreCase = true)) {
                    checkConnectivity()
                }
            }
        }
    }

    /**
     * The two auto-fill bars share enableProgressAutoFill and the same label, and both display
     * progress plus 4 (progress 0 shows 4, progress 6 shows 10). The flush bar shows progress in
     * tenths.
     */
    private fun setUpProgressValue() {
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBarAutoFillTimer).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (enableProgressAutoFill)
                    requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = (progress + 4).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                enableProgressAutoFill = true
            }

            // Every release sends a single-click SET with progress plus 4, whether or not the
            // timer fields were updated.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.apply {
                    if (enableProgressAutoFill) {
                        singleTimer = progress + 4
                        singleTimerProgress = progress
                    }
                    setSingleClick(progress + 4, ENABLE_SINGLE_CLICK)

                }
                enableProgressAutoFill = false
            }
        })

        requireView().findViewById<AppCompatSeekBar>(R.id.doubleSeekBarAutoFillTimer).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (enableProgressAutoFill)
                    requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = (progress + 4).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                enableProgressAutoFill = true
            }

            // After a drag, doubleTimer is always set, so the release sends progress plus 4 as the
            // auto-fill SET value.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.apply {
                    if (enableProgressAutoFill) {
                        doubleTimer = progress + 4
                        doubleTimerProgress = progress
                    }
                    doubleTimer?.apply { setRequestForAutoFillTimer(this, ENABLE_SINGLE_CLICK) }

                }
                enableProgressAutoFill = false
            }
        })

        // The label shows progress in tenths with one decimal, so progress 37 shows 3.7 while the
        // user drags.
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (enableProgressFirst) {
                    requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text =
                            String.format("%.1f", progress * 0.1f)

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekBar?.apply {
                    println("onStartTrackingTouch$progress")
                }
                enableProgressFirst = true
            }

            // On release, a progress of 1 or less snaps to 0, so 0.1 is never stored. The value
            // goes into whichever tab is selected, then both values are sent in tenths. For
            // example, boiling 2.5 with sparkle null sends (25, 0).
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.apply {
                    println("onStopTrackingTouch$progress")
                    if (requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected) {
                        if (progress > 1) {
                            flushTimerBoiling = progress.toFloat() / 10
                            flushTimerBoilingProgress = progress
                        } else {
                            flushTimerBoiling = 0f
                            flushTimerBoilingProgress = 0
                            // Setting progress 0 here fires onProgressChanged while
                            // enableProgressFirst is still true, so the label becomes 0.0.
                            requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = 0
                        }
                    } else {
                        if (progress > 1) {
                            flushTimerSparkle = progress.toFloat() / 10
                            flushTimerSparkleProgress = progress
                        } else {
                            flushTimerSparkle = 0f
                            flushTimerSparkleProgress = 0
                            requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = 0
                        }
                    }
                    setRequestForFlushTimerBoiling(((flushTimerBoiling
                            ?: 0f) * 10f).toInt(), ((flushTimerSparkle ?: 0f) * 10f).toInt())
                }
                // From here on, only a new touch lets progress changes rewrite the flush label.
                enableProgressFirst = false
            }
        })


    }

    /**
     * Every request sender follows this pattern. The SOURCE_ADDRESS preference defaults to
     * APP_INTERNAL, and a matching value picks the BLE service path, which does nothing if the
     * service is null; otherwise the bytes go to the cloud. Before sending, bytes 3 and 4, the
     * page and the category are stored in the singleton, and the receiver depends on that
     * category.
     */
    private fun getRequestForAutoFillTimer() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes = BLEConstant.getRequestForAutoFillTimer()
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes = BLEConstant.getRequestForAutoFillTimer()
            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Called from initializeComponent and again after a flush timer reply, so each first round
     * requests the single-click value twice.
     */
    private fun getRequestForSingleClick() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes = BLEConstant.getRequestForSingleClick()
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes = BLEConstant.getRequestForSingleClick()
            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * value is doubleTimer, meaning progress plus 4. The SET category makes the next
     * "FAUCET_SETTINGS" reply be handled as an acknowledgement.
     */
    private fun setRequestForAutoFillTimer(value: Int, mode: Int) {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes = BLEConstant.setRequestForAutoFillTimer(value, mode)
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes = BLEConstant.setRequestForAutoFillTimer(value, mode)
            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Sent only from the receiver, on an auto-fill reply while isFirstTime is true.
     */
    private fun getRequestForFlushTimerBoiling() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes = BLEConstant.getRequestForFlushTimerBoiling()
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
                Unito.getInstance().msgCategory = Const.TYPE_GET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes = BLEConstant.getRequestForFlushTimerBoiling()
            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
            Unito.getInstance().msgCategory = Const.TYPE_GET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Called only from the flush bar release with the boiling time in tenths as value and the
     * sparkle time in tenths as mode.
     */
    private fun setRequestForFlushTimerBoiling(value: Int, mode: Int) {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes = BLEConstant.setRequestForFlushTimerBoiling(value, mode)
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes = BLEConstant.setRequestForFlushTimerBoiling(value, mode)
            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }


    private fun checkConnectivity() {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {

        }
    }

    /**
     * isFirstTime is reset so a recreated view runs the full GET chain again. Any exception from
     * unregistering is caught and logged.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isFirstTime = true
        try {
            LocalBroadcastManager.getInstance(
                    requireActivity()
            ).unregisterReceiver(
                    broadcastReceiver
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The fragment itself is the click listener, and onClick tells the four tabs apart.
     */
    private fun setOnClickListener() {
        requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvSparking).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvSingleClick).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvDoubleClick).setOnClickListener(this)
    }

    /**
     * Each view is compared by looking up its ID again. The boiling and sparkling tabs only change
     * what is displayed and which field the next flush release writes to.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        if (v == requireView().findViewById<AppCompatTextView>(R.id.tvBoiling)) {
            requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected = true
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).isSelected = false
            setFlushTimerBoiling()
        } else if (v == requireView().findViewById<AppCompatTextView>(R.id.tvSparking)) {
            requireView().findViewById<AppCompatTextView>(R.id.tvBoiling).isSelected = false
            requireView().findViewById<AppCompatTextView>(R.id.tvSparking).isSelected = true
            setFlushTimerSparkle()
        } else if (v == requireView().findViewById<AppCompatTextView>(R.id.tvSingleClick)) {
            requireView().findViewById<AppCompatSeekBar>(R.id.doubleSeekBarAutoFillTimer).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatSeekBar>(R.id.seekBarAutoFillTimer).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvSingleClick).isSelected = true
            requireView().findViewById<AppCompatTextView>(R.id.tvDoubleClick).isSelected = false
            if (singleTimer == null) {
                requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = ""
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = singleTimer.toString()
            }
            requireView().findViewById<AppCompatSeekBar>(R.id.doubleSeekBarAutoFillTimer).progress = singleTimerProgress ?: 4

        } else if (v == requireView().findViewById<AppCompatTextView>(R.id.tvDoubleClick)) {
            requireView().findViewById<AppCompatSeekBar>(R.id.doubleSeekBarAutoFillTimer).visibility = View.VISIBLE
            requireView().findViewById<AppCompatSeekBar>(R.id.seekBarAutoFillTimer).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvSingleClick).isSelected = false
            requireView().findViewById<AppCompatTextView>(R.id.tvDoubleClick).isSelected = true
            if (doubleTimer == null) {
                requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = ""
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvAutoFillTimerCount).text = doubleTimer.toString()
            }
            requireView().findViewById<AppCompatSeekBar>(R.id.doubleSeekBarAutoFillTimer).progress = doubleTimerProgress ?: 4

        }
    }

    /**
     * Called on every single-click bar release with progress plus 4 as value and
     * ENABLE_SINGLE_CLICK as mode.
     */
    private fun setSingleClick(value: Int, mode: Int) {
        if (Unito.getInstance().sharedPreferences.getInt("SOURCE_ADDRESS", BLEConstant.APP_INTERNAL.toInt()) == BLEConstant.APP_INTERNAL.toInt()) {
            if (Unito.getInstance().bluetoothLEService != null) {
                val bytes = BLEConstant.setSingleClick(value, mode)
                Unito.getInstance().highMsg = bytes[3]
                Unito.getInstance().lowMsg = bytes[4]
                Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
                Unito.getInstance().msgCategory = Const.TYPE_SET
                Unito.getInstance().bluetoothLEService.writeRequesttoBLE(bytes)
            }
        } else {
            val bytes = BLEConstant.setSingleClick(value, mode)
            Unito.getInstance().highMsg = bytes[3]
            Unito.getInstance().lowMsg = bytes[4]
            Unito.getInstance().pagename = BLEConstant.PAGE_FAUCET
            Unito.getInstance().msgCategory = Const.TYPE_SET
            Unito.getInstance().sendMessageToCloud(bytes)
        }
    }

    /**
     * Both branches render the same thing: the label with one decimal in English format (2.5 shows
     * 2.5) and the bar at the stored progress, defaulting to 0. If flushTimerBoiling is null, !!
     * throws, the exception is caught and logged, and the view is left unchanged.
     */
    private fun setFlushTimerBoiling() {
        try {
            if (flushTimerBoiling!! > 1) {
                requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text =
                        String.format(Locale.ENGLISH, "%.1f", flushTimerBoiling)
                requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = flushTimerBoilingProgress ?: 0

            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text =
                        String.format(Locale.ENGLISH, "%.1f", flushTimerBoiling)
                requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = flushTimerBoilingProgress ?: 0

            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same rendering for the sparkle values. It is reached from a sparkling tab click and from
     * flush replies on sparkle devices, and a null flushTimerSparkle is likewise caught and
     * logged.
     */
    private fun setFlushTimerSparkle() {
        try {
            if (flushTimerSparkle!! > 1) {
                requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text =
                        String.format(Locale.ENGLISH, "%.1f", flushTimerSparkle)
                requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = flushTimerSparkleProgress
                        ?: 0
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvFlushTimerCount).text =
                        String.format(Locale.ENGLISH, "%.1f", flushTimerSparkle)
                requireView().findViewById<AppCompatSeekBar>(R.id.seekBarFlushTimer).progress = flushTimerSparkleProgress
                        ?: 0
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
