/*
 * Transfer record; done, status and error change during progress.
 */
package xyz.galvara.xmesh

data class Transfer(val id: String, val name: String, val peer: String, val direction: String,
                    var done: Long, val total: Long, var status: String, var error: String = "")
