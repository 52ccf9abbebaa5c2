package com.ibm.retail.mobile.ms.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Util;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsg;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCRequestMsg;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCRequestMsgImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@code CallbackMEActivity} handles callback ME requests.
 */
public class CallbackMEActivity extends SuperclassActivity
{

    // CallbackMEActivity STATIC VARIABLES
    // ===================================

    /** Extra supplied to result Intent to set {@code aborted} input value */
    public static final String EXTRA_IS_ABORTED                              = "EXTRA_IS_ABORTED";


    // CallbackMEActivity PRIVATE STATIC FINAL VARIABLES
    // =================================================

    private static final String CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SELECT_ACCOUNT = "CONSUMER_PAYMENT_SELECT";        // Choose payment account
    private static final String CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SIGN_IN        = "CONSUMER_PAYMENT_SIGN_IN";         // Sign in to consumer payment
    private static final String STATE_FINISH_ON_RESUME                                   = "CallbackMEActivity.FINISH_ON_RESUME"; // Whether activity should complete ASAP
    private static final String TAG                                                      = "CallbackMEActivity";


    // CallbackMEActivity PRIVATE VARIABLES
    // ====================================

    /** Instance of ServiceConnectionHandlerCallback */
    private Handler.Callback     mServiceConnectionHandlerCallback = null;

    /** The app properties */
    private AppProperties        mAppProperties;

    /** Whether current operation can be canceled. */
    private boolean              mCancelable                       = true;

    /** Whether activity should finish ASAP in onResume */
    private boolean              mFinishOnResume                   = false;

    /** MyServiceConnection instance */
    private MyServiceConnection  mMyServiceConnection;


    // ACTIVITY FINISH METHODS
    // =======================

    /**
     * Unbinds from the service and finishes the activity.
     */
    @Override
    public void finish()
    {
        // The service is unbound before finishing. The second unbind in onDestroy then does
        // nothing, because unbind() checks mIsBound.
        if (mMyServiceConnection != null)
            mMyServiceConnection.unbind();

        super.finish();
    }


    // ACTIVITY LIFECYCLE METHODS
    // ==========================

