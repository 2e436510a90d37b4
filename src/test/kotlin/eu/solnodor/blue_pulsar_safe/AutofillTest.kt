/*
 * Exercises the autofill channel and SolnoDorAutofillService under Robolectric. Each test launches
 * the app and switches the shadow AutofillManager between the app's own service and another
 * provider, then checks channel replies, started intents and the contents of
 * AutofillCredentialStore. The fill tests build real views in a throwaway activity and capture
 * them as an AssistStructure that claims another app's component. They pass it to the service with
 * a callback that stores the answer, so the FillResponse can be inspected directly.
 */
package eu.solnodor.blue_pulsar_safe

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.provider.Settings
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val activity = launchApp()
    private val own = ComponentName(activity, SolnoDorAutofillService::class.java)
    private val other = ComponentName("com.other.passwords", "com.other.passwords.Fill")
    /**
     * Only a and b are valid: the third entry has no id and the fourth an empty password, so
     * storing all four keeps two. a has a username and a www host; b has a bare host on another
     * domain.
     */
    private val credentials = listOf(
        mapOf("id" to "a", "title" to "Shop", "username" to "anna", "password" to "p1", "url" to "https://www.example.com"),
        mapOf("id" to "b", "title" to "Mail", "password" to "p2", "url" to "mail.other.org"),
        mapOf("title" to "no id", "password" to "p3"),
        mapOf("id" to "d", "title" to "no password", "password" to ""),
    )

    /**
     * Sets which component the app's status checks see as the active autofill service.
     */
    private fun setActiveService(component: ComponentName) =
        shadowOf(activity.getSystemService(AutofillManager::class.java)).setAutofillServiceComponentName(component)

    private fun storedIds() = AutofillCredentialStore.snapshot().map { it.id }

    @Test
    fun statusAndSetUpRememberTheProviderThatWasActive() {
        setActiveService(other)
        // A component from a package Robolectric does not know is labelled by its package name.
        val before = activity.call("autofill", "getStatus").value as Map<*, *>
        assertEquals(false, before["solnoDorActive"])
        assertEquals("com.other.passwords", before["activeLabel"])
        // While another provider is active, requestEnable opens the system prompt for picking this
        // app and returns true.
        assertEquals(true, activity.call("autofill", "requestEnable").value)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, request.action)
        assertEquals("package:${activity.packageName}", request.dataString)

        // Once the app's own service is active, the earlier provider stays in lastExternalLabel,
        // and requestEnable returns true without starting any screen.
        setActiveService(own)
        val after = activity.call("autofill", "getStatus").value as Map<*, *>
        assertEquals(mapOf("supported" to true, "solnoDorActive" to true, "activeLabel" to "SolnoDor Safe",
            "lastExternalLabel" to "com.other.passwords"), after)
        assertEquals(true, activity.call("autofill", "isEnabled").value)
        assertEquals(true, activity.call("autofill", "requestEnable").value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun providerSettingsOpenTheFirstScreenThatResolves() {
        // With no activity resolving any settings screen, nothing starts and false comes back;
        // registering one for ACTION_SECURITY_SETTINGS is enough for it to be opened.
        assertEquals(false, activity.call("autofill", "openProviderSettings").value)
        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "S" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SECURITY_SETTINGS), settings)
        assertEquals(true, activity.call("autofill", "openProviderSettings").value)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun credentialsAreKeptPrioritizedAndCleared() {
        setActiveService(own)
        assertEquals(true, activity.call("autofill", "updateCredentials", credentials).value)
        assertEquals(listOf("a", "b"), storedIds())
        // Prioritizing b moves it to the front and keeps a after it.
        assertEquals(true, activity.call("autofill", "prioritizeCredential", mapOf("id" to "b")).value)
        assertEquals(listOf("b", "a"), storedIds())
        assertEquals(true, activity.call("autofill", "prepareOneTimeCode", mapOf("code" to "123456")).value)
        assertEquals("123456", AutofillCredentialStore.currentOneTimeCode())
        // Advancing the main looper 35 seconds is enough for the one-time code to expire.
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS)
        assertNull(AutofillCredentialStore.currentOneTimeCode())
        assertEquals(true, activity.call("autofill", "clearCredentials").value)
        assertEquals(emptyList<String>(), storedIds())
    }

    @Test
    fun whileAnotherServiceIsActiveCredentialCallsClearTheStore() {
        setActiveService(other)
        val calls = listOf("updateCredentials" to credentials, "prioritizeCredential" to mapOf("id" to "a"),
            "prepareOneTimeCode" to mapOf("code" to "1"))
        // The store and code are refilled before each call, so every method on its own is shown to
        // clear both while returning false.
        for ((method, arguments) in calls) {
            AutofillCredentialStore.update(credentials)
            AutofillCredentialStore.setOneTimeCode("9")
            assertEquals(false, activity.call("autofill", method, arguments).value)
            assertEquals(emptyList<String>(), storedIds())
            assertNull(AutofillCredentialStore.currentOneTimeCode())
        }
    }

    /** Another app's screen holding [fields], its root reporting [webDomain], as the autofill framework sees it. */
    private fun screen(webDomain: String?, vararg fields: (Activity) -> View, owner: String = "com.other.shop"): AssistStructure {
        // A fresh activity only hosts the views; the package it reports is replaced below by
        // owner.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = object : LinearLayout(screen) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                // A null domain leaves the root without one, as on an app screen.
                webDomain?.let(structure::setWebDomain)
            }
        }
        root.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        fields.forEach { root.addView(it(screen)) }
        screen.setContentView(root)
        // Runs pending main-looper work so the views are attached before the structure is taken.
        ShadowLooper.idleMainLooper()
        // Captures the activity's windows for autofill; setting activityComponent makes the
        // service see owner's package rather than the test app's.
        return AssistStructure(screen, true, 0).apply { activityComponent = ComponentName(owner, "$owner.Login") }
    }

    private fun field(hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT) = { screen: Activity ->
        EditText(screen).apply { this.hint = hint; this.inputType = inputType }
    }

    private fun requestFill(structure: AssistStructure): FillResponse? {
        var response: FillResponse? = null
        // onFailure and onCancellable do nothing, so a failure and an empty answer both leave
        // response null.
        val callback = object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}

            override fun onSuccess(fillResponse: FillResponse?) {
                response = fillResponse
            }

            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }
        // A single context whose focused id is the root node's autofill id.
        val request = FillRequest(1, listOf(FillContext(1, structure, structure.getWindowNodeAt(0).rootViewNode.autofillId!!)), emptyList(), null, 0, null, null)
        // The test relies on the service calling back before onFillRequest returns.
        Robolectric.setupService(SolnoDorAutofillService::class.java)
            .onFillRequest(request, CancellationSignal(), FillCallback(callback, 1))
        return response
    }

    @Test
    fun fillOffersTheOneTimeCodeAndTheCredentialsOfThePageDomain() {
        AutofillCredentialStore.update(credentials)
        AutofillCredentialStore.setOneTimeCode("123456")
        val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val login = screen("login.example.com", field("E-mail"), field("PIN", password), field("2FA"))

        val datasets = requestFill(login)!!.datasets!!.map { set -> set.fieldValues!!.map { it.textValue.toString() } }

        assertEquals(listOf(listOf("123456"), listOf("anna", "p1")), datasets)
    }

    @Test
    fun appsWithoutWebDomainGetOnlyCredentialsForTheirPackageAndOwnScreensNone() {
        AutofillCredentialStore.update(credentials)
        // This app's own screens get nothing, a screen whose only field is hinted Keresés gets
        // nothing, and a Jelszó field of com.other.shop gets nothing while no credential names
        // that package.
        assertNull(requestFill(screen(null, field("Jelszó"), owner = activity.packageName)))
        assertNull(requestFill(screen(null, field("Keresés"))))
        assertNull(requestFill(screen(null, field("Jelszó"))))
        // A credential whose url is a package name matches that app's screen when it has no web
        // domain; its one dataset fills only the single field, with p5.
        AutofillCredentialStore.update(credentials + mapOf("id" to "e", "title" to "App", "password" to "p5", "url" to "com.other.shop"))
        val datasets = requestFill(screen(null, field("Jelszó")))!!.datasets!!
        assertEquals(listOf("p5"), datasets.map { it.fieldValues!!.single().textValue.toString() })
    }
}
