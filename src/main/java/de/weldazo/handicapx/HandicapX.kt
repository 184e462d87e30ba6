/*
 * Sets up process-wide services when the Android application starts. Crash reporting through ACRA
 * is configured first, then the shared-preference manager is initialized, so a crash during that
 * second step can already be reported.
 */
package de.weldazo.handicapx

import android.app.Application
import org.acra.ReportField
import org.acra.config.dialog
import org.acra.config.mailSender
import org.acra.config.toast
import org.acra.data.StringFormat
import org.acra.ktx.initAcra

class HandicapX : Application() {
    override fun onCreate() {
        super.onCreate()

        initAcra()
        initSharedPrefManager()
    }

    private fun initSharedPrefManager() {
        SharedPrefManager.init(this)
    }

    private fun initAcra() {
        initAcra {
            buildConfigClass = BuildConfig::class.java
            reportFormat = StringFormat.JSON
            // Reports include only these fields, serialized as JSON.
            reportContent = listOf(
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT
            )
            toast {
                text = getString(R.string.crash_toast_text)
            }
            dialog {
                text = getString(R.string.crash_dialog_text)
            }
            // Reports are sent by email, with the report in the message body rather than as an
            // attachment, because reportAsFile is false.
            mailSender {
                mailTo = "crashes@app.example"
                reportAsFile = false
            }
        }
    }
}
