/*
 * Drives the sign-in screen: it validates the typed credentials, runs the login, one-time-code and
 * forgotten-password flows as submitted jobs, and routes the outcome to the EULA or hub screen. UI
 * work from those jobs is posted through JobManager.runMain, and the job waits on a FuturePromise
 * that the posted task or alert resolves, so a dialogue's answer comes back into the job's linear
 * code. Error codes from ServerDetails.Auth all funnel through handleAuthError, which picks a
 * field error, a dialogue or a password-expired prompt. An overlay behind popup fragments is shown
 * or hidden by OverlayHandler from the back-stack size and a count of live change-password
 * fragments.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.authentication.Authentication
import ae.mivovio.staysafe.stayathome.model.authentication.ForgotPasswordOtpResult
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.AuthRetcode
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.SimpleAlert
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.screens.authentication.OtpFragment
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.logcat.LogCatCollector
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.applanga.android.Applanga

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.EnumSet
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.Delegates

/**
 * The Holder must be built after setContentView, because it looks up every view once in its
 * constructor.
 */
class LoginActivity : AppCompatActivity() {


  internal lateinit var holder: LoginActivity.Holder
  /**
   * Created in onCreate; later calls use ?. so a missing model makes the network steps yield null
   * and the flows stop early.
   */
  internal var model: Authentication? = null
  /**
   * Launch parameters read in onCreate and forwarded unchanged to the EULA or hub screen after a
   * successful login.
   */
  private var auxBundle: Bundle? = null
  /**
   * Guards attemptLogin so that a second tap cannot start a second LoginProcedure while one is
   * still running.
   */
  private val alreadyInLogin = AtomicBoolean(false)
  internal val changePasswordCallback = ChangePasswordFragmentCallback()
  /**
   * Registered as a back-stack listener in onCreate and removed in onDestroy.
   */
  internal val overlayHandler = OverlayHandler()

  override fun onCreate(savedState: Bundle?) {
    super.onCreate(savedState)
    Log.d(LOG_TAG, "Created log in activity")
    // Marks the BOOT exceptional state as active as soon as the login screen is created.
    IncommunicadoManager.setIsInExceptionalState(IncommunicadoManager.ExceptionalReasons.BOOT, true)
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    setContentView(R.layout.activity_login)
    this.holder = LoginActivity.Holder(this)
    this.patchTheSlogan()

    auxBundle = ScreenFactory.getLaunchParams(intent)

    this.model = Authentication(this)
    this.holder.loginAdvanced.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        toggle()
      }

