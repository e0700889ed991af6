package callback

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView

/** The print callback: prints the page of a WebView through the system PrintManager. */
class CallbackFactory {
    fun invoke(view: WebView) {
        val printManager = view.context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = "Document"
        printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
    }
}
