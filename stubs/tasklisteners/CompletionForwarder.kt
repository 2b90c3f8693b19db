// Stand-in for the FlutterFire auth plugin's task-completion listener (not served by any reachable registry).
package tasklisteners

import authplugin.ReplyCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import results.ResultFactory

class CompletionForwarder(
    private val sink: ReplyCallback,
    private val kind: Int,
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) {
            sink.reply(task.result)
        } else {
            sink.reply(ResultFactory.failure(task.exception ?: Exception("Task failed without an exception")))
        }
    }
}
