/*
 * Builds and shows a ConfirmDialogFragment on the activity's supportFragmentManager that cannot be
 * cancelled, with either a confirm callback alone or confirm and cancel callbacks plus the button
 * texts given at construction. The last fragment shown is kept in dialogFragment so that
 * dismissDialog can close it later. The companion object offers one static XOR decoder under three
 * names.
 */
package com.evvavel.auth

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

class AlertDialogHelper {

    var dialogFragment: DialogFragment? = null
    private val activity: AppCompatActivity
    private val myConfirmContent: String?
    private val myCancelContent: String?

    constructor(activity: AppCompatActivity, myConfirmContent: String? = null, myCancelContent: String? = null) {
        this@AlertDialogHelper.activity = activity
        this@AlertDialogHelper.myConfirmContent = myConfirmContent
        this@AlertDialogHelper.myCancelContent = myCancelContent
    }

    /**
     * Hiển thị một dialog có nút "Xác nhận".
     */
    fun showConfirmDialog(content: String?, confirmAction: ViewClickCallback?) {
        dialogFragment = ConfirmDialogFragment(content, confirmAction, null)
        dialogFragment?.setCancelable(false)
        dialogFragment?.dialog?.setCanceledOnTouchOutside(false)
        (dialogFragment as ConfirmDialogFragment).show(activity.supportFragmentManager, ConfirmDialogFragment::class.java.name)
    }

    /**
     * Hiển thị một dialog có nút "Xác nhận" và "Hủy".
     */
    fun showConfirmCancelDialog(
        content: String?,
        confirmAction: ViewClickCallback?,
        cancelAction: ViewClickCallback?
    ) {

        // Unlike showConfirmDialog, this passes the button texts stored by the constructor.
        dialogFragment = ConfirmDialogFragment(content, confirmAction, cancelAction, myConfirmContent, myCancelContent)

        dialogFragment?.setCancelable(false)
        dialogFragment?.dialog?.setCanceledOnTouchOutside(false)
        (dialogFragment as ConfirmDialogFragment).show(activity.supportFragmentManager, ConfirmDialogFragment::class.java.name)
    }


    /**
     * Kết thúc quy trình hiện tại.
     */
    fun killApp() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Đóng lại dialog nếu như đang hiện thị.
     */
    fun dismissDialog() {
        if (dialogFragment != null)
            // dismissAllowingStateLoss lets this run even after the activity has saved its state.
            dialogFragment!!.dismissAllowingStateLoss()
    }

    companion object {
        /**
         * Decodes a string by XOR-ing its characters alternately with 0x68 and 0x5c, starting from the end.
         */
        @JvmStatic
        fun xorDecode(noname: Any): String {
            // Any argument that is not a String throws ClassCastException here.
            val input = noname as String
            val result = CharArray(input.length)
            // Indices are paired from the end. For length 3, index 2 takes 0x68, index 1 takes
            // 0x5c and index 0 takes 0x68.
            var i = input.length - 1
            while (i >= 0) {
                result[i] = (input[i].code xor 0x68).toChar()
                val next = i - 1
                // Only an odd length reaches this, at index 0, which then keeps the 0x68 key.
                if (next < 0) break
                result[next] = (input[next].code xor 0x5c).toChar()
                i = next - 1
            }
            return String(result)
        }

        /**
         * decode and decodeString both just forward to xorDecode.
         */
        @JvmStatic
        fun decode(noname: Any): String = xorDecode(noname)

        @JvmStatic
        fun decodeString(noname: Any): String = xorDecode(noname)
    }
}
