/*
 * Adapts a plain onCancel callback to ImageSelectCancelListener by forwarding each
 * onImageSelectCancel call to it.
 */
package gun0912.tedimagepicker.builder.listener

interface OnCancelListener : ImageSelectCancelListener {
    fun onCancel()

    override fun onImageSelectCancel() = onCancel()
}
