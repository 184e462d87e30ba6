package de.weldazo.handicapx

import android.app.Application
import org.acra.ReportField
import org.acra.config.coreConfiguration
import org.acra.config.dialog
import org.acra.config.mailSender
import org.acra.config.toast
import org.acra.data.StringFormat
import org.acra.ktx.initAcra

class HandicapX : Application() {
    override fun onCreate() {
        super.onCreate()

        // ACRA is initialised before anything else so a crash during later startup, including the
        // shared preference setup, is still reported.
        initAcra()
        // SharedPrefManager needs an application context and is set up here, once per process,
        // before any activity can use it.
        initSharedPrefManager()
    }

    private fun initSharedPrefManager() {
        SharedPrefManager.init(this)
    }

    private fun initAcra() {
        initAcra {
            setBuildConfigClass(BuildConfig::class.java)
            setReportFormat(StringFormat.JSON)
            coreConfiguration {
                // Reports carry only these fields, including logcat output.
                setReportContent(
                    listOf(
                        ReportField.APP_VERSION_CODE,
                        ReportField.APP_VERSION_NAME,
                        ReportField.ANDROID_VERSION,
                        ReportField.PHONE_MODEL,
                        ReportField.CUSTOM_DATA,
                        ReportField.STACK_TRACE,
                        ReportField.LOGCAT
                    )
                )
            }
            toast {
                setText(getString(R.string.crash_toast_text))
            }
            dialog {
                setText(getString(R.string.crash_dialog_text))
            }
            mailSender {
                setMailTo("crashes@app.example")
                // The report is sent inline in the mail body, not as an attachment.
                setReportAsFile(false)
            }
        }
    }
}
