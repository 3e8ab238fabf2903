package xyz.galvara.xmesh

/**
 * Cancels the transfer, then rebinds the activity.
 */
class BindFilesCancelAction(
    private val item: Transfer,
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        // Rebind happens after cancel returns, so the view is rebuilt afterwards.
        FileDrop.cancel(item.id)
        activity.bind()
    }
}
