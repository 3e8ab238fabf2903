package xyz.galvara.xmesh

/**
 * Rejects the transfer, then rebinds the activity.
 */
class BindFilesRejectAction(
    private val item: Transfer,
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        // Rebind happens after reject returns, so the view is rebuilt afterwards.
        FileDrop.reject(item.id)
        activity.bind()
    }
}
