package xyz.galvara.xmesh

/**
 * Accepts the transfer, then rebinds the activity.
 */
class BindFilesAcceptAction(
    private val item: Transfer,
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        // Rebind happens after accept returns, so the view is rebuilt afterwards.
        FileDrop.accept(item.id)
        activity.bind()
    }
}