    /**
     * Processes onCreate event raised by Android OS.
     * <p>
     * This methods examines the current callback ME request and sets up the
     * appropriate callback ME screen.
     * </p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The flag is restored so that if the activity is recreated while the browser opened by
        // the add-account button is in front, it still finishes when the user returns.
        if (savedInstanceState != null)
            mFinishOnResume = savedInstanceState.getBoolean(STATE_FINISH_ON_RESUME, false);
        setTag(TAG);

        // Get connection to service
        try
        {
            // Get app configuration
            mAppProperties = AppProperties.getInstance(this);

            // Use the service connection specified in the configuration
            //
            Class serviceClass = null;
            try
            {
                // If the configured class can't be loaded, serviceClass stays null and
                // MyServiceConnection uses ServerConnectionService.
                serviceClass = Class.forName(mAppProperties.getBundle().getConfigString("mobile.connection.service", ""));
            }
            catch (ClassNotFoundException ce)
            {
                // Fall back to the default service
            }
            // The handler gets only a weak reference. The strong reference is the field
            // mServiceConnectionHandlerCallback, so the callback lives exactly as long as this
            // activity.
            mMyServiceConnection = new MyServiceConnection(serviceClass, new WeakReference<Handler.Callback>(getServiceConnectionHandlerCallback()));
            if (!mMyServiceConnection.bind())
                throw new DeviceException("Can't bind to service");
        }
        catch (DeviceException de)
        {
            Log.wtf(TAG, "Can't create: " + de, de);
            // mCancelable is still true here, so cancel() marks the reply canceled and sets
            // RESULT_CANCELED.
            cancel();
            return;
        }

        // Examine RequestType to determine which screen should be set up
        //
        CallbackPOSBCRequestMsg callbackMERequestMsg = GlobalState.getInstance().getCallBackPOSBCRequestMsg();
        String requestType = callbackMERequestMsg.getRequestType();
        // requestType must not be null, since a switch on a null String throws
        // NullPointerException.
        switch (requestType)
        {
            case CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SIGN_IN:
                onCreateConsumerPaymentSignIn(callbackMERequestMsg);
                break;

            // Only the first CONSUMER_PAYMENT_CHOICE field decides the screen. No selections shows
            // the add-account screen; otherwise the select-account screen is shown. Without such a
            // field, no screen is set up.
            case CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SELECT_ACCOUNT:
                int numberOfDataFields = callbackMERequestMsg.getNumberOfDataFields();
                for (int i = 0; i < numberOfDataFields; ++i)
                {
                    CallbackPOSBCRequestMsgImpl.CallbackRequestDataField dataField = callbackMERequestMsg.getDataField(i);
                    String labelKey = dataField.getLabelKey();
                    // The label key must be non-null here. The screen methods compare with the
                    // constant first and accept null.
                    if (labelKey.equals("CONSUMER_PAYMENT_CHOICE"))
                    {
                        // A null selection list and an empty one are treated alike.
                        if ((dataField.getPossibleUserSelections() == null) || (dataField.getPossibleUserSelections().length == 0))
                            onCreateConsumerPaymentAddAccount(callbackMERequestMsg);
                        else
                            onCreateConsumerPaymentSelectAccount(callbackMERequestMsg);
                        // This break leaves only the field loop; the break below leaves the
                        // switch.
                        break;
                    }
                }

                break;

            default:
                Log.i(TAG, "Unsupported RequestType: " + requestType);
                break;
        }
    }

    /**
     * Processes onDestroy event raised by Android OS.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // mMyServiceConnection is null only if AppProperties failed in onCreate.
        if (mMyServiceConnection != null)
            mMyServiceConnection.unbind();
    }

    /**
     * Saves the activity instance state.
     * 
     * @param outState
     *            The instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // This keeps a pending finish across recreation; onCreate reads it back.
        outState.putBoolean(STATE_FINISH_ON_RESUME, mFinishOnResume);
    }


    // CALLBACK ME ACTIVITY CREATION METHODS
    // =====================================

    /**
     * Processes onCreate() for RequestType = CONSUMER_PAYMENT_SIGN_IN
     * 
     * @param callbackMERequestMsg
     *            The CallbackMERequestMsg instance.
     */
    @SuppressWarnings("deprecation")
    protected void onCreateConsumerPaymentSignIn(CallbackPOSBCRequestMsg callbackMERequestMsg)
    {
        // Don't continue if consume payment isn't enabled
        if (!mAppProperties.isConsumerPaymentEnabled())
        {
            // This runs before mCancelable is read from the request, so it always cancels the
            // reply with RESULT_CANCELED.
            cancel();
            return;
        }

        // Set up contents
        final List<InputField> inputFields = new ArrayList<InputField>();
        // This decides how cancel() behaves later. A non-cancelable request finishes with
        // RESULT_OK and leaves the reply's cancel flag as it was.
        mCancelable = callbackMERequestMsg.isCancelable();
        Util.setContentView(this, R.layout.mob_sh_consumer_payment_sign_in);

        // Set prompt text
        String prompt = callbackMERequestMsg.getPrompt();
        if (prompt != null)
        {
            View fieldView = findViewById(R.id.prompt);
            if ((fieldView != null) && (fieldView instanceof TextView))
                ((TextView) fieldView).setText(prompt);
        }

        // Get userid field
        View useridFieldView = findViewById(R.id.userid);
        // This is null when the layout has no userid EditText. The userid data field is then
        // skipped and nothing is saved on sign-in.
        final EditText useridText = ((useridFieldView != null) && (useridFieldView instanceof EditText)) ? (EditText) useridFieldView : null;

        // Create an InputField wrapper for each input field
        //
        int numberOfDataFields = callbackMERequestMsg.getNumberOfDataFields();
        for (int i = 0; i < numberOfDataFields; ++i)
        {
            // Get data field
            CallbackPOSBCRequestMsgImpl.CallbackRequestDataField dataField = callbackMERequestMsg.getDataField(i);

            // Handle the userid input field
            String labelKey = dataField.getLabelKey();
            // Comparing with the constant first tolerates a null label key.
            if ("USERID_KEY".equals(labelKey))
            {
                // Don't continue if userid field can't be found
                if (useridText == null)
                    continue;

                // Get last input userid from saved preferences
                String savedUserid = PreferenceManager.getDefaultSharedPreferences(this).getString("mob_sh_pref_consumer_payment_userid", null);
                // The saved userid is set before the filters and the text watcher are attached. It
                // is therefore neither filtered nor reported as a validity change.
                if ((savedUserid != null) && !savedUserid.isEmpty())
                    useridText.setText(savedUserid, TextView.BufferType.EDITABLE);

                // Set userid filters
                List<InputFilter> filters = new ArrayList<InputFilter>();
                // Filters run in list order, so whitespace is removed before the length limit
                // counts. With a maximum of 8, pasting "ab cd" inserts "abcd" and uses 4 of the 8
                // characters.
                filters.add(new NoWhitespaceInputFilter());

                int maxLength = dataField.getMaxLength();
                // Zero or a negative value means no length limit.
                if (maxLength > 0)
                    filters.add(new InputFilter.LengthFilter(maxLength));

                // Wrap userid EditText with InputField wrapper
                inputFields.add(new EditTextInputField(useridText, dataField, filters));
            }

            // Handle the password input field
            else if ("PASSWORD_KEY".equals(labelKey))
            {
                View fieldView = findViewById(R.id.password);
                if ((fieldView != null) && (fieldView instanceof EditText))
                {
                    EditText passwordText = (EditText) fieldView;
                    // No filters are passed, so the password keeps whatever filters the layout
                    // gave it.
                    inputFields.add(new EditTextInputField(passwordText, dataField));
                }
            }
        }

        // Show sign in terms and conditions
        //
        String signInTerms = mAppProperties.getConsumerPaymentSignInTerms();
        if (signInTerms != null)
        {
            View fieldView = findViewById(R.id.webview);
            if ((fieldView != null) && (fieldView instanceof WebView))
            {
                WebView webView = (WebView) fieldView;
                // Transparent so the layout's background shows behind the terms.
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                // The terms are HTML taken from app properties. With a null base URL, the page
                // loads as about:blank.
                webView.loadDataWithBaseURL(null, signInTerms, "text/html", "utf-8", "");
            }
        }

        // Enable the sign in button only when inputs are valid
        //
        View signInButton = findViewById(R.id.button);
        if (signInButton != null)
        {
            // Set initial state of sign in button
            boolean signInButtonEnabled = true;
            // This initial pass is needed because the text watchers only report changes; text
            // already present, such as a restored userid, never triggers one.
            for (InputField inputField : inputFields)
            {
                if (!inputField.isInputValid())
                {
                    signInButtonEnabled = false;
                    break;
                }
            }
            signInButton.setEnabled(signInButtonEnabled);

            // Notify listeners of changed input validity
            InputField.OnInputValidChangedListener inputValidChangedListener = new InputField.OnInputValidChangedListener()
            {
                // The isValid argument describes one field only, so every field is rechecked
                // before the button is enabled.
                public void onInputValidChanged(boolean isValid)
                {
                    // If all inputs are valid then enable the sign in button
                    boolean signInButtonEnabled = true;
                    for (InputField inputField : inputFields)
                    {
                        if (!inputField.isInputValid())
                        {
                            signInButtonEnabled = false;
                            break;
                        }
                    }
                    signInButton.setEnabled(signInButtonEnabled);
                }
            };
            for (InputField inputField : inputFields)
                inputField.addOnInputValidChangedListener(inputValidChangedListener);

            // Handle sign in button click
            signInButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Save input userid
                    if (useridText != null)
                    {
                        String userid = useridText.getText().toString();
                        // The userid is stored even when empty, and an empty stored value is not
                        // used to prefill the field.
                        PreferenceManager.getDefaultSharedPreferences(CallbackMEActivity.this).edit().putString("mob_sh_pref_consumer_payment_userid", userid).apply();
                    }

                    // Mark reply as not canceled
                    CallbackPOSBCReplyMsg callbackMEReplyMsg = GlobalState.getInstance().getCallBackPOSBCReplyMsg();
                    // The reply object is shared through GlobalState, so its cancel flag is set
                    // explicitly on every completion path.
                    callbackMEReplyMsg.setCancel(false);

                    // Set input values
                    for (InputField inputField : inputFields)
                        callbackMEReplyMsg.setFieldData(xmlEncode(inputField.getInput()), inputField.getCallbackMERequestDataField());

                    // Hide keyboard and complete activity
                    hideKeyboard();
                    // finish() also unbinds from the service.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Processes onCreate() for RequestType = CONSUMER_PAYMENT_SELECT_ACCOUNT
     * 
     * @param callbackMERequestMsg
     *            The CallbackMERequestMsg instance.
     */
    @SuppressWarnings("deprecation")
    protected void onCreateConsumerPaymentSelectAccount(CallbackPOSBCRequestMsg callbackMERequestMsg)
    {
        // Don't continue if consume payment isn't enabled
        if (!mAppProperties.isConsumerPaymentEnabled())
        {
            // As with sign-in, mCancelable still holds its default of true at this point.
            cancel();
            return;
        }

        // Set up contents
        final List<InputField> inputFields = new ArrayList<InputField>();
        mCancelable = callbackMERequestMsg.isCancelable();
        Util.setContentView(this, R.layout.mob_sh_consumer_payment_select_account);

        // Set prompt text
        String prompt = callbackMERequestMsg.getPrompt();
        if (prompt != null)
        {
            View fieldView = findViewById(R.id.prompt);
            if ((fieldView != null) && (fieldView instanceof TextView))
                ((TextView) fieldView).setText(prompt);
        }

        // Get accounts to charge
        View accountsFieldView = null;
        ListView accountsFieldListView = null;
        List<Account> accounts = new ArrayList<Account>();
        int numberOfDataFields = callbackMERequestMsg.getNumberOfDataFields();
        for (int i = 0; i < numberOfDataFields; ++i)
        {
            // Where payment account selections are found
            CallbackPOSBCRequestMsgImpl.CallbackRequestDataField dataField = callbackMERequestMsg.getDataField(i);
            if (dataField.getLabelKey().equals("CONSUMER_PAYMENT_CHOICE"))
            {

                // Set amount
                String amount = dataField.getLabel();
                if ((amount != null) && !amount.isEmpty())
                {
                    View fieldView = findViewById(R.id.amount);
                    if ((fieldView != null) && (fieldView instanceof TextView))
                        ((TextView) fieldView).setText(amount);
                }

                // Associate accounts list view with adapter
                accountsFieldView = findViewById(R.id.accounts);
                if ((accountsFieldView != null) && (accountsFieldView instanceof ListView))
                {
                    // Get accounts list view
                    accountsFieldListView = (ListView) accountsFieldView;

                    // Handle item select
                    accountsFieldListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        // Holds the previously clicked row so its indicator can be cleared. Null
                        // means no row has been clicked yet.
                        private AccountsListAdapter.ViewHolder mSelectedViewHolder = null;

                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Change selected item from previously selected item
                            if (mSelectedViewHolder != null)
                            {
                                CompoundButton cb = mSelectedViewHolder.getSelectedIndicatorView();
                                if (cb != null)
                                    cb.setChecked(false);
                            }
                            else
                            // First item selection
                            {
                                // Only the first click enables the button; later clicks change the
                                // selection and leave it enabled.
                                View v = findViewById(R.id.button);
                                if (v != null)
                                    v.setEnabled(true);
                            }

                            // Check selected item indicator
                            AccountsListAdapter.ViewHolder viewHolder = (AccountsListAdapter.ViewHolder) view.getTag();
                            if (viewHolder != null)
                            {
                                CompoundButton cb = viewHolder.getSelectedIndicatorView();
                                if (cb != null)
                                    cb.setChecked(true);
                            }

                            // Update selected item instance variable
                            mSelectedViewHolder = viewHolder;
                        }
                    });

                    // Get the index of default selection
                    int defaultSelection = dataField.getDefaultSelection();

                    // Add each account to list view
                    String[] possibleUserSelections = dataField.getPossibleUserSelections();
                    // The display strings and getUserSelectionKeys() are parallel arrays: list
                    // position i is sent back as key i, so accounts must keep this order.
                    for (String ps : possibleUserSelections)
                        accounts.add(new Account(ps));

                    // Set adapter to retrieve accounts from existing accounts list
                    AccountsListAdapter accountsListAdapter = new AccountsListAdapter(this, R.layout.mob_sh_consumer_payment_select_account_list_item, accounts);
                    // The adapter is set before the default selection is checked. A negative
                    // default leaves nothing checked. A ListView tracks checked items only when
                    // its choice mode is single or multiple choice.
                    accountsFieldListView.setAdapter(accountsListAdapter);

                    // Initialize selected item
                    if (defaultSelection >= 0)
                        accountsFieldListView.setItemChecked(defaultSelection, true);

                    // Track accounts field
                    inputFields.add(new ListViewInputField(accountsFieldListView, dataField));
                }
            }
        }

