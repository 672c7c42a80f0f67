/*
 * Shows a list of diagnostic item names and runs a timed check over them driven by parsed
 * Bluetooth updates. While a check runs, each update's CellPer value is masked with one bit per
 * row, and rows whose bit was ever set get the error icon. The same updates move a cursor forward
 * at most once per second, which reveals the icons of rows above it and reports percent progress
 * through the callback. Assigning isStartCheck resets the faults, the cursor and the timer.
 */
package com.wx.bluetooth.oto.adp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wx.bluetooth.R
import com.wx.utils.base.GWBaseRecyclerView
import com.wx.utils.bluetooth.BTInfoListener
import com.wx.utils.bluetooth.BTParse
import com.wx.utils.bluetooth.BTType

class DiagnosticsAdapter(context: Context, list: MutableList<String>) :
    GWBaseRecyclerView<String, DiagnosticsAdapter.VH>(context, list), BTInfoListener {
    // Fault bit in CellPer for each list item, by position
    private val faultBits by lazy {
        // Nine entries, so only rows 0 to 8 can be flagged; any later row always shows the OK
        // icon.
        arrayOf(0x0100, 0x0200, 0x0800, 0x1000, 0x0001, 0x0002, 0x0008, 0x0010, 0x0080)
    }
    /**
     * Keys are row positions whose bit has been set at least once in the current run; they stay
     * set until isStartCheck is assigned again.
     */
    private val faultPositions by lazy { hashMapOf<Int, Boolean>() }

    var isStartCheck = false
        set(value) {
            field = value
            faultPositions.clear()
            malfunction = -1
            position = -1
            notifyDataSetChanged()
            lastTime = System.currentTimeMillis()
        }
    private var malfunction = 0
    private var position: Int = -1
    private var lastTime = 0L


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.oto_adp_diagitem, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, bean: String, position: Int) {
        holder.contentView.findViewById<TextView>(R.id.tv_name).text = bean
        holder.contentView.findViewById<ImageView>(R.id.tv_state).apply {
            // An icon shows only for rows strictly before the cursor: at cursor 3, rows 0 to 2
            // show. After a reset, the first tick moves the cursor to 0, so row 0 appears only on
            // the second tick.
            visibility =
                if (isStartCheck && this@DiagnosticsAdapter.position > position) View.VISIBLE else View.INVISIBLE
        }

        if (faultPositions.containsKey(position)) {
            holder.contentView.findViewById<ImageView>(R.id.tv_state)
                .setImageResource(R.mipmap.check_err)
        } else {
            holder.contentView.findViewById<ImageView>(R.id.tv_state)
                .setImageResource(R.mipmap.check_ok)
        }
    }

    override fun onUpdateInfo(btParse: BTParse) {
        val cellPer = btParse.getValue(BTType.CellPer)

        if (isStartCheck) {
            faultBits.forEachIndexed { i, v ->
                if ((cellPer and v) > 0) {
                    faultPositions[i] = true
                }
            }
            val currentTime = System.currentTimeMillis()
            // The cursor only advances when an update arrives, so the pace depends on how often
            // updates come as well as on the one-second gap.
            if ((currentTime - lastTime) >= 1000) {
                position += 1
                notifyDataSetChanged()
                // Integer division: with 9 rows and cursor 4, 400 / 9 gives 44. The cursor keeps
                // growing past the last row, so the value is capped at 100.
                val per = position * 100 / itemCount
                callback?.invoke(if (per > 100) 100 else per)
                lastTime = currentTime
            }
        }
    }

    private var callback: ((Int) -> Unit)? = null

    fun setCallback(callback: (Int) -> Unit) {
        this.callback = callback
    }

    inner class VH(val contentView: View) : RecyclerView.ViewHolder(contentView)
}
