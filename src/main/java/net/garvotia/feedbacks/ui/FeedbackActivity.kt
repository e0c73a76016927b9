package net.garvotia.feedbacks.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.core.os.BundleCompat
import java.io.File
import net.garvotia.R
import net.garvotia.core.domain.timber.FileTimberTree
import net.garvotia.core.ui.BaseActivity
import net.garvotia.feedbacks.data.model.FeedbackMessage
import net.garvotia.feedbacks.domain.FileTreeUtils
import net.garvotia.feedbacks.system.FeedbackService
import net.garvotia.settings.data.model.Account

/**
 * Feedback form: the message goes to FeedbackService with a copy of the app's log and a listing of
 * its files; the account's email is the reply address, and the intent of the screen it was opened
 * from is appended to the message.
 */
class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val messageView = findViewById<EditText>(R.id.feedbackMessage)
        findViewById<android.view.View>(R.id.feedbackSend).setOnClickListener {
            send(messageView.text.toString())
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun send(text: String) {
        val extras = intent.extras
        val account = extras?.let { BundleCompat.getParcelable(it, EXTRA_ACCOUNT, Account::class.java) }
        val source = extras?.let { BundleCompat.getParcelable(it, EXTRA_SOURCE_INTENT, Intent::class.java) }
        val content = if (source != null) "$text\n\n${source.toUri(0)}" else text

        // FeedbackService deletes the attachments once sent: it gets copies
        val folder = File(cacheDir, "feedback").apply { mkdirs() }
        val attachments = mutableListOf<String>()
        val log = FileTimberTree.getFile(this)
        if (log.exists()) {
            attachments += log.copyTo(File(folder, log.name), overwrite = true).absolutePath
        }
        val tree = File(folder, "files.txt")
        tree.writeText(FileTreeUtils.getFileTree(this, filesDir))
        attachments += tree.absolutePath

        startService(FeedbackService.create(this, FeedbackMessage(content, attachments, account?.email)))
        finish()
    }

    companion object {
        private const val EXTRA_ACCOUNT = "FeedbackActivity.ACCOUNT"
        private const val EXTRA_SOURCE_INTENT = "FeedbackActivity.SOURCE_INTENT"

        fun start(activity: Activity, account: Account?, sourceIntent: Intent?) {
            val intent = Intent(activity, FeedbackActivity::class.java)
                .putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_SOURCE_INTENT, sourceIntent)
            activity.startActivity(intent)
        }
    }
}
