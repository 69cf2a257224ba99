/*
 * Builds a dialog that shows the progress_dialog layout over a transparent window; callers show
 * and dismiss it themselves.
 */
package com.quatatec.spm

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import com.quatatec.R

class ProgressDialog {
    companion object {
        fun progressDialog(context: Context) : Dialog {
            val dialog = Dialog(context)
            dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.progress_dialog, null))
            // Back presses and outside taps cannot close it, so only an explicit dismiss call
            // does.
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            return dialog
        }
    }
}
