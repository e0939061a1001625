/*
 * Runs a login screen with three modes: verifying an email with a code, setting a new password,
 * and signing in an existing user. Assigning `state` triggers `updateViewState`, which shows the
 * matching fields and instruction text. The continue button, or the IME done action on any field,
 * calls `continueButtonClicked`. That method validates the visible fields and calls the matching
 * `KeyBreezeAPI` request. A successful verify moves the screen to the new-password mode, while a
 * successful activate or login copies the response into `SavedState` and finishes the activity.
 * The new-password step reuses the email and code typed in the first step, so verify has to
 * succeed before activate is sent.
 */
package com.telrero.keybreeze.ui

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import com.telrero.keybreeze.R
import com.telrero.keybreeze.SavedState
import com.telrero.keybreeze.director.KeyBreezeAPI
import com.telrero.keybreeze.extensions.visible
import kotlinx.android.synthetic.main.activity_login.*
import kotlin.properties.Delegates
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.jetbrains.anko.textResource

class LoginActivity : AppCompatActivity() {

    /**
     * Mode values compared against `state`. The tabs reach only modes 1 and 3, and mode 2 is
     * entered only after a verify call succeeds.
     */
    private val VIEW_EMAIL_AND_CODE = 1
    private val NEW_PASSWORD = 2
    private val VIEW_EXISTING_USER_LOGIN = 3

