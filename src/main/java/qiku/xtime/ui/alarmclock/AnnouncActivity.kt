/*
 * Shows a notice screen whose body text is filled in from format-string resources, then reports
 * the user's choice to the calling activity as a result code. Accepting sets the OK code and
 * finishes. The back key sets the cancel code and finishes. The cancel button only shows a toast
 * and leaves the screen open. A second text view shows the agreement and policy strings as
 * clickable links.
 */
package qiku.xtime.ui.alarmclock

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.dalrira.android.xtime.R
import qiku.xtime.logic.utils.UserLicenseAndPolicy
import qiku.xtime.ui.base.BaseActivity

class AnnouncActivity : BaseActivity() {
    /**
     * Result codes the caller reads after this activity finishes; OK is set on accept, and CANCEL
     * is set only through the back key.
     */
    private val ANNOUNCE_ABROAD_RESULTCODE_OK = 1005
    private val ANNOUNCE_ABROAD_RESULTCODE_CANCEL = 1006
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announce_layout)
        val content: String = resources.getString(R.string.announce_text_abroad)
        val announceContent:TextView = findViewById<TextView>(R.id.announce_content);
        val strAry = arrayOf(resources.getString(R.string.app_label),resources.getString(R.string.manage_schedule),
        resources.getString(R.string.storage_permission),resources.getString(R.string.location_permission),
        resources.getString(R.string.phone_permission),resources.getString(R.string.imei_permission),
        resources.getString(R.string.mac_permission),resources.getString(R.string.device_permission),
        resources.getString(R.string.manu_permission),resources.getString(R.string.language_permission),
        resources.getString(R.string.operator_permission),resources.getString(R.string.android_permission),
        resources.getString(R.string.resolution_permission),resources.getString(R.string.system_permission),
        resources.getString(R.string.app_permission))
        // The spread array supplies fifteen positional arguments in order. The
        // announce_text_abroad format must not reference more than that, or String.format throws
        // at runtime.
        val result = String.format(content, *strAry)
        announceContent.text = result
        findViewById<TextView>(R.id.tv_title).setText(R.string.service_title);
        // Cancel sets no result and does not finish; it only shows a toast.
        findViewById<Button>(R.id.button_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showToast()
            }
        })
        findViewById<Button>(R.id.button_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(ANNOUNCE_ABROAD_RESULTCODE_OK)
                finish()
            }
        })
        val uriUserLicense: String = resources.getString(R.string.user_agreement)
        val uriUserPrivacy: String = resources.getString(R.string.privacy_policy) 
        val resource = resources.getString(R.string.declare_content)
        // The privacy string fills the format's first placeholder and the agreement string the
        // second.
        val new_result = String.format(resource, uriUserPrivacy, uriUserLicense)
        findViewById<TextView>(R.id.declear_txt).setMovementMethod(LinkMovementMethod.getInstance()) // so the links in the text respond to clicks
        findViewById<TextView>(R.id.declear_txt).setText(
            UserLicenseAndPolicy.buildDualLinkText(new_result, uriUserLicense, uriUserPrivacy, 3, 2)
        )
    }

    private fun exitApp() {
        setResult(ANNOUNCE_ABROAD_RESULTCODE_CANCEL)
        finish()
    }

    private fun showToast() {
        var res = String.format(getString(R.string.service_toast), getString(R.string.privacy_policy),
            getString(R.string.user_agreement))
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        exitApp()
    }
}