        // Show authorization terms and conditions
        String authTerms = mAppProperties.getConsumerPaymentAuthTerms();
        if (authTerms != null)
        {
            View fieldView = findViewById(R.id.webview);
            if ((fieldView != null) && (fieldView instanceof WebView))
            {
                WebView webView = (WebView) fieldView;
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                webView.loadDataWithBaseURL(null, authTerms, "text/html", "utf-8", "");
            }
        }

        // Handle authorize payment button click
        //
        View authorizeButton = findViewById(R.id.button);
        // The enabled state is set after the listener below. The button starts enabled only when a
        // default selection is already checked; otherwise the first row click enables it.
        if (authorizeButton != null)
        {
            // Handle button click
            authorizeButton.setOnClickListener(new View.OnClickListener()
            {
                // The button is enabled only once a row is checked, so each ListViewInputField
                // returns a selection key here.
                public void onClick(View v)
                {
                    // Mark reply as not canceled
                    CallbackPOSBCReplyMsg callbackMEReplyMsg = GlobalState.getInstance().getCallBackPOSBCReplyMsg();
                    callbackMEReplyMsg.setCancel(false);

                    // Set input values
                    for (InputField inputField : inputFields)
                        callbackMEReplyMsg.setFieldData(xmlEncode(inputField.getInput()), inputField.getCallbackMERequestDataField());

                    // Complete activity
                    setResult(RESULT_OK);
                    finish();
                }
            });

            // Enable button
            authorizeButton.setEnabled((accountsFieldListView != null) && (accountsFieldListView.getCheckedItemCount() > 0));
        }
    }

    /**
     * Processes onCreate() for RequestType = CONSUMER_PAYMENT_SELECT and the
     * consumer has no accounts which the user can select.
     * 
     * @param callbackMERequestMsg
     *            The CallbackMERequestMsg instance.
     */
    protected void onCreateConsumerPaymentAddAccount(CallbackPOSBCRequestMsg callbackMERequestMsg)
    {
        // Don't continue if consume payment isn't enabled
        if (!mAppProperties.isConsumerPaymentEnabled())
        {
            // This screen never reads isCancelable(), so cancel() here and on Back uses the
            // default of true.
            cancel();
            return;
        }

        // Set up contents
        Util.setContentView(this, R.layout.mob_sh_consumer_payment_add_account);

        // Set prompt text
        String prompt = callbackMERequestMsg.getPrompt();
        if (prompt != null)
        {
            View fieldView = findViewById(R.id.prompt);
            if ((fieldView != null) && (fieldView instanceof TextView))
                ((TextView) fieldView).setText(prompt);
        }

        // Hide "Create Account" button if URL is not defined
        //
        View addAccountButtonField = findViewById(R.id.button);
        final Button addAccountButton = ((addAccountButtonField != null) && (addAccountButtonField instanceof Button)) ? (Button) addAccountButtonField : null;
        if (addAccountButton != null)
        {
            String createAccountUrl = mAppProperties.getConsumerPaymentAddAccountUrl();
            // A null URL is treated like an empty one, and a URL of only spaces also hides the
            // button.
            createAccountUrl = (createAccountUrl != null) ? createAccountUrl.trim() : "";
            if (createAccountUrl.isEmpty())
            {
                // Hide button
                View buttonContainer = findViewById(R.id.button_container);
                // Without a container, only the button itself is hidden.
                if (buttonContainer == null)
                    buttonContainer = addAccountButton;
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                buttonContainer.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Parse add account URL
                final Uri uri = Uri.parse(createAccountUrl);

                // On button click, we will navigate the user to the
                // website where they can add an account
                //
                addAccountButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Remember that we need to finish activity in resume
                        mFinishOnResume = true;
                        // The reply is marked canceled before leaving for the browser. onResume
                        // then finishes with RESULT_OK, so the caller must read the cancel flag
                        // from the reply, not from the result code.
                        GlobalState.getInstance().getCallBackPOSBCReplyMsg().setCancel(true);

                        // Open the URL in a browser
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Processes onResume event raised by Android OS -- the final step of
     * creating and preparing for active use.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();

        // If ready to finish then finish
        if (mFinishOnResume)
        {
            // The result is RESULT_OK even though the add-account path marked the reply canceled.
            setResult(RESULT_OK);
            finish();
            return;
        }

        // Upon return to app, clear the password and focus on first empty field.
        String requestType = GlobalState.getInstance().getCallBackPOSBCRequestMsg().getRequestType();
        if (CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SIGN_IN.equals(requestType))
        {
            // Clear the password field
            View passwordFieldView = findViewById(R.id.password);
            if ((passwordFieldView != null) && (passwordFieldView instanceof EditText))
                ((EditText) passwordFieldView).setText((String) null);

            // Look for first empty field to set focus
            View userIdFieldView = findViewById(R.id.userid);
            if ((userIdFieldView != null) && (userIdFieldView instanceof EditText))
            {
                // An empty userid gets focus; otherwise focus goes to the password field.
                if (((EditText) userIdFieldView).getText().toString().isEmpty())
                    userIdFieldView.requestFocus();
                else if (passwordFieldView != null)
                    passwordFieldView.requestFocus();
            }
        }
    }

    /**
     * Processes onWindowFocusChanged event raised by Android OS.
     * 
     * @param hasFocus
     *            {@code true} if window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        String requestType = GlobalState.getInstance().getCallBackPOSBCRequestMsg().getRequestType();
        if (hasFocus)
        {
            // Show input method only when appropriate
            if (CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SELECT_ACCOUNT.equals(requestType))
            {
                // Coerce keyboard closed
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Re-select the checked item so its indicator is shown
                View accountsFieldView = findViewById(R.id.accounts);
                if (accountsFieldView != null)
                {
                    ListView lv = (ListView) accountsFieldView;
                    int checkedItemPosition = lv.getCheckedItemPosition();
                    if (checkedItemPosition != ListView.INVALID_POSITION)
                    {
                        // getChildAt takes an index among the rows now on screen, not an adapter
                        // position, so the first visible position is subtracted. For example,
                        // checked position 7 with first visible position 5 gives child 2. A
                        // checked row that is scrolled out of view yields null and is not clicked
                        // again.
                        View view = lv.getChildAt(checkedItemPosition - lv.getFirstVisiblePosition());
                        long id = lv.getAdapter().getItemId(checkedItemPosition);
                        if (view != null)
                            lv.performItemClick(view, checkedItemPosition, id);
                    }
                }
            }
            else if (CALLBACK_ME_REQUEST_TYPE_CONSUMER_PAYMENT_SIGN_IN.equals(requestType))
            {
                // Hide keyboard
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }


    // HARD KEY PMETHODS
    // =================

    /**
     * Handles Android OS back button.
     */
    @Override
    public void onBackPressed()
    {
        // Back always goes through cancel(). For a non-cancelable request it still closes the
        // screen, with RESULT_OK.
        cancel();
    }


    // UTILITY METHODS
    // ===============

    /**
     * Cancels current operation.
     */
    protected void cancel()
    {
        // Handle cancel -- depends on whether cancelable
        if (mCancelable)
        {
            // Cancelable
            CallbackPOSBCReplyMsg callbackMEReplyMsg = GlobalState.getInstance().getCallBackPOSBCReplyMsg();
            callbackMEReplyMsg.setCancel(true);

            setResult(RESULT_CANCELED);
        }
        else
        {
            // Non-cancelable, so finish without canceling the reply
            //
            setResult(RESULT_OK);
        }

        // Hide keyboard and finish
        hideKeyboard();
        finish();
    }

    /**
     * Hides soft keyboard.
     */
    protected void hideKeyboard()
    {
        View focus = getCurrentFocus();
        if (focus != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * {@code xmlEncode} escapes XML special characters in the given text.
     */
    protected String xmlEncode(String text)
    {
        String newText = text;
        // The ampersand must be replaced first. Otherwise the ampersands added by the later
        // replacements would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;". text
        // must not be null.
        newText = newText.replace("&", "&amp;");
        newText = newText.replace("<", "&lt;");
        newText = newText.replace(">", "&gt;");
        newText = newText.replace("\"", "&quot;");
        newText = newText.replace("'", "&apos;");

        return newText;
    }


    // ServiceConnectionHandlerCallback METHODS
    // ========================================

    /**
     * Returns the service connection handler callback, creating it if
     * required.
     * 
     * @return {@code ServiceConnectionHandlerCallback} instance.
     */
    protected Handler.Callback getServiceConnectionHandlerCallback()
    {
        // Create handler callback if required
        if (mServiceConnectionHandlerCallback == null)
            mServiceConnectionHandlerCallback = new ServiceConnectionHandlerCallback();

        // The field must keep this instance. Otherwise the only reference would be the weak one in
        // StaticHandler, and the callback could be collected, after which every message is
        // dropped.
        return mServiceConnectionHandlerCallback;
    }


    // INTERNAL CLASS Account
    // ======================

    /**
     * {@code Account} represents an account for use to transfer value.
     */
    protected static class Account
    {

        // INTERNAL CLASS Account VARIABLES
        // ================================

        private final Bitmap mImage;
        private final String mDescription;
        private final String mDetail;


        // INTERNAL CLASS Account CONSTRUCTORS
        // ===================================

        protected Account(Bitmap image, String detail)
        {
            mImage = image;
            mDescription = null;
            mDetail = detail;
        }

        /**
         * This constructor is used for each account string. Detail and image stay null, so the
         * list rows show only the description.
         */
        protected Account(String description)
        {
            mImage = null;
            mDescription = description;
            mDetail = null;
        }

        protected Account(String description, String detail)
        {
            mImage = null;
            mDescription = description;
            mDetail = detail;
        }


        // INTERNAL CLASS Account ACCESSOR METHODS
        // =======================================

        protected String getDescription()
        {
            return mDescription;
        }

        protected String getDetail()
        {
            return mDetail;
        }

        protected Bitmap getImage()
        {
            return mImage;
        }

    }


    // INTERNAL CLASS AlphaInputFilter
    // ===============================

    public static class AlphaInputFilter implements InputFilter
    {
        /**
         * Returns null to accept the inserted text unchanged, or the kept characters as its
         * replacement; inserting "a1b" yields "ab". When text is dropped, spans on the source are
         * lost.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Filter non-alphabetic characters
            StringBuilder newText = new StringBuilder();
            boolean isChanged = false;
            for (int index = start; index < end; ++index)
            {
                char character = source.charAt(index);
                if (Character.isLetter(character))
                    newText.append(character);
                else
                    isChanged = true;
            }

            return isChanged ? newText : null;
        }
    }


    // INTERNAL CLASS AlphanumericInputFilter
    // ======================================

    public static class AlphanumericInputFilter implements InputFilter
    {
        /**
         * Same contract as AlphaInputFilter; "a-1" becomes "a1".
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Filter non-alphanumeric characters
            StringBuilder newText = new StringBuilder();
            boolean isChanged = false;
            for (int index = start; index < end; ++index)
            {
                char character = source.charAt(index);
                if (Character.isLetterOrDigit(character))
                    newText.append(character);
                else
                    isChanged = true;
            }

            return isChanged ? newText : null;
        }
    }


    // INTERNAL CLASS InputField
    // =========================

    /**
     * {@code InputField} wraps an Android UI control intended to provide user
     * input to the payment service.
     * <p/>
     * This class provides common logic and methods to listen and report changes
     * to the input's validity.
     */
    protected static abstract class InputField
    {

        // InputField INTERFACES
        // =====================

        /**
         * {@code OnInputValidChangedListener} defines the interface that must
         * be implemented in order to be notified when an input's status has
         * changed.
         */
        interface OnInputValidChangedListener
        {

            /**
             * Notifies listener that input's valid status has changed.
             * 
             * @param isValid
             *            Whether input field is valid
             */
            abstract void onInputValidChanged(boolean isValid);

        }


        // InputField PRIVATE VARIABLES
        // ============================

        private final Set<OnInputValidChangedListener> mOnInputValidChangedListeners = new HashSet<OnInputValidChangedListener>();


        // InputField ACCESSOR METHODS
        // ===========================

        /**
         * Returns whether input is valid.
         * 
         * @return {@code true} if field value is valid
         */
        abstract boolean isInputValid();

        /**
         * Returns input from user.
         * 
         * @return user input, as a string
         */
        abstract String getInput();

        /**
         * Returns the associated CallbackMERequestDataField needed to send
         * reply back to the server.
         * 
         * @return CallbackMERequestMsgImpl.CallbackMERequestDataField instance
         */
        abstract CallbackPOSBCRequestMsgImpl.CallbackRequestDataField getCallbackMERequestDataField();


        // InputField LISTENER METHODS
        // ===========================

        protected void addOnInputValidChangedListener(OnInputValidChangedListener listener)
        {
            synchronized (mOnInputValidChangedListeners)
            {
                // The HashSet stores each listener once, however often it is added. Notification
                // order is unspecified.
                mOnInputValidChangedListeners.add(listener);
            }
        }

        protected void notifyInputValidChanged(boolean isValid)
        {
            synchronized (mOnInputValidChangedListeners)
            {
                for (OnInputValidChangedListener listener : mOnInputValidChangedListeners)
                {
                    try
                    {
                        listener.onInputValidChanged(isValid);
                    }
                    catch (Exception e)
                    {
                        // A failing listener is logged, and the remaining listeners are still
                        // notified.
                        Log.e(TAG, "Error notifying input validity changed", e);
                    }
                }
            }
        }

    }


    // INTERNAL CLASS EditTextInputField
    // =================================

    /**
     * {@code EditTextInputField} implements {@code InputField} to track and
     * report status of Android {@code EditText} inputs.
     */
    protected static class EditTextInputField extends InputField
    {

        // EditTextInputField PRIVATE VARIABLES
        // ====================================

        /** The EditText input instance */
        private final EditText                                           mEditText;

        /** The CallbackMERequestDataField associated with input */
        private final CallbackPOSBCRequestMsgImpl.CallbackRequestDataField mDataField;

        /** Whether field requires a non-zero length value */
        private final boolean                                            mInputRequired;

        /** Minimum EditText length (applicable only when input is required) */
        private final int                                                mMinLength;

        /** Indicates whether to notify IntputValidChanged listeners */
        private boolean                                                  mWasInputValid;


        // EditTextInputField CONSTRUCTORS
        // ===============================

        /**
         * Instantiates new EditTextInputField instance wrapping specified
         * {@code EditText}.
         * 
         * @param editText
         *            The EditText instance
         */
        protected EditTextInputField(EditText editText, CallbackPOSBCRequestMsgImpl.CallbackRequestDataField dataField)
        {
            this(editText, dataField, null);
        }

        /**
         * Supplied filters replace any filters the EditText already has. A null or empty list
         * leaves the existing ones in place.
         */
        protected EditTextInputField(EditText editText, CallbackPOSBCRequestMsgImpl.CallbackRequestDataField dataField, List<InputFilter> filters)
        {
            mEditText = editText;
            mDataField = dataField;
            mMinLength = mDataField.getMinLength();
            // A positive minimum length makes the field required even if the data field is not. A
            // required field with minimum length 0 is valid even when empty, since any length is
            // at least 0.
            mInputRequired = mDataField.isRequired() || (mMinLength > 0);
            // This assumes the field starts empty. If it does not, the first text change corrects
            // the stored state.
            mWasInputValid = !mInputRequired;

            // Edit filters if supplied
            //
            if ((filters != null) && !filters.isEmpty())
                mEditText.setFilters(filters.toArray(new InputFilter[filters.size()]));

            // Set hint
            //
            String label = dataField.getLabel();
            if (label != null)
                mEditText.setHint(label);

            // If input is required then listen for input changes
            //
            if (mInputRequired)
            {
                // Fields that are not required get no watcher and never notify; isInputValid() is
                // always true for them.
                mEditText.addTextChangedListener(new TextWatcher()
                {
                    public void afterTextChanged(Editable s)
                    {
                        // Notify listeners if input's validity has changed
                        //
                        boolean isInputValid = isInputValid();
                        // Listeners hear only transitions between valid and invalid, not every
                        // keystroke.
                        if (isInputValid != mWasInputValid)
                        {
                            mWasInputValid = isInputValid;
                            notifyInputValidChanged(isInputValid);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }
                });
            }
        }


        // EditTextInputField ACCESSOR METHODS
        // ===================================

        /**
         * Returns whether input is valid.
         * 
         * @return {@code true} if field value is valid
         */
        @Override
        public boolean isInputValid()
        {
            // Length is measured on the text as left by the input filters.
            return (!mInputRequired) || (mEditText.getText().length() >= mMinLength);
        }

        /**
         * Returns input from user.
         * 
         * @return user input, as a string
         */
        @Override
        public String getInput()
        {
            return mEditText.getText().toString();
        }

        @Override
        public CallbackPOSBCRequestMsgImpl.CallbackRequestDataField getCallbackMERequestDataField()
        {
            return mDataField;
        }

    }


    // INTERNAL CLASS ListViewInputField
    // =================================

    /**
     * {@code ListViewInputField} implements {@code InputField} to track and
     * report status of Android {@code ListView} inputs.
     */
    protected static class ListViewInputField extends InputField
    {

        // ListViewInputField PRIVATE VARIABLES
        // ====================================

        /** The ListView input instance */
        private final ListView                                         mListView;

        /** The CallbackMERequestDataField associated with input */
        private final CallbackPOSBCRequestMsgImpl.CallbackRequestDataField mDataField;

        /* Whether field requires a selection */
        private final boolean                                            mInputRequired;


        // ListViewInputField CONSTRUCTORS
        // ===============================

        /**
         * Instantiates new ListViewInputField instance wrapping specified
         * {@code ListView}.
         * 
         * @param listView
         *            The ListView instance
         * @param dataField
         *            The associated data field
         */
        protected ListViewInputField(ListView listView, CallbackPOSBCRequestMsgImpl.CallbackRequestDataField dataField)
        {
            super();

            mListView = listView;
            mDataField = dataField;
            // Unlike EditTextInputField, no minimum applies here; required means at least one row
            // must be checked.
            mInputRequired = mDataField.isRequired();
        }


        // ListViewInputField ACCESSOR METHODS
        // ===================================

        /**
         * Returns whether input is valid.
         * 
         * @return {@code true} if field value is valid
         */
        protected boolean isInputValid()
        {
            return !mInputRequired || (mListView.getCheckedItemCount() > 0);
        }

        /**
         * Returns input from user.
         * 
         * @return user input, as a string
         */
        protected String getInput()
        {
            // -1 is ListView.INVALID_POSITION. The position indexes getUserSelectionKeys(), which
            // must have an entry for every row.
            int checkedItemPosition = mListView.getCheckedItemPosition();
            return (checkedItemPosition != -1)
                    ? mDataField.getUserSelectionKeys()[checkedItemPosition]
                    : null;
        }

        @Override
        protected CallbackPOSBCRequestMsgImpl.CallbackRequestDataField getCallbackMERequestDataField()
        {
            return mDataField;
        }

    }


    // INTERNAL CLASS StaticHandler
    // ============================

    /**
     * {@code StaticHandler} is a static implementation of {@code Handler} that
     * only holds a weak reference to its callback, so the activity can be
     * garbage collected.
     */
    private static class StaticHandler extends android.os.Handler
    {

        // StaticHandler VARIABLES
        // =======================

        private static final String              TAG = "StaticHandler";

        private final WeakReference<Callback> mHandlerCallbackRef;


        // StaticHandler CONSTRUCTORS
        // ==========================

        protected StaticHandler(WeakReference<Callback> handlerCallbackRef)
        {
            // Messages are handled on the main thread, so the callback may call setResult() and
            // finish() directly.
            super(Looper.getMainLooper());

            // An empty reference stands in for null, so handleMessage() needs no null check on the
            // reference itself.
            mHandlerCallbackRef = (handlerCallbackRef != null)
                    ? handlerCallbackRef
                    : new WeakReference<Callback>(null);
        }


        // StaticHandler METHODS
        // =====================

        @Override
        public void handleMessage(Message message)
        {
            // This is null once the callback has been collected; the message is then dropped
            // without a log.
            Callback callback = mHandlerCallbackRef.get();
            if (callback != null)
            {
                try
                {
                    callback.handleMessage(message);
                }
                catch (Exception ce)
                {
                    Log.e(TAG, "handleMessage() failed: " + ce.getMessage(), ce);
                }
            }
        }

    }


    // INTERNAL CLASS MyServiceConnection
    // ==================================

    /**
     * Service connection class which handles connection to the device service.
     */
    protected class MyServiceConnection implements ServiceConnection
    {

        // MyServiceConnection INSTANCE VARIABLES
        // ======================================

        /** Outbound messenger */
        private Messenger                 mOutboundMessenger;

        /** Inbound messenger */
        private Messenger                 mInboundMessenger;

        /** Whether service is bound */
        private boolean                   mIsBound = false;

        /** Sub class of Service that is used */
        private final Class               mServiceClass;

        /** Server handler callback */
        private final WeakReference<Handler.Callback> mHandlerCallbackRef;


        // MyServiceConnection CONSTRUCTORS
        // ================================

        /**
         * Constructs a new MyServiceConnection instance.
         * <p/>
         * A {@code null} {@code serviceClass} or {@code handlerCallbackRef}
         * is replaced by a default.
         */
        protected MyServiceConnection(Class serviceClass, WeakReference<Handler.Callback> handlerCallbackRef)
        {
            // Initialize class and instance values
            //
            mServiceClass = (serviceClass != null) ? serviceClass : ServerConnectionService.class;
            mHandlerCallbackRef = (handlerCallbackRef != null) ? handlerCallbackRef : new WeakReference<Handler.Callback>(null);
        }


        // MyServiceConnection METHODS
        // ===========================

        /**
         * Sends message through the established messenger.
         */
        protected void send(Message msg)
        {
            // Before onServiceConnected or after a disconnect, the message is logged and dropped.
            if (mOutboundMessenger != null)
            {
                try
                {
                    mOutboundMessenger.send(msg);
                }
                catch (RemoteException re)
                {
                    // A failed send is logged and not retried.
                    Log.e(TAG, "Can't send message: " + re.getMessage(), re);
                }
            }
            else
                Log.w(TAG, "Can't send message: mOutboundMessenger is null");
        }

        /**
         * Binds service to activity.
         * 
         * @return whether {@code Service} bound sucessfully.
         */
        protected boolean bind()
        {
            // Repeated calls while bound bind only once.
            if (!mIsBound)
            {
                // Create service
                //
                Intent service = new Intent(CallbackMEActivity.this, mServiceClass);
                // The service is started as well as bound, so it is not destroyed when this
                // activity unbinds.
                startService(service);

                // Bind to service
                //
                mIsBound = bindService(service, this, Context.BIND_AUTO_CREATE);

                if (!mIsBound)
                {
                    unbindService(this);
                    Log.e(TAG, "Unable to bind to service");
                }
                else
                    Log.i(TAG, "Service bound");
            }

            return mIsBound;
        }

        /**
         * Unbinds service from activity.
         */
        protected void unbind()
        {
            // Unregister client
            //
            if (mIsBound)
            {
                // Unregister client
                try
                {
                    // Unregistering needs the messenger from onServiceConnected. Before that, or
                    // after a disconnect, only the unbind is done.
                    if (mOutboundMessenger != null)
                    {
                        // This sends what=2 with the same messenger that onServiceConnected
                        // registered using what=1.
                        Message inboundMessengerMsg = Message.obtain(null, 2);
                        inboundMessengerMsg.replyTo = mInboundMessenger;
                        mOutboundMessenger.send(inboundMessengerMsg);
                    }
                    else
                        Log.w(TAG, "Unexpected state: getOutboundMessenger() == null");
                }
                catch (Exception ee)
                {
                    Log.e(TAG, "Can't unregister client: " + ee.toString(), ee);
                }
                Log.i(TAG, "Service client unregistered");

                // Unbind from service
                mIsBound = false;
                // mIsBound was cleared above, so a later call from onDestroy after finish does
                // nothing.
                unbindService(this);
                Log.i(TAG, "Service unbound");
            }
        }


        // MyServiceConnection Interface Methods
        // =====================================

        /**
         * Handles binding to actual service.
         * 
         * @param className
         *            The ComponentName instance.
         * @param service
         *            The {@code IBinder} instance for messaging.
         */
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Save outbound messenger
            mOutboundMessenger = new Messenger(service);

            // Save inbound messenger
            mInboundMessenger = new Messenger(new StaticHandler(mHandlerCallbackRef));

            // Register outbound messenger with service
            try
            {
                // The inbound messenger is passed as replyTo, so messages the service sends back
                // reach ServiceConnectionHandlerCallback.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mInboundMessenger;
                mOutboundMessenger.send(msg);
                Log.i(TAG, "Service client registered");
            }
            catch (Exception ee)
            {
                Log.e(TAG, "Can't register service client: " + ee.toString(), ee);
            }
        }

        /**
         * Handles disconnection from service.
         * 
         * @param className
         *            The ComponentName.
         */
        public void onServiceDisconnected(ComponentName className)
        {
            // This callback is only invoked when the service's process crashes
            // (or is killed for resource usage)
            Log.i(TAG, "Service disconnected");

            // Wipe messengers so we don't try to call them
            mOutboundMessenger = null;
            // Both messengers are created again in the next onServiceConnected.
            mInboundMessenger = null;
        }

    }


    // INTERNAL CLASS AccountsListAdapter
    // ==================================

    /**
     * Build the accounts list
     */
    protected class AccountsListAdapter extends ArrayAdapter<Account>
    {

        // AccountsListAdapter INTERNAL CLASS ViewHolder
        // =============================================

        protected class ViewHolder
        {
            private TextView        mDescriptionView     = null;

            private TextView        mDetailView          = null;

            private ImageView       mImageView           = null;

            private CompoundButton  mSelectedIndicatorView = null;


            protected TextView getDescriptionView()
            {
                return mDescriptionView;
            }

            protected TextView getDetailView()
            {
                return mDetailView;
            }

            protected ImageView getImageView()
            {
                return mImageView;
            }

            protected CompoundButton getSelectedIndicatorView()
            {
                return mSelectedIndicatorView;
            }

            protected void setDescriptionView(TextView view)
            {
                mDescriptionView = view;
            }

            protected void setDetailView(TextView view)
            {
                mDetailView = view;
            }

            protected void setImageView(ImageView view)
            {
                mImageView = view;
            }

            protected void setSelectedIndicatorView(CompoundButton view)
            {
                mSelectedIndicatorView = view;
            }
        }


        // AccountsListAdapter CONSTRUCTOR
        // ===============================

        protected AccountsListAdapter(Context context, int textViewResourceId, List<Account> accounts)
        {
            super(context, textViewResourceId, accounts);
        }


        // AccountsListAdapter ACCESSOR METHODS
        // ====================================

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            Account account = getItem(position);

            // Reuse or inflate view
            //
            ViewHolder viewHolder = null;
            // Only views inflated below come back as convertView, so their tag always holds a
            // ViewHolder.
            if (view != null)
            {
                // Get view holder
                viewHolder = (ViewHolder) view.getTag();
            }
            else
            {
                // Create new view using layout
                view = getLayoutInflater().inflate(R.layout.mob_sh_consumer_payment_select_account_list_item, parent, false);

                // Associate Views to new view holder
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);

                // Initialize description view
                //
                View descriptionFieldView = view.findViewById(R.id.description);
                if ((descriptionFieldView != null) && (descriptionFieldView instanceof TextView))
                    viewHolder.setDescriptionView((TextView) descriptionFieldView);
                else
                    Log.e(TAG, "Can't find TextView named 'description' in layout");

                // Initialize detail view
                //
                View detailFieldView = view.findViewById(R.id.detail);
                if ((detailFieldView != null) && (detailFieldView instanceof TextView))
                    viewHolder.setDetailView((TextView) detailFieldView);
                else
                    Log.e(TAG, "Can't find TextView named 'detail' in layout");

                // Initialize image view
                //
                View imageFieldView = view.findViewById(R.id.image);
                if ((imageFieldView != null) && (imageFieldView instanceof ImageView))
                    viewHolder.setImageView((ImageView) imageFieldView);
                else
                    Log.e(TAG, "Can't find ImageView named 'image' in layout");

                // Initialize selected indicator view
                //
                View selectedIndicatorFieldView = view.findViewById(R.id.selected_indicator);
                if ((selectedIndicatorFieldView != null) && (selectedIndicatorFieldView instanceof CompoundButton))
                {
                    CompoundButton cb = (CompoundButton) selectedIndicatorFieldView;
                    // A clickable or focusable child in a list row takes the touch and keeps the
                    // ListView's item click listener from firing. Turning off both lets a row
                    // click select the account.
                    cb.setClickable(false);
                    cb.setFocusable(false);
                    viewHolder.setSelectedIndicatorView(cb);
                }
                else
                    Log.e(TAG, "Can't find CompoundButton named 'selected_indicator' in layout");
            }

            // Update view using data
            //
            if (account != null)
            {
                TextView descriptionView = viewHolder.getDescriptionView();
                if (descriptionView != null)
                    descriptionView.setText(account.getDescription());

                TextView detailView = viewHolder.getDetailView();
                if (detailView != null)
                    detailView.setText(account.getDetail());

                ImageView imageView = viewHolder.getImageView();
                if (imageView != null)
                    imageView.setImageBitmap(account.getImage());

                CompoundButton selectedIndicatorView = viewHolder.getSelectedIndicatorView();
                if (selectedIndicatorView != null)
                {
                    // The indicator is recomputed from the list's checked position on every bind,
                    // so a recycled row never keeps another row's check mark.
                    int checkedItemPosition = parent instanceof ListView
                            ? ((ListView) parent).getCheckedItemPosition()
                            : ListView.INVALID_POSITION;
                    selectedIndicatorView.setChecked(checkedItemPosition == position);
                }
            }

            return view;
        }

    }


    // INTERNAL CLASS NoWhitespaceInputFilter
    // ======================================

    public static class NoWhitespaceInputFilter implements InputFilter
    {
        /**
         * Same contract as AlphaInputFilter; "a b" becomes "ab", and a space typed alone is
         * replaced by empty text.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Filter whitespace
            StringBuilder newText = new StringBuilder();
            boolean isChanged = false;
            for (int index = start; index < end; ++index)
            {
                char character = source.charAt(index);
                if (!Character.isWhitespace(character))
                    newText.append(character);
                else
                    isChanged = true;
            }

            return isChanged ? newText : null;
        }
    }


    // INTERNAL CLASS NumericInputFilter
    // =================================

    public static class NumericInputFilter implements InputFilter
    {

        /**
         * Same contract as AlphaInputFilter; "1a2" becomes "12".
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Filter non-digit characters
            StringBuilder newText = new StringBuilder();
            boolean isChanged = false;
            for (int index = start; index < end; ++index)
            {
                char character = source.charAt(index);
                if (Character.isDigit(character))
                    newText.append(character);
                else
                    isChanged = true;
            }

            return isChanged ? newText : null;
        }
    }


    // INTERNAL CLASS ServiceConnectionHandlerCallback
    // ===============================================

    /**
     * Service connection handler callback which aborts the activity when
     * certain messages arrive from the device service.
     */
    protected class ServiceConnectionHandlerCallback implements Handler.Callback
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            // Codes not listed return false. StaticHandler ignores the return value.
            boolean isHandled = false;

            switch (msg.what)
            {
                case 7:
                case 105:
                case 107:
                case 108:
                case 111:
                case 117:
                case 121:
                case 123:
                case 124:
                case 126:
                {
                    isHandled = true;
                    // The message still counts as handled, but setResult() and finish() run only
                    // once, even when several abort messages arrive.
                    if (CallbackMEActivity.this.isDestroyed() || CallbackMEActivity.this.isFinishing())
                        break;

                    Log.i(TAG, "handleMessage(" + msg.what + "): Aborting activity");
                    Intent result = new Intent();
                    result.putExtra(EXTRA_IS_ABORTED, true);
                    // An abort uses RESULT_CANCELED just like a user cancel. EXTRA_IS_ABORTED is
                    // what tells them apart, and the reply's cancel flag is not touched here.
                    setResult(RESULT_CANCELED, result);
                    finish();
                    break;
                }
            }

            return isHandled;
        }

    }


    static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
    }

}