    /**
     * The observer runs `updateViewState` on every assignment, even when the value is unchanged,
     * but not for the initial value.
     */
    var state: Int by Delegates.observable(VIEW_EMAIL_AND_CODE, { _, _, _ ->
        updateViewState()
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        loginContinueButton.setOnClickListener {
            continueButtonClicked()
        }

        loginTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab position 0 selects email-and-code and position 1 selects existing-user
                // login; any other position leaves the state as it is. Selecting tab 0 while in
                // the new-password mode returns to email-and-code.
                when(tab.position){
                    0 -> {
                        state = VIEW_EMAIL_AND_CODE

                    }
                    1 -> {
                        state = VIEW_EXISTING_USER_LOGIN
                    }
                }
            }
        })


        initTextInputLayout(emailWrapper, ValidationType.EMAIL)
        initTextInputLayout(passwordWrapper, ValidationType.PASSWORD)
        initTextInputLayout(newPasswordWrapper, ValidationType.PASSWORD)
        initTextInputLayout(passwordConfirmWrapper, ValidationType.PASSWORD_CONFIRM)
        initTextInputLayout(passcodeWrapper, ValidationType.CODE)

        // Needed because the observable delegate does not fire for its initial value, so without
        // this call every field would keep its layout visibility.
        updateViewState()
    }

    private fun continueButtonClicked() {

        // Hides the error from a previous request before a new attempt.
        loginCallErrorText.visibility = View.GONE

        if (state == VIEW_EMAIL_AND_CODE) {

                // The `&&` short-circuits, so when the email is invalid the code field is not
                // validated and its error text is not refreshed.
                if (validateEmailAndCode()) {
                    // On success only the mode changes; the email and code fields keep their text
                    // while hidden, and activate reads them later.
                    KeyBreezeAPI.verify(emailText.text.toString(), passcodeText.text.toString())
                            .successUi { state = NEW_PASSWORD }
                            .failUi {
                                showErrorMessage(it.message)
                            }

                }
        } else if (state == NEW_PASSWORD) {
            if (validatePasswordAndPasswordConfirm()) {
                val email = emailText.text.toString()
                // Sends the email and code from the first step together with the new password.
                // Unlike the login branch, this branch stores no company value in `SavedState`.
                KeyBreezeAPI.activate(emailText.text.toString(), passcodeText.text.toString(), newPasswordText.text.toString())
                        .successUi { loginResponse ->
                            SavedState.userJWTToken = loginResponse.token
                            SavedState.userId = loginResponse.id
                            SavedState.userRole = loginResponse.role
                            SavedState.userEmail = email
                            SavedState.userName = loginResponse.name
                            SavedState.userPhone = loginResponse.phone
                            finish()
                        }
                        .failUi {
                            showErrorMessage(it.message)
                        }
            }

        } else if (state == VIEW_EXISTING_USER_LOGIN) {
            if (validateEmailAndPassword()) {
                val email = emailText.text.toString()
                KeyBreezeAPI.login(emailText.text.toString(), passwordText.text.toString())
                        .successUi { loginResponse ->
                            SavedState.userJWTToken = loginResponse.token
                            SavedState.userId = loginResponse.id
                            SavedState.userRole = loginResponse.role
                            SavedState.userEmail = email
                            SavedState.userName = loginResponse.name
                            SavedState.userPhone = loginResponse.phone
                            SavedState.userCompany = loginResponse.company
                            finish()
                        }
                        .failUi {
                            showErrorMessage(it.message)
                        }
            }
        } else {
            // Not reached while `state` is only assigned the three mode values.
            throw IllegalStateException("Unexpected state: $state")
        }


    }

    /**
     * Shows the message of the exception passed to `failUi`.
     */
    private fun showErrorMessage(message: String?) {
        loginCallErrorText.setText(message)

        loginCallErrorText.visibility = View.VISIBLE
    }

    fun updateViewState() {
        Log.v(javaClass.simpleName, "viewstate: $state")
        // Every state change hides the request error, so switching tabs or a successful verify
        // clears it.
        loginCallErrorText.visibility = View.GONE

        // The email field is shared by the verify and login modes, so its text carries over when
        // switching between those two tabs.
        emailWrapper.visible = VIEW_EMAIL_AND_CODE == state || VIEW_EXISTING_USER_LOGIN == state
        passcodeWrapper.visible = VIEW_EMAIL_AND_CODE == state
        newPasswordWrapper.visible = NEW_PASSWORD == state
        passwordConfirmWrapper.visible = NEW_PASSWORD == state
        passwordWrapper.visible = VIEW_EXISTING_USER_LOGIN == state

        if (state == VIEW_EMAIL_AND_CODE) {
            login_instructions.textResource = R.string.login_instruction_email
        } else if (state == NEW_PASSWORD) {
            login_instructions.textResource = R.string.login_instruction_password
        } else if (state == VIEW_EXISTING_USER_LOGIN) {
            login_instructions.textResource = R.string.login_instruction_existing
        }
    }

    private fun validateEmailAndCode(): Boolean {

        return validateTextInputLayout(emailWrapper, ValidationType.EMAIL) && validateTextInputLayout(passcodeWrapper, ValidationType.CODE)

    }

    private fun validatePasswordAndPasswordConfirm(): Boolean {

        return validateTextInputLayout(newPasswordWrapper, ValidationType.PASSWORD) && validateTextInputLayout(passwordConfirmWrapper, ValidationType.PASSWORD_CONFIRM)

    }

    private fun validateEmailAndPassword(): Boolean {

        return validateTextInputLayout(emailWrapper, ValidationType.EMAIL) && validateTextInputLayout(passwordWrapper, ValidationType.PASSWORD)

    }

    private fun initTextInputLayout(textInputLayout: TextInputLayout, validationType: ValidationType) {
        // Re-validates on every text change, so error messages appear and clear while the user
        // types. The `!!` requires each `TextInputLayout` to contain an `EditText`.
        textInputLayout.editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateTextInputLayout(textInputLayout, validationType)
            }
        })

        // Pressing done on whichever field has focus acts like the continue button, and returning
        // `true` consumes the action.
        textInputLayout.editText!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                continueButtonClicked()
                true
            } else {
                false
            }
        }
    }

    /**
     * Reads the field text, runs the validator chosen by `validationType`, and sets or clears the
     * layout error. It returns whether the text passed.
     */
    fun validateTextInputLayout(textInputLayout: TextInputLayout, validationType: ValidationType): Boolean {
        //We extract the text from the EditText
        val text = textInputLayout.editText!!.text.toString()

        //We validate the string against the corresponding validation method
        val validationResult = when (validationType) {
            ValidationType.EMAIL -> validateEmail(text)
            ValidationType.PASSWORD -> validatePassword(text)
            // The confirm field is checked against the new-password field. Editing the new
            // password later does not re-check the confirm field until its own text changes or
            // continue is pressed.
            ValidationType.PASSWORD_CONFIRM -> validatePasswordConfirm(text, newPasswordText.text.toString())
            ValidationType.CODE -> validateCode(text)

        }
        val errorMessage = if (validationResult.valid) {
            //If valid, no error is shown
            null
        } else {
            //If not valid, we get the corresponding error message from the validation method
            validationResult.error
        }
        //Set the error message
        textInputLayout.setError(errorMessage)

        //Return if it is valid or not
        return validationResult.valid
    }

    /**
     * Blank input is tested first, so an empty email gets the "required" message rather than the
     * pattern error.
     */
    fun validateEmail(email: String): ValidationResult {
        return when {
            email.isBlank() -> invalid(R.string.validation_email_required)//Empty email

            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> invalid(R.string.validation_email_invalid) //Regex to validate the email
            else -> valid()
        }
    }

    fun validatePassword(password: String): ValidationResult {
        return when {
            password.isBlank() -> invalid(R.string.validation_password_required)//Empty password

            // Accepted lengths are 6 through 30 inclusive. For example, 5 characters gives "too
            // short" and 31 gives "too long", while six spaces counts as blank and gives
            // "required".
            password.length < 6 -> invalid(R.string.validation_password_too_short)//Less than 6 characters

            password.length > 30 -> invalid(R.string.validation_password_too_long)//More than 30 characters
            else -> valid()
        }
    }

    fun validatePasswordConfirm(passwordConfirm: String, password: String): ValidationResult {
        return when {
            // The comparison is exact and case-sensitive; two empty strings match, but the
            // new-password field is validated first and rejects empty input.
            password != passwordConfirm -> invalid(R.string.email_confirm_not_matching)//Passwords do not match

            else -> valid()
        }
    }

    fun validateCode(code: String): ValidationResult {
        return when {
            // Only the length is checked, so any six characters pass, including letters.
            code.length != 6 -> invalid(R.string.code_must_be_six_digits)
            else -> valid()
        }
    }

    /**
     * The empty error string is never shown, because `validateTextInputLayout` sets a `null` error
     * for valid results.
     */
    private fun valid(): ValidationResult {
        //Returns a valid result
        return ValidationResult(true, "")
    }

    /**
     * Resolves the string resource into text right away with `getString`, so the result carries
     * readable text.
     */
    private fun invalid(@StringRes error: Int): ValidationResult {
        //Returns an invalid result with the corresponding error message
        return ValidationResult(false, getString(error))
    }
}