      // Shows or hides the server field and the send-log button together, so both always share one
      // visibility.
      private fun toggle() {
        resetErrors()
        var vis: Int
        if (this@LoginActivity.holder.customRegionView.visibility == View.VISIBLE) {
          vis = View.GONE
        } else {
          vis = View.VISIBLE
        }
        this@LoginActivity.holder.customRegionView.visibility = vis
        this@LoginActivity.holder.sendLogButton.visibility = vis
      }
    })

    this.holder.sendLogButton.setOnClickListener(OnLogClick())

    // The send button is wired through setUpLoginSendButton inside launchUI rather than directly
    // here.
    launchUI { setUpLoginSendButton(this@LoginActivity) }
    val version = findViewById<TextView>(R.id.loginVersionText)
    Applanga.setText(version, String.format(getStr(this, R.string.versionFormat), BuildDetails.name()))

    // The splash screen hands the extras it was started with on in the launch bundle.
    if (auxBundle?.getBoolean("ShowKickedAwayMessage", false) == true) {
      SimpleAlert(this, R.string.youWereLoggedOutByAnotherDevice).show()
    }

    // Pre-fills the form from the "LaunchBundleExtra" bundle. Each value is applied only when it
    // is non-null and non-empty, so an absent key leaves the layout's text in place.
    var bundle: Bundle?
    if (intent == null) {
      bundle = null
    } else {
      bundle = intent.getBundleExtra("LaunchBundleExtra")
    }
    if (bundle != null) {
      var userName: String? = bundle.getString(SNAP_USERNAME_LAUNCH_EXTRA)
      var password: String? = bundle.getString(SNAP_PASS_LAUNCH_EXTRA)
      var server: String? = bundle.getString(SNAP_SERVER_LAUNCH_EXTRA)
      if (userName != null && userName.length > 0) {
        Applanga.setText(holder.userNameView, userName)
      }

      if (password != null && password.length > 0) {
        Applanga.setText(holder.passwordView, password)
      }

      // A supplied server opens the custom field, which setServerUriIfExplicit then prefers over
      // the fixed URL.
      if (server != null && server.length > 0) {
        holder.customRegionView.setVisibility(View.VISIBLE)
        Applanga.setText(holder.customRegionView, server)
      }

    }

    this.holder.forgotPasswordButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        forgotPasswordButtonClicked()
      }
    })

    // Lets OverlayHandler see every change in the number of back-stack entries.
    this.supportFragmentManager.addOnBackStackChangedListener(overlayHandler)

    // The sign-up button is shown only when the sign_up_link string is not blank, so an empty link
    // hides it.
    val signUpButton = this.findViewById<Button>(R.id.loginActivitySignUpButton)
    val link = getStr(this, R.string.sign_up_link)
    if (link.isNotBlank()) {
      signUpButton.visibility = View.VISIBLE
      signUpButton.setOnClickListener(SignUpLinkClickListener(link, this))
    } else {
      signUpButton.visibility = View.GONE
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    supportFragmentManager.removeOnBackStackChangedListener(overlayHandler)
  }

  /**
   * Runs in onCreate and again in onResume, so a slogan that still shows its resource key or the
   * literal "null" is blanked each time the screen returns.
   */
  private fun patchTheSlogan() {
    val view = findViewById<TextView>(R.id.loginSloganView)
    val text = view.text.toString()
    if (text.contains("login_slogan") || text == "null") {
      // clear the slogan while it still shows its placeholder
      Applanga.setText(view, "")
    }
  }

  override fun onResume() {
    super.onResume()
    // The keyboard is hidden at once and again 1000 ms later; exceptions from the delayed call are
    // swallowed.
    JobManager.postMain(object :Runnable{
      override fun run() {
        try {
          KeyboardUtils.hideKeyboard(this@LoginActivity)
        } catch (e: Exception) {
          // ignore
        }
      }
    }, 1000)
    KeyboardUtils.hideKeyboard(this)
    patchTheSlogan()
  }

  /**
   * The server URI is set first so that the OTP request in ForgotPasswordSequence goes to the
   * chosen server.
   */
  private fun forgotPasswordButtonClicked() {
    resetErrors()
    setServerUriIfExplicit()
    JobManager.submit(ForgotPasswordSequence())
  }

  /**
   * Checks the username before the password, so at most one field shows an error and takes focus
   * per attempt.
   */
  fun attemptLogin() {
    // compareAndSet makes the check and the claim one step; the flag is cleared either in the
    // job's OnDone or straight away when validation fails.
    if (!alreadyInLogin.compareAndSet(false, true)) {
      return
    }
    resetErrors()
    val username = holder.userNameView.text.toString()
    val password = holder.passwordView.text.toString()

    var focusView: View? = null
    var cancel = false

    if (username.isEmpty()) {
      holder.userNameView.error = getStr(this, R.string.error_field_required)
      focusView = holder.userNameView
      cancel = true
    } else if (password.isEmpty()) {
      holder.passwordView.error = getStr(this, R.string.error_invalid_password)
      focusView = holder.passwordView
      cancel = true
    }
    if (!cancel) {
      setServerUriIfExplicit()
      // OnDone clears the flag after LoginProcedure finishes, whatever its outcome, so the button
      // works again.
      JobManager.submit(LoginProcedure(username, password), "LoginTask", object : JobManager.OnDone {
        override fun onDone(e: Throwable?) {
          alreadyInLogin.set(false)
        }
      })
    } else {
      focusView?.requestFocus()
      // Draws attention to the empty field by scaling it from twice its size down to normal over
      // 200 ms.
      var a =  ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f)
      a.interpolator = AccelerateDecelerateInterpolator()
      a.duration = 200
      a.backgroundColor = 0xFFFF0000.toInt()
      focusView?.startAnimation(a)
      alreadyInLogin.set(false)
    }
  }

  /**
   * The fixed_server_url resource is used unless the custom field is visible; then its text wins,
   * even when empty.
   */
  private fun setServerUriIfExplicit() {
    var uri = getStr(this, R.string.fixed_server_url)
    if (holder.customRegionView.getVisibility() == View.VISIBLE) {
      uri = holder.customRegionView.text.toString()
    }
    model?.serverUri = uri
  }

  private fun resetErrors() {
    holder.userNameView.error = null
    holder.passwordView.error = null
  }

  fun showProgress(show: Boolean) {
    resetErrors()
    // The integer resource is a percentage, so a value of 40 gives the form an alpha of 0.4 while
    // busy.
    val minOpacity = resources.getInteger(R.integer.min_opacity_for_registration_form_in_percent).toFloat() / 100
    val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
    holder.loginFormView.animate().setDuration(shortAnimTime.toLong()).alpha(if (show) minOpacity else 1f)

    holder.progressView.visibility = if (show) View.VISIBLE else View.GONE
    // Visibility is set before the fade and again when it ends, so the final state holds even if
    // the listener fires for a later animation.
    holder.progressView.animate().setDuration(shortAnimTime.toLong()).alpha(if (show) 1f else 0f).setListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(
          animation: Animator) {
        holder.progressView.visibility = if (show) View.VISIBLE else View.GONE
      }
    })
  }

  private fun showProgressOnMain(show: Boolean) {
    JobManager.runMain(object : Runnable {
      public override fun run() {
        this@LoginActivity.showProgress(show)
      }
    })
  }

  /**
   * Runs on the main thread because it starts an activity and finishes this one.
   */
  private fun onSuccessfulLogin() {
    JobManager.runMain(object : Runnable {
      public override fun run() {
        var packageName = packageName
        // When the permission profile skips the EULA, acceptance is recorded in Prefs and the hub
        // opens single-top; otherwise EulaActivity opens. Both carry auxBundle.
        if (PermissionProfileResolver.shouldSkipEula(packageName)) {
          Prefs.write(this@LoginActivity, "UserAcceptedEula", true)
          var intent = ScreenFactory.goToHubActivityIntent(this@LoginActivity).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
          startActivity(ScreenFactory.addLaunchParamsExtra(intent, auxBundle))
        } else {
          var intent = Intent(this@LoginActivity, EulaActivity::class.java)
          startActivity(ScreenFactory.addLaunchParamsExtra(intent, auxBundle))
        }

        // The kicked-away notification is cleared because the user has now signed in again.
        NotificationsWrapper.removeKickedAwayNotification(this@LoginActivity)
        finish()
      }
    })
  }

  /**
   * Maps a failed Auth to user feedback and returns a promise the caller may wait on. A null auth
   * has no error code and no retcode, so it ends in the connectionError dialogue.
   */
  internal fun handleAuthError(auth: ServerDetails.Auth?): FuturePromise<Boolean> {
    // The server's own message is kept for the fallback dialogue; it is replaced only when absent.
    var msg: String = auth?.errorMessage ?: getStr(this, R.string.connectionError)
    when (auth?.errorCode) {
      AuthRetcode.InvalidUserNameOrPassword -> return onWrongPassword(msg)
      AuthRetcode.UserNotAuthorized -> return onUnauthorised(getStr(this, R.string.user_unauthorised))
      AuthRetcode.UserLockedOut -> return onUnauthorised(getStr(this, R.string.user_blocked))
      AuthRetcode.PasswordExpired -> return onPasswordExpired(getStr(this, R.string.password_expired))
      AuthRetcode.UserNotApproved -> return onUnauthorised(getStr(this, R.string.user_not_approved))
      AuthRetcode.ResetKeyExpired -> return showErrorDialogue(getStr(this, R.string.otp_expired))
      AuthRetcode.ResetKeyInvalid -> return showErrorDialogue(getStr(this, R.string.resetKeyInvalid))
      AuthRetcode.TwoPhaseAuthRequiredButNotPossible -> return showErrorDialogue(getStr(this, R.string.twoPhaseAuthNotPossibleMessage))
      else -> {}
    }
    // For any unlisted code, an IOException behind the HTTP retcode is shown as a connection error
    // instead of the server text.
    val e = auth?.httpRetcode?.exception
    return showErrorDialogue(if (e is IOException) getStr(this, R.string.connectionError) else msg)
  }

  private fun showErrorDialogue(message: String, title: String = getStr(this, R.string.loginError)): FuturePromise<Boolean> {
    return SimpleAlert(this, message).setTitle(title).show().promise
  }

  /**
   * The promise is resolved by PasswordExpiredAlertTask; LoginProcedure resets the password only
   * when it resolves to true.
   */
  private fun onPasswordExpired(message: String): FuturePromise<Boolean> {
    val promise: FuturePromise<Boolean> = FuturePromise.create()
    JobManager.runMain(PasswordExpiredAlertTask(this, message, promise))
    return promise
  }

  /**
   * Marks the password field on the main thread while the alert is built and its promise returned
   * at once.
   */
  private fun onWrongPassword(message: String): FuturePromise<Boolean> {
    JobManager.runMain(object : Runnable {
      override fun run() {
        holder.passwordView.error = getStr(this@LoginActivity, ae.mivovio.staysafe.stayathome.R.string.error_incorrect_username_or_password)
        holder.passwordView.requestFocus()

      }
    })
    // An empty server message falls back to the generic wrong-credentials string.
    val msg = if (message.isEmpty())
      getStr(this, R.string.error_incorrect_username_or_password)
    else
      message

    return SimpleAlert(this, msg).setTitle(R.string.loginError).show().promise
  }

  /**
   * No dialogue is shown; the message goes on the username field and the promise resolves true as
   * soon as that is done.
   */
  private fun onUnauthorised(message: String): FuturePromise<Boolean> {
    val promise: FuturePromise<Boolean> = FuturePromise.create()
    JobManager.runMain(object : Runnable {
      override fun run() {
        holder.userNameView.error = message
        holder.userNameView.requestFocus()
        // Resolving here lets a caller waiting on the promise go on right after the field is
        // marked.
        promise.resolve(true)
      }
    })
    return promise
  }

  private fun onFailedLogin() {
    JobManager.runMain(object : Runnable {
      override fun run() {
        SimpleAlert(this@LoginActivity, R.string.loginError).show()
      }
    })
  }

  internal fun hideOverlay() {
    this.holder.overlay.visibility = View.GONE
  }

  internal fun showOverlay() {
    this.holder.overlay.visibility = View.VISIBLE
  }

  /**
   * Caches every view used by the activity so later code reads fields instead of calling
   * findViewById.
   */
  internal class Holder constructor(activity: Activity) {
    val userNameView: EditText = activity.findViewById<EditText>(R.id.username)
    val passwordView: EditText = activity.findViewById<EditText>(R.id.password)
    val customRegionView: EditText = activity.findViewById<EditText>(R.id.customRegionEdit)
    val loginFormView: ViewGroup = activity.findViewById<ViewGroup>(R.id.loginControlsContainer)
    val progressView: ProgressBar = activity.findViewById<ProgressBar>(R.id.login_progress)
    val forgotPasswordButton: Button = activity.findViewById<Button>(R.id.loginActivityForgotPasswordButton)
    val loginSendButton: Button = activity.findViewById<Button>(R.id.login_send_button)
    val loginAdvanced: Button = activity.findViewById<Button>(R.id.login_advanced)
    val sendLogButton: Button = activity.findViewById<Button>(R.id.loginSendLog)
    val overlay: View = activity.findViewById<View>(R.id.loginOverlayContainer)
  }


  /**
   * Shows the OTP fragment on the main thread and waits for it to deliver an Auth; null, the given
   * default, means no usable result.
   */
  private fun otpSubSequence(userName: String, password: String, auth: ServerDetails.Auth): ServerDetails.Auth? {
    val promise: FuturePromise<ServerDetails.Auth?> = FuturePromise.create()
    JobManager.runMain(ShowOtpFragmentTask(this, auth, promise, userName, password))
    return promise.get(null)
  }

  /**
   * Offers a resend option and tells the OTP fragment to run one more iteration, keeping the trial
   * Auth and showing the wrong-code message.
   */
  internal fun handleSingleOtpFailure(fragment: OtpFragment<ServerDetails.Auth>, userName: String, password: String, trialAuth: ServerDetails.Auth?): OtpFragment.IterationResult<ServerDetails.Auth> {
    fragment.showResend(SingleOtpFailureLambda(this, userName, password, fragment))
    return OtpFragment.IterationResult(OtpFragment.DoWhat.ONE_MORE_ITERATION, trialAuth, getStr(this, R.string.twoPhaseCodeIsWrong))
  }

  /**
   * Masks a contact so only part of it is shown. Dashes are never masked.
   */
  private fun obfuscateMedia(media: ServerDetails.OtpMedia, value: String): String {
    var r = when(media) {
      // For SMS, every character except the last four is masked: "0501234567" has length 10, so
      // indices 0 to 5 become "******4567". Values of four characters or fewer keep the range
      // empty and stay unmasked.
      ServerDetails.OtpMedia.SMS -> 0 until (value.length - 4)
      ServerDetails.OtpMedia.EMAIL -> {
        val indexOf = value.indexOf("@")
        2..(indexOf - 1)
      }
    }

    return value.mapIndexed() { i: Int, c: Char ->
      if (i in r && !"-".contains(c)) '*' else c
    }.joinToString( "")
  }

  /**
   * Builds the "code was sent to" text for the two-phase step from the Auth's OTP descriptors.
   */
  internal fun sortOutTwoPhaseAuthText(auth: ServerDetails.Auth): String {
    val onlyWithSms = auth.otpDescriptors.filter { it.media == ServerDetails.OtpMedia.SMS && !it.value.isBlank()}
    val onlyWithEmail = auth.otpDescriptors.filter { it.media == ServerDetails.OtpMedia.EMAIL && !it.value.isBlank()}
    // SMS contacts with a non-blank value win over email; among equals the first descriptor is
    // used.
    var bestContact = if (onlyWithSms.isNotEmpty()) {
      onlyWithSms.first()
    } else {
      onlyWithEmail.firstOrNull()
    }

    var obs: String? = null
    if (bestContact != null) {
      obs = obfuscateMedia(bestContact.media, bestContact.value)
    }

    // With no usable SMS or email contact, the text says two-phase authentication is not possible.
    if (obs != null) {
      return getStr(this, R.string.twoPhaseMessageWasSentToTemplate) + "\n" + obs
    } else {
      return getStr(this, R.string.twoPhaseAuthNotPossibleMessage)
    }
  }

  /**
   * Shows a text-entry dialogue through EditTextDialogueTask and returns a promise that holds the
   * typed text; the forgotten-password flow checks isCancelled after get to spot a cancel.
   */
  private fun editTextDialogue(
      title: Int,
      message: String,
      positiveCaption: Int,
      negativeCaption: Int,
      hintResource: Int,
      editTextInputVariations: Int
  ): FuturePromise<String> {
    val promise: FuturePromise<String> = FuturePromise.create()
    JobManager.runMain(EditTextDialogueTask(this, editTextInputVariations, hintResource, title, message, positiveCaption, promise, negativeCaption))
    return promise
  }

  /**
   * Wraps the base context with Applanga so strings in this activity go through it.
   */
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(Applanga.wrap(newBase))
  }

  /**
   * Runs as a submitted job; it blocks on promises while dialogues are shown and posts every UI
   * change through runMain.
   */
  internal inner class LoginProcedure(private val userName: String, private val password: String) : Runnable {
    val activity: LoginActivity get() = this@LoginActivity

    override fun run() {
      var success = true
      this@LoginActivity.showProgressOnMain(true)
      var auth: ServerDetails.Auth? = this@LoginActivity.model?.authenticate(userName, password)
      this@LoginActivity.showProgressOnMain(false)
      // A failed first step may still lead to login: only two-phase authentication can replace
      // auth with a successful OTP result. Every other failure ends here after its feedback.
      if (auth == null || !auth.isSuccess()) {
        var otpAuth: ServerDetails.Auth? = null
        // For an expired password, the job waits on the alert's answer and, if true, submits
        // ResetExpiredPassword.
        if (auth?.errorCode == AuthRetcode.PasswordExpired) {
          if (handleAuthError(auth).get(false)) {
            JobManager.submit(ResetExpiredPassword(this.userName, this.password))
          }
        } else if (auth?.errorCode == AuthRetcode.TwoPhaseAuthRequired) {
          otpAuth = otpSubSequence(this.userName, this.password, auth)
        } else {
          handleAuthError(auth)
        }
        // Expired-password, plain-error and failed-OTP cases all leave otpAuth null and return
        // here.
        if (otpAuth == null) {
          return
        }
        auth = otpAuth
      }

      // isLoggedIn marks a session that already exists; the user must confirm a forced login or
      // the flow stops. If waiting on the alert throws, success stays false and the flow ends in
      // onFailedLogin.
      if (auth!!.isLoggedIn) {
        success = false
        try {
          success = forceLoginAlert(auth!!.httpRetcode.errorDescription).get()
          if (!success) {
            return
          }
        } catch (e: Exception) {

        }

      }
      // doLogin is the second network step; a null result counts as failure.
      if (success) {
        this@LoginActivity.showProgressOnMain(true)
        var loginResult = this@LoginActivity.model?.doLogin(auth)
        success = loginResult != null && loginResult.isSuccess
        this@LoginActivity.showProgressOnMain(false)
      }
      if (success) {
        onSuccessfulLogin()
      } else {
        onFailedLogin()
      }
    }

    /**
     * Uses the server's description when it is not null or empty, otherwise the default
     * force-login text.
     */
    private fun forceLoginAlert(serverMessage: String?): Future<Boolean> {
      var msg = serverMessage.orIfNullOrEmpty(getStr(this@LoginActivity, R.string.error_force_login_message))
      val promise: FuturePromise<Boolean> = FuturePromise.create()
      JobManager.runMain(ForceLoginAlertTask(this, msg, promise))
      return promise
    }
  }

  /**
   * Ties the overlay count to one ChangePasswordFragment: +1 on create, -1 on destroy, after which
   * the observer detaches itself.
   */
  internal class FragmentLifeCycleObserver(
      private val fragment: ChangePasswordFragment,
      val overlayHandler: OverlayHandler
  ): LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun connectListener() {
      overlayHandler.countUp()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun disconnectListener() {
      overlayHandler.countDown()
      fragment.lifecycle.removeObserver(this)
    }
  }

  /**
   * Keeps the overlay visible while the back stack has entries or any change-password fragment is
   * alive.
   */
  internal inner class OverlayHandler: FragmentManager.OnBackStackChangedListener {
    val activity: LoginActivity get() = this@LoginActivity

    /**
     * Dropping to zero back-stack entries hides the overlay at once, whatever the fragment count.
     */
    private var backStackCount by Delegates.observable(0) { prop, old, new -> if (new == 0) hideOverlay() }
    /**
     * Each change re-evaluates: the overlay hides only when both counts are zero, otherwise it is
     * shown. For example, 1 to 0 with no back-stack entries hides it.
     */
    internal var overlayRefCounter by Delegates.observable(0) { prop, old, new -> if (new == 0 && backStackCount == 0) hideOverlay() else showOverlay() }

    /**
     * Copies the fragment manager's entry count so the observable on backStackCount runs.
     */
    override fun onBackStackChanged() {
      backStackCount = supportFragmentManager.backStackEntryCount
    }

    fun countUp() {
      overlayRefCounter += 1
    }

    fun countDown() {
      overlayRefCounter -= 1
    }
  }

  private inner class OnLogClick : View.OnClickListener {

    override fun onClick(v: View) {
      LogCatCollector.sendLog(this@LoginActivity)
    }
  }

  /**
   * Trades the expired credentials for an access token and opens the password-change step with it.
   */
  internal inner class ResetExpiredPassword(val userName: String, val password: String) : Runnable {
    val activity: LoginActivity get() = this@LoginActivity

    public override fun run() {
      var auth: ServerDetails.Auth? =
          this@LoginActivity.model?.authenticateWithExpiredCredentials(userName, password)
      var token: String? = null
      // A token is kept only when the Auth succeeded; an unsuccessful Auth yields null even if it
      // carries a token.
      if (auth != null && auth.accessToken != null) {
        token = auth.accessToken.takeIf { auth.isSuccess() }
      }
      // With no token, the error is shown and the job waits for it to be dismissed; any exception
      // while waiting is printed and ignored.
      if (token == null || token.isEmpty()) {
        try {
          handleAuthError(auth).get()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return
      }
      JobManager.runMain(ResetExpiredPasswordTask(this, token))
    }

  }

  /**
   * Receives events from the change-password fragment by the type string; types other than
   * "Success" and "Failure" are ignored.
   */
  internal inner class ChangePasswordFragmentCallback : FragmentCallback {
    override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?) {
      when (type) {
        "Success" -> {
          Log.d(LOG_TAG, "Successful change pass")
          // Removing the fragment destroys it, which lowers the overlay count through
          // FragmentLifeCycleObserver.
          this@LoginActivity.supportFragmentManager.beginTransaction().remove(fragment).commit()
        }

        "Failure" -> Log.d(LOG_TAG, "Failed to change pass")
      }
    }

  }

  /**
   * Posted to the main thread once the OTP step succeeds, since it adds a fragment.
   */
  private inner class ForgotPasswordSuccessRunnable(private val sequence: ForgotPasswordSequence, private val auth: ServerDetails.Auth?) : Runnable {

    public override fun run() {
      // Without an access token nothing is shown and the flow just ends.
      val token = auth?.accessToken ?: return
      sequence.showChangePasswordFragment(token)
    }
  }

  /**
   * Runs the forgotten-password flow as one submitted job; any exception is logged, so a failure
   * ends the flow quietly.
   */
  internal inner class ForgotPasswordSequence : Runnable {
    val activity: LoginActivity get() = this@LoginActivity

    public override fun run() {
      try {
        forgotPasswordSequence()
      } catch (e: Exception) {
        Log.printStackTrace(e)
      }

    }

    /**
     * Steps in order: ask for the username, request a code, confirm it was sent, then loop asking
     * for the code until it is accepted, cancelled, or rejected with a non-retryable error.
     */
    private fun forgotPasswordSequence() {
      var promise: FuturePromise<String> = editTextDialogue(-1, getStr(this@LoginActivity, R.string.resetPassEnterUsername), R.string.send, android.R.string.cancel, R.string.prompt_username, EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME)
      var userName = promise.get()
      // get returns once the dialogue closes; a cancel is read from isCancelled, not from the
      // value.
      if (promise.isCancelled) {
        return
      }
      // An empty username is refused before any request is made.
      if (userName.isEmpty()) {
        SimpleAlert(this@LoginActivity, R.string.error_invalid_username).show()
        return
      }
      this@LoginActivity.showProgressOnMain(true)
      var otpResult = this@LoginActivity.model?.requestForgotPasswordOtp(userName)
      this@LoginActivity.showProgressOnMain(false)
      // A null result comes from a missing model and ends the flow with no message.
      if (otpResult == null) {
        return
      }
      // A failed code request is reported through OtpFailureTask and the flow stops.
      if (!otpResult!!.isSuccess) {
        handleOtpFailure(otpResult)
        return
      }
      // The alert cannot be closed by touching outside it, so the user has to confirm or cancel
      // explicitly.
      val alertPromise: FuturePromise<Boolean> = SimpleAlert(this@LoginActivity, R.string.verificationCodeHasBeenSent)
          .setDismissOnTouchOutside(false).show().promise
      alertPromise.get()
      if (alertPromise.isCancelled) {
        return
      }

      // The loop ends on success, when keepOn turns false, or by return when a dialogue is
      // cancelled.
      var keepOn = true
      var otpCode: String? = null
      var ref: ServerDetails.Auth? = null
      var isNoLongerInvalidUserNamePassword = false

      while (keepOn && !isNoLongerInvalidUserNamePassword) {
        if (otpResult!!.isSuccess) {
          val otpPromise: FuturePromise<String> =
              editTextDialogue(-1, getStr(this@LoginActivity, R.string.resetPassEnterOtp), R.string.next, android.R.string.cancel, R.string.promptOtp, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
          otpCode = otpPromise.get()
          if (otpPromise.isCancelled) {
            return
          }
          // An empty code shows an alert, waits for it, and restarts the pass without calling the
          // server.
          if (otpCode == null || otpCode.isEmpty()) {
            SimpleAlert(this@LoginActivity, R.string.verifyCodeRequired).setTitle(R.string.detailsMissing).show().promise.get()
            continue
          }
        } else {
          keepOn = keepOnWithOtpTrials(otpResult)
        }
        if (otpCode != null && keepOn) {
          this@LoginActivity.showProgressOnMain(true)
          ref = this@LoginActivity.model?.authenticateWithOtp(otpResult!!.domain, userName, otpCode)
          this@LoginActivity.showProgressOnMain(false)
          // Success ends the loop; the same call also decides whether a failure may be retried.
          isNoLongerInvalidUserNamePassword = ref != null && ref!!.isSuccess()
          val set = EnumSet.of((AuthRetcode.InvalidUserNameOrPassword), (AuthRetcode.ResetKeyInvalid))
          // Only InvalidUserNameOrPassword and ResetKeyInvalid allow another attempt, after their
          // error is shown; any other code or a null ref ends the loop.
          keepOn = ref?.errorCode != null && set.contains(ref!!.errorCode)
          if (!isNoLongerInvalidUserNamePassword && keepOn) {
            this@LoginActivity.handleAuthError(ref).get()
          }
        }
      }
      // On success the token goes to the main thread to open the change-password fragment;
      // otherwise the last error is shown and the job waits for it.
      if (ref != null && ref!!.isSuccess()) {
        JobManager.runMain(ForgotPasswordSuccessRunnable(this, ref))
        return
      }
      this@LoginActivity.handleAuthError(ref).get()
    }

    /**
     * Always reports a non-null failure, but allows further trials only for the FAILED outcome.
     */
    private fun keepOnWithOtpTrials(otpResult: ForgotPasswordOtpResult?): Boolean {
      var keepOn = false
      if (otpResult != null) {
        if (otpResult!!.outcome === ForgotPasswordOtpResult.Outcome.FAILED) {
          keepOn = true
        }
        handleOtpFailure(otpResult)
      }
      return keepOn
    }

    /**
     * Posted to the main thread because it shows UI.
     */
    private fun handleOtpFailure(otpResult: ForgotPasswordOtpResult) {
      JobManager.runMain(OtpFailureTask(this, otpResult))
    }

    /**
     * Chooses the alert text from the request outcome; any outcome not listed gets failed_to_send.
     */
    fun showOtpRequestErrorMessage(otpResult: ForgotPasswordOtpResult?) {
      if (otpResult == null) {
        Log.v(LOG_TAG, "Can not handle error message from nothing")
        return
      }
      val msgRes: Int
      when (otpResult!!.outcome) {
        ForgotPasswordOtpResult.Outcome.SENT_SUCCESSFULLY -> msgRes = R.string.sent_successfully
        ForgotPasswordOtpResult.Outcome.USER_NOT_FOUND -> msgRes = R.string.user_not_found
        ForgotPasswordOtpResult.Outcome.INVALID_EMAIL_OR_PHONE_NUMBER -> msgRes = R.string.error_invalid_email_or_phone
        ForgotPasswordOtpResult.Outcome.PASSWORD_EXPIRED -> msgRes = R.string.password_expired
        ForgotPasswordOtpResult.Outcome.UNAUTHORISED -> msgRes = R.string.user_unauthorised
        else -> msgRes = R.string.failed_to_send
      }
      SimpleAlert(this@LoginActivity, msgRes).show()
    }

    /**
     * Builds the change-password fragment with the recovery token in its arguments and adds it to
     * the popup container.
     */
    fun showChangePasswordFragment(passwordRecoveryToken: String) {
      var frag = ChangePasswordFragment()
      var args = Bundle()
      args.putString("PasswordRecoveryToken", passwordRecoveryToken)
      // The callback is held through a WeakReference and is passed with the fragment's class name.
      frag.setCustomArgs(frag.javaClass.simpleName, WeakReference(changePasswordCallback))
      frag.arguments = args
      // The observer must be added before the commit so that the fragment's ON_CREATE raises the
      // overlay count.
      frag.lifecycle.addObserver(FragmentLifeCycleObserver(frag, overlayHandler))
      this@LoginActivity.supportFragmentManager.beginTransaction().add(R.id.popupFragmentContainer, frag, frag.name).commit()
    }
  }

  /**
   * Keys read from the launch bundle to pre-fill the form in onCreate.
   */
  companion object {

    private val LOG_TAG = "LoginActivity"

    private val SNAP_USERNAME_LAUNCH_EXTRA = "SnapUsernameExtra"
    private val SNAP_PASS_LAUNCH_EXTRA = "SnapUsernamePass"
    private val SNAP_SERVER_LAUNCH_EXTRA = "SnapUsernameServer"
  }
}
